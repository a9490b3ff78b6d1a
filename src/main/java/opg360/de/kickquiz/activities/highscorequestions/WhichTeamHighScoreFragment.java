/*
 * Shows one high-score quiz question in which the player picks a team from a two-row grid, with
 * hints listed above it, while a 15-second countdown fills a progress bar. fillView reads the
 * question from the hosting HighScoreQuestionActivity, builds the grid once its height is known,
 * and starts a Timer whose ticks are handed to the main thread through the handler. A grid tap, or
 * the countdown reaching zero, disables the grid and calls checkAnswer with the tapped position or
 * an empty string. checkAnswer posts the answer to the server in the background and stores the
 * verdict in fields. Back on the main thread it opens the right-answer or wrong-answer screen, or
 * reports to the activity that the answer was not checked.
 */
package opg360.de.kickquiz.activities.highscorequestions;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.HighscoreRightAnswer;
import opg360.de.kickquiz.activities.HighscoreWrongAnswer;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.adapter.MyGridView;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.GameAnswer;
import opg360.de.kickquiz.object.Question;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WhichTeamHighScoreFragment extends Fragment {
    boolean right;
    // Set once the server's reply held both fields; otherwise the answer could not be checked
    boolean answerChecked;
    WhichTeamAnswerAdapter whichTeamAnswerAdapter;
    /**
     * Height of each grid cell, computed in the layout listener before the adapter is created, so
     * every cell getView inflates gets this final value.
     */
    int rowHeight;
    /**
     * Grid position of the correct answer as reported by the server; used to give that cell the
     * green border.
     */
    int correctAnswerIndex;
    Context context;

    /**
     * Full width of the progress bar at 15 seconds; onCreate sets it before onCreateView starts
     * the timer.
     */
    int screenWidth = 0;

    TextView question;
    ListView listHints;
    RelativeLayout progressBar;
    RelativeLayout progressIndicator;
    MyGridView gridView;
    Timer timer;
    MyTimerTask myTimerTask;
    /**
     * Remaining countdown time; each 10 ms tick subtracts 10, so it reaches zero after 1500 ticks.
     */
    long millisUntilFinish = 15000;
    /**
     * Created with the fragment on the main thread, so runnables posted from the Timer thread
     * update views on the UI thread.
     */
    final Handler handler = new Handler();

    ImageLoader imageLoader;

    Question questionObj = null;
    /**
     * Last answer sent: the grid position as a string, or empty when the time ran out.
     */
    String answerData = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.which_team_highscore_question, container,
                false);

        context = getActivity();
        question = (TextView) rootView.findViewById(R.id.question);
        listHints = (ListView) rootView.findViewById(R.id.listHints);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progressBar);
        progressIndicator = (RelativeLayout) rootView.findViewById(R.id.progressIndicator);
        gridView = (MyGridView) rootView.findViewById(R.id.gridView);

        imageLoader = ImageLoader.getInstance();
        fillView();
        return rootView;
    }

    public void fillView() {
        // The host must be a HighScoreQuestionActivity whose question is already set; any other
        // activity makes this cast throw ClassCastException.
        questionObj = ((HighScoreQuestionActivity) getActivity()).question;
        question.setText(questionObj.question);
        listHints.setAdapter(new ListAdapterHints(context, questionObj.gameAnswersWhichPlayerHints));
        // The grid's height is known only after layout, so the adapter and click listener are set
        // up here rather than directly.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Two equal rows share the height minus one gap: a 500 px grid with 20 px spacing
                // gives (500 - 20) / 2 = 240 px rows.
                rowHeight = (gridView.getHeight() - gridView.getVerticalSpacing()) / 2;
                whichTeamAnswerAdapter = new WhichTeamAnswerAdapter(context);
                gridView.setAdapter(whichTeamAnswerAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Disabling the grid blocks a second tap and tells later timer ticks not
                        // to send a timeout answer.
                        gridView.setEnabled(false);
                        if (timer != null)
                            timer.cancel();
                        // The tapped position is the answer itself, so the third cell is sent as
                        // "2".
                        answerData = String.valueOf(position);
                        checkAnswer(answerData);
                    }
                });
                // Removing the listener keeps it to one run; on later layouts it would otherwise
                // build a new adapter each time. The method was renamed in Jelly Bean, so older
                // versions need the old name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        // Starts with no delay and ticks every 10 ms, possibly before the grid has its adapter.
        timer.schedule(myTimerTask, 0, 10);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the user has left, the countdown must not send a timeout answer.
        if (timer != null)
            timer.cancel();
    }

    /**
     * Sends the answer on a background thread and then reacts on the main thread. The result
     * string is always null; the outcome travels through the answerChecked, right and
     * correctAnswerIndex fields.
     */
    public void checkAnswer(final String answerData) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply can arrive after the fragment has left its activity; without this
                // check the casts and intents below would fail on a null activity.
                if (getActivity() == null)
                    return;
                if (!answerChecked) {
                    ((HighScoreQuestionActivity) getActivity()).answerNotChecked();
                    return;
                }
                if (right) {
                    Intent intent = new Intent(context, HighscoreRightAnswer.class);
                    intent.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // no answer was chosen when the time ran out
                    if (!answerData.isEmpty()) {
                        // getChildAt counts visible children, so the answer position is used
                        // directly as the index of the tapped cell.
                        gridView.getChildAt(Integer.valueOf(answerData)).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_red_fat));
                    }
                    gridView.getChildAt(correctAnswerIndex).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_green_fat));
                    // kleine Verzögerung um die falsche Antwort und die richtige Anwort untereinander
                    // zu sehen.

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Three seconds later the user may have left, so the activity is
                            // checked again before starting the next screen.
                            if (getActivity() == null)
                                return;
                            Intent intent = new Intent(context, HighscoreWrongAnswer.class);
                            intent.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                            // The current score is passed on from this activity's own intent
                            // extras, and only on the wrong-answer path.
                            intent.putExtra("currScore", getActivity().getIntent().getExtras().getString("currScore"));

                            startActivity(intent);
                            getActivity().finish();

                        }
                    }, 3000);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("QuestionId", String.valueOf(questionObj.questionID)));
                nameValuePairs.add(new BasicNameValuePair("AnswerData", answerData));
                // The race id comes from the host activity, read here on the background thread.
                nameValuePairs.add(new BasicNameValuePair("HiRaceId", String.valueOf(((HighScoreQuestionActivity) getActivity()).raceID)));

                JSONParser jParser = new JSONParser();
                // Posts the three fields with the shared access token as a bearer token; a null
                // result means no usable reply.
                JSONObject json = jParser.makeHttpRequestWithBearer(Common.url_check_answer_high_race, "POST", nameValuePairs, Common.accessToken);

                // If there is no response or a key is missing, answerChecked stays false and
                // onPostExecute shows the error instead of a result.
                if (json != null)
                    try {
                        // If this read succeeds but the next one throws, right is set while
                        // answerChecked stays false, so onPostExecute ignores it.
                        right = json.getBoolean("IsAnswerCorrect");
                        correctAnswerIndex = json.getInt("CorrectAnswerIndex");
                        answerChecked = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                return null;
            }
        }.execute();


    }


    /**
     * Runs on the Timer's own thread and only posts work to the handler, because views may be
     * changed only on the main thread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    millisUntilFinish -= 10;
                    // Reaching zero counts as a timeout and sends an empty answer, once: the grid
                    // is disabled as soon as an answer is on its way, so leftover ticks send none.
                    if (millisUntilFinish <= 0 && gridView.isEnabled()) {
                        stopTimer();
                    }
                    // Fills the bar in proportion to elapsed time: with 6000 ms elapsed on a 1080
                    // px screen, 1080 * (6000 / 15000) = 432 px.
                    progressIndicator.getLayoutParams().width = (int) (screenWidth * ((double) (15000 - millisUntilFinish) / 15000));
                    progressIndicator.requestLayout();

                }
            });
        }

    }

    /**
     * Timeout path: stops the ticks, blocks taps and sends an empty answer.
     */
    public void stopTimer() {

        if (timer != null) {
            timer.cancel();
        }
        gridView.setEnabled(false);
        // The empty string tells onPostExecute to skip the red border, since no cell was chosen.
        answerData = "";
        checkAnswer(answerData);
    }
    /**
     * Fills the grid with one cell per answer, showing the home team's name and logo.
     */
    public class WhichTeamAnswerAdapter extends BaseAdapter {
        private LayoutInflater l_Inflater;
        private Context mContext;

        public WhichTeamAnswerAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            this.mContext = context;
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // One cell per entry in the question's answer list.
            return questionObj.gameAnswers.size();
        }

        public Object getItem(int position) {
            // No item object is returned; the click listener works from the position alone.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            if (convertView == null) {

                convertView = l_Inflater.inflate(R.layout.which_team_answer_adapter, null);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                // Each newly inflated cell gets the row height, so the two rows fill the grid.
                convertView.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight));

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            final GameAnswer currAnswer = questionObj.gameAnswers.get(position);
            holder.textView.setText(currAnswer.homeTeamName);
            // The logo is loaded by the shared image loader into the cell's image view.
            imageLoader.displayImage(currAnswer.homeTeamLogo, holder.image);
            // Resetting the background on every bind clears any red or green border left on a
            // reused view.
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));
            return convertView;
        }

        class ViewHolder {
            TextView textView;
            ImageView image;
            RelativeLayout rl;
        }
    }
    /**
     * Lists the question's hint texts, one row per string.
     */
    public class ListAdapterHints extends BaseAdapter {
        private LayoutInflater l_Inflater;
        public ArrayList<String> hints = new ArrayList<>();

        public ListAdapterHints(Context context, ArrayList<String> hints) {
            l_Inflater = LayoutInflater.from(context);
            // The caller's list replaces the empty default and is read directly, so later changes
            // to it show in the list.
            this.hints = hints;
        }

        public int getCount() {
            return hints.size();
        }

        public Object getItem(int position) {
            return hints.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.hint_adapter, null);

                // Creates a ViewHolder and store a reference to the child view
                // we want to bind data to.
                holder = new ViewHolder();
                holder.hint = (TextView) convertView.findViewById(R.id.hint);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder) convertView.getTag();
            }
            // The hint at this position is written into the row's single text view.
            String currHint = hints.get(position);

            holder.hint.setText(currHint);
            return convertView;
        }

        class ViewHolder {
            TextView hint;
        }
    }

}
