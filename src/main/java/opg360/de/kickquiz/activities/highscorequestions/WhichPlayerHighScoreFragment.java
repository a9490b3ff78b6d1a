/*
 * Shows a high-score race question with its hints and a grid of answer choices, and runs a
 * 15-second countdown that ends on a tap or on timeout. onCreateView binds the views and calls
 * fillView. fillView fills the hints list, waits for the grid's first layout to size two rows and
 * attach the answer adapter, and starts a Timer that ticks every 10 ms. A tap or the timer's
 * expiry goes through checkAnswer, which posts the question id, answer position and race id to the
 * server in an AsyncTask. A correct reply opens HighscoreRightAnswer; a wrong one marks the chosen
 * and correct cells, then after three seconds opens HighscoreWrongAnswer, and both paths finish
 * the host activity.
 */
package opg360.de.kickquiz.activities.highscorequestions;

import android.annotation.SuppressLint;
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
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import opg360.de.kickquiz.object.Question;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WhichPlayerHighScoreFragment extends Fragment {
    WhichPlayerAnswerAdapter whichPlayerAnswerAdapter;
    ListView listHints;

    /**
     * Full display width in pixels, read in onCreate; the progress indicator grows toward this
     * width as the countdown runs out.
     */
    int screenWidth = 0;

    /**
     * Remaining countdown time in milliseconds; each 10 ms tick subtracts 10, so a full run from
     * 15000 to 0 takes 1500 ticks.
     */
    long millisUntilFinish = 15000;

    RelativeLayout progressIndicator;

    Timer timer;
    MyTimerTask myTimerTask;

    /**
     * Created with the fragment; timer ticks are posted to it so the countdown state and view
     * updates run on this handler's thread, not on the Timer thread.
     */
    final Handler handler = new Handler();

    RelativeLayout progressBar;

    /**
     * Taken from the host HighScoreQuestionActivity in fillView; both adapters and checkAnswer
     * read it.
     */
    Question questionObj = null;

    /**
     * The tapped grid position as a string, such as "2", or empty when the timer ran out; this is
     * the value sent as AnswerData.
     */
    String answerData = "";

    /**
     * Height of each grid cell, computed after the grid's first layout and applied to each newly
     * inflated answer cell.
     */
    int rowHeight;

    MyGridView gridView;

    /**
     * Written from the server reply in the background step and read in onPostExecute to choose the
     * cell that gets the green border.
     */
    int correctAnswerIndex;

    boolean right;

    /**
     * Set once the server's reply held both fields; otherwise the answer could not be checked.
     */
    boolean answerChecked;

    Context context;

    TextView question;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The width is read once per fragment creation; each timer tick scales the progress bar
        // against it.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.which_player_season_highscore_question, container, false);
        context = getActivity();

        question = (TextView) view.findViewById(R.id.question);
        listHints = (ListView) view.findViewById(R.id.listHints);
        progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
        progressIndicator = (RelativeLayout) view.findViewById(R.id.progressIndicator);
        gridView = (MyGridView) view.findViewById(R.id.gridView);

        // fillView uses question, listHints, gridView and progressIndicator, so it must run after
        // the findViewById calls above.
        fillView();

        return view;
    }

    public void fillView(){

        // The cast ties this fragment to HighScoreQuestionActivity; any other host makes it throw
        // ClassCastException.
        questionObj = ((HighScoreQuestionActivity) getActivity()).question;
        question.setText(questionObj.question);
        listHints.setAdapter(new ListAdapterHints(context, questionObj.gameAnswersWhichPlayerHints));

        // The grid has no height until it is laid out, so row sizing and attaching the adapter
        // wait for the first layout pass.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // The grid height minus one vertical gap, halved for two rows. For example, 410 px
                // high with 10 px spacing gives rows of 200 px.
                int gridViewHeight = gridView.getHeight() - gridView.getVerticalSpacing();
                rowHeight = gridViewHeight / 2;

                // The adapter is created only after rowHeight is set, because its getView gives
                // each new cell that height.
                whichPlayerAnswerAdapter = new WhichPlayerAnswerAdapter(context);
                gridView.setAdapter(whichPlayerAnswerAdapter);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // A disabled grid tells the timer tick that an answer is already on its
                        // way, so the tick does not call stopTimer as well.
                        gridView.setEnabled(false);
                        if (timer != null)
                            timer.cancel();

                        // The tapped position, counted from 0, is sent as the answer: the third
                        // cell becomes "2".
                        answerData = String.valueOf(pos);
                        checkAnswer(answerData);
                    }
                });

                // The listener removes itself so the adapter and click handler are set up only
                // once; removeOnGlobalLayoutListener exists from API 16 (Jelly Bean), and older
                // systems use the deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // The countdown starts at once, with no initial delay and a 10 ms period, even before the
        // grid has its adapter.
        timer = new Timer();
        myTimerTask = new MyTimerTask();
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
     * Sends the answer off the main thread, then routes to a result screen on the main thread; the
     * final parameter, a grid position string or empty on timeout, is what both steps use.
     */
    public void checkAnswer(final String answerData){
        new AsyncTask<Void, Void, String>(){

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... args) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new BasicNameValuePair("QuestionId", String.valueOf(questionObj.questionID)));
                params.add(new BasicNameValuePair("AnswerData", answerData));
                // The race id comes from the host activity, read here on the background thread.
                params.add(new BasicNameValuePair("HiRaceId", String.valueOf(((HighScoreQuestionActivity) getActivity()).raceID)));

                // getting JSON string from URL
                JSONParser jsonParser = new JSONParser();

                // Common supplies the endpoint and the bearer access token; a null reply skips
                // parsing and leaves answerChecked false.
                JSONObject json = jsonParser.makeHttpRequestWithBearer(Common.url_check_answer_high_race, "POST", params, Common.accessToken);

                if (json != null) {
                    try {
                        // If the response is null or a key is missing, answerChecked stays false
                        // and onPostExecute shows the error instead of a result.
                        right = json.getBoolean("IsAnswerCorrect");
                        correctAnswerIndex = json.getInt("CorrectAnswerIndex");
                        answerChecked = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // If the fragment was detached while the request ran, there is no activity to
                // start screens from, so the result is dropped.
                if (getActivity() == null)
                    return;
                if (!answerChecked) {
                    ((HighScoreQuestionActivity) getActivity()).answerNotChecked();
                    return;
                }
                if (right) {
                    Intent rightAnswer = new Intent(context, HighscoreRightAnswer.class);
                    rightAnswer.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                    // Finishing the host after starting the next screen takes the question screen
                    // off the back stack.
                    startActivity(rightAnswer);
                    getActivity().finish();

                } else {
                    // no answer was chosen when the timer ran out
                    if (!answerData.isEmpty()) {
                        // Integer.valueOf turns the string back into a position, so "1" marks the
                        // second child red.
                        gridView.getChildAt(Integer.valueOf(answerData)).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_red_fat));
                    }
                    // The server's CorrectAnswerIndex picks the cell that gets the green border,
                    // whether or not the user tapped anything.
                    gridView.getChildAt(correctAnswerIndex).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_green_fat));

                    // The marked cells stay on screen for 3 * 1000 = 3000 ms before the
                    // wrong-answer screen opens; the activity is checked again because it may be
                    // gone by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null)
                                return;
                            Intent wrongAnswer = new Intent(context, HighscoreWrongAnswer.class);
                            wrongAnswer.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                            // The current score is passed on from the extras this host activity
                            // was started with.
                            wrongAnswer.putExtra("currScore", getActivity().getIntent().getExtras().getString("currScore"));
                            startActivity(wrongAnswer);
                            getActivity().finish();
                        }
                    }, 3 * 1000);
                }
            }
        }.execute();
    }

    /**
     * Ends the round on timeout: cancels the timer, disables the grid and submits an empty
     * AnswerData, so the result path runs with no cell to mark red.
     */
    public void stopTimer(){
        if (timer != null)
            timer.cancel();

        gridView.setEnabled(false);
        answerData = "";
        checkAnswer(answerData);
    }

    /**
     * Feeds the hint strings to listHints, one hint_adapter row per hint, reusing rows through a
     * ViewHolder kept in the view tag.
     */
    public class ListAdapterHints extends BaseAdapter {
        public ArrayList<String> hints = new ArrayList<String>();
        private LayoutInflater l_Inflater;

        public ListAdapterHints(Context context, ArrayList<String> hints) {
            l_Inflater = LayoutInflater.from(context);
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

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; recycled rows already carry
            // their holder in the tag.
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.hint_adapter, null);
                holder = new ViewHolder();
                holder.hint = (TextView) convertView.findViewById(R.id.hint);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String currHint = hints.get(position);

            holder.hint.setText(currHint);

            return convertView;
        }

        class ViewHolder {
            TextView hint;
        }
    }

    /**
     * Each tick posts its work to handler, so millisUntilFinish and the progress bar change on the
     * handler's thread rather than the Timer's background thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    millisUntilFinish -= 10;
                    // The grid is disabled as soon as an answer is on its way, so leftover ticks
                    // after zero send no second one.
                    if (millisUntilFinish <= 0 && gridView.isEnabled()){
                        stopTimer();
                    }

                    // Width is the elapsed share of 15000 ms times the screen width: with 3000 ms
                    // left on a 1080 px screen, 1080 * 12000 / 15000 = 864 px.
                    progressIndicator.getLayoutParams().width = (int) (screenWidth * ((15000 - millisUntilFinish) / 15000.0));
                    progressIndicator.requestLayout();
                }
            });
        }
    }  //end TimerTask

    /**
     * Supplies one cell per entry of questionObj.gameAnswersWhichPlayer_Season; getItem returns
     * null, and the click handler uses only the position.
     */
    public class WhichPlayerAnswerAdapter extends BaseAdapter {
        private Context mContext;

        private LayoutInflater l_Inflater;

        public WhichPlayerAnswerAdapter(Context c) {
            mContext = c;
            l_Inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return questionObj.gameAnswersWhichPlayer_Season.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }


        // create a new View for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {

                convertView = l_Inflater.inflate(R.layout.free_text_answer_adapter, null);
                holder = new ViewHolder();

                holder.textView = (TextView) convertView.findViewById(R.id.textView);

                // Only newly inflated cells get the rowHeight height here; recycled cells keep the
                // params they were first given.
                convertView.setLayoutParams(new AbsListView.LayoutParams(GridLayout.LayoutParams.MATCH_PARENT, rowHeight));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String currAnswer = questionObj.gameAnswersWhichPlayer_Season.get(position);
            holder.textView.setText(currAnswer);

            // Every bind resets the cell to the border-free drawable; the red and green borders
            // are set later by onPostExecute on the child views.
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));

            return convertView;
        }

        class ViewHolder {
            TextView textView;
            RelativeLayout rl;
        }
    }
}
