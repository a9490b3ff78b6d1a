/*
 * Shows one high-score "which match" question: the question text, a list of paired scorer hints, a
 * grid of match answers with team logos, and a 15-second progress bar. fillView reads the question
 * from the host HighScoreQuestionActivity, sizes and fills the grid after its first layout, and
 * starts a Timer that ticks every 10 ms on the main thread through a Handler. A tap or the
 * countdown reaching zero calls checkAnswer, which posts the answer in the background and then
 * opens the right-answer screen, or marks red and green borders and opens the wrong-answer screen
 * three seconds later. The timer, the remaining time, the chosen answer and the server's verdict
 * are held in fields shared by these paths.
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
import opg360.de.kickquiz.object.Players;
import opg360.de.kickquiz.object.Question;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WhichMatch2HighScoreFragment extends Fragment
{
    Context context;
    ListView listHints;
    MyGridView gridView;
    WhichMatchAnswerAdapter whichMatchAnswerAdapter;
    /**
     * Height of one answer cell: half of the grid's height less one vertical spacing, so two rows
     * fill the grid; set in the layout listener before the answer adapter exists.
     */
    int rowHeight;
    TextView question;
    ImageLoader imageLoader;

    RelativeLayout progressBar;
    RelativeLayout progressIndicator;
    /**
     * Display width in pixels, the width the progress indicator reaches when the full 15000 ms
     * have passed.
     */
    int screenWidth = 0;
    Timer timer;
    MyTimerTask myTimerTask;
    /**
     * Remaining time in ms, lowered by 10 on each tick; it must start at the same 15000 that the
     * tick uses as the total, or the bar will not reach full width at zero.
     */
    long millisUntilFinish = 15000;
    /**
     * Created with the fragment on the main thread; timer ticks post here so every view change
     * happens on that thread.
     */
    final Handler handler = new Handler();
    Question questionObj = null;
    /**
     * Tapped grid position as a string, or empty when the time ran out.
     */
    String answerData = "";
    /**
     * Written by the background step and read in onPostExecute, which runs after it.
     */
    boolean right;
    /**
     * Grid position of the right answer as reported by the server, used to draw the green border.
     */
    int correctAnswerIndex;
    // Set once the server's reply held both fields; otherwise the answer could not be checked
    boolean answerChecked;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read here, before any view exists, so the tick can scale the progress bar from the first
        // frame.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.which_match_highscore_question, container, false);
        // Must be set before fillView, which hands it to both adapters.
        context = getActivity();
        gridView = (MyGridView) view.findViewById(R.id.gridView);
        listHints = (ListView) view.findViewById(R.id.listHints);
        question = (TextView) view.findViewById(R.id.question);

        progressBar = (RelativeLayout)view.findViewById(R.id.progressBar);
        progressIndicator = (RelativeLayout)view.findViewById(R.id.progressIndicator);

        imageLoader = ImageLoader.getInstance();

        fillView();
        return view;
    }
    /**
     * Requires the host activity to be a HighScoreQuestionActivity whose question is already
     * loaded; the cast fails otherwise.
     */
    public void fillView()
    {
        questionObj = ((HighScoreQuestionActivity)getActivity()).question;
        question.setText(questionObj.question);

        listHints.setAdapter(new ListAdapterHints(context, questionObj.homePlayers, questionObj.awayPlayers));

        // The grid has no height until laid out, so row size and adapter wait for the first
        // layout. Example: height 610 and spacing 10 give rowHeight 300.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                int gridViewHeight = gridView.getHeight() - gridView.getVerticalSpacing();
                rowHeight = gridViewHeight / 2;
                whichMatchAnswerAdapter = new WhichMatchAnswerAdapter(context);
                gridView.setAdapter(whichMatchAnswerAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Disabling the grid first keeps a tick that runs later from sending a
                        // timeout answer as well.
                        gridView.setEnabled(false);
                        if(timer != null)
                            timer.cancel();
                        // Example: tapping the third cell sends "2".
                        answerData = String.valueOf(position);
                        checkAnswer(answerData);
                    }
                });
                // The listener is removed after its first run so later layout passes do not
                // rebuild the adapter; API 16 renamed the removal method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        //start timer
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        // No delay and a 10 ms period: 1500 ticks take the 15000 ms down to zero. The Timer's
        // thread only posts work to the handler.
        timer.schedule(myTimerTask, 0, 10);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Once the user has left, the countdown must not send a timeout answer.
        if(timer != null)
            timer.cancel();
    }
    /**
     * Sends the answer off the main thread; results travel through the fields right,
     * correctAnswerIndex and answerChecked, not through the return value, which is always null.
     */
    public void checkAnswer(final String answerData)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected void onPreExecute()
            {}

            protected String doInBackground(Void... params)
            {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("QuestionId", String.valueOf(questionObj.questionID)));
                nameValuePairs.add(new BasicNameValuePair("AnswerData", answerData));
                nameValuePairs.add(new BasicNameValuePair("HiRaceId", String.valueOf(((HighScoreQuestionActivity)getActivity()).raceID)));

                JSONParser jsonParser = new JSONParser();
                // Posts QuestionId, AnswerData and HiRaceId to the high-race check-answer URL with
                // the stored access token.
                JSONObject json = jsonParser.makeHttpRequestWithBearer(Common.url_check_answer_high_race, "POST", nameValuePairs, Common.accessToken);

                // If there is no response or a field is missing, answerChecked stays false and
                // onPostExecute shows the error instead of a result.
                if (json != null)
                {
                    try
                    {
                        right = json.getBoolean("IsAnswerCorrect");
                        correctAnswerIndex = json.getInt("CorrectAnswerIndex");
                        answerChecked = true;
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            protected void onPostExecute(String result)
            {
                // The fragment may be detached by the time the reply arrives; with no activity
                // there is nothing to show or start.
                if(getActivity() == null)
                    return;
                if(!answerChecked)
                {
                    ((HighScoreQuestionActivity) getActivity()).answerNotChecked();
                    return;
                }
                // On a right answer the result screen gets the race id, and finishing this
                // activity keeps Back from returning to the answered question.
                if(right)
                {
                    Intent i = new Intent(context, HighscoreRightAnswer.class);
                    i.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                    startActivity(i);
                    getActivity().finish();
                }
                else
                {
                    // no answer was chosen when the time ran out
                    if (!answerData.isEmpty())
                        gridView.getChildAt(Integer.valueOf(answerData)).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_red_fat));
                    // Marked in both the tap and the timeout case, so after a timeout the player
                    // still sees which match was right.
                    gridView.getChildAt(correctAnswerIndex).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_green_fat));

                    // The three-second pause leaves the borders visible; the activity is checked
                    // again because the user may leave during it.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(getActivity() == null)
                                return;
                            Intent i = new Intent(context, HighscoreWrongAnswer.class);
                            i.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                            // Passes on the score this activity was started with.
                            i.putExtra("currScore", getActivity().getIntent().getExtras().getString("currScore"));
                            startActivity(i);
                            getActivity().finish();
                        }
                    }, 3000);
                }
            }
        }.execute();
    }

    /**
     * Timeout path: stops the ticks, blocks taps and submits an empty answer, which onPostExecute
     * treats as no choice.
     */
    public void stopTimer()
    {
        if(timer != null)
        {
            timer.cancel();
        }
        gridView.setEnabled(false);
        answerData ="";
        checkAnswer(answerData);
    }
    class MyTimerTask extends TimerTask
    {
        public void run()
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Example: after 600 ticks 6000 ms have passed and 9000 remain.
                    millisUntilFinish -= 10;
                    // The grid is disabled as soon as an answer is on its way, so leftover ticks
                    // after zero send no second one.
                    if(millisUntilFinish <= 0 && gridView.isEnabled())
                    {
                        stopTimer();
                    }
                    double totalMillis = 15000.0;
                    // Elapsed share times screen width: with 9000 left, (15000 − 9000) / 15000 =
                    // 0.4, so on a 1080 px screen the bar is 432 px wide.
                    progressIndicator.getLayoutParams().width = (int) (screenWidth * ((totalMillis - millisUntilFinish) / totalMillis));
                    progressIndicator.requestLayout();
                }
            });
        }
    }

    /**
     * One grid cell per entry in the question's gameAnswers, showing both team names and logos;
     * cell order matches the positions sent as AnswerData.
     */
    public class WhichMatchAnswerAdapter extends BaseAdapter
    {
        private Context mContext;
        private LayoutInflater l_Inflater;

        public WhichMatchAnswerAdapter(Context c)
        {
            mContext = c;
            l_Inflater = LayoutInflater.from(c);
        }
        @Override
        public int getCount()
        {
            return questionObj.gameAnswers.size();
        }
        @Override
        public Object getItem(int position)
        {
            return null;
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = l_Inflater.inflate(R.layout.which_match_answer_adapter, null);
                holder = new ViewHolder();

                holder.textView= (TextView) convertView.findViewById(R.id.textView);

                holder.imageHome = (ImageView) convertView.findViewById(R.id.imageHome);
                // Logos are square, rowHeight on each side, so they fit the cell's height.
                holder.imageHome.getLayoutParams().width = rowHeight;
                holder.imageHome.getLayoutParams().height = rowHeight;
                holder.imageHome.setPadding(-holder.imageHome.getLayoutParams().width, 0, 0, 0);

                holder.imageAway = (ImageView) convertView.findViewById(R.id.imageAway);
                holder.imageAway.getLayoutParams().width = rowHeight;
                holder.imageAway.getLayoutParams().height = rowHeight;
                holder.imageAway.setPadding(0, 0, -holder.imageAway.getLayoutParams().width, 0);

                // Fixes each cell to rowHeight so two rows fill the measured grid.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
                convertView.setTag(holder);

            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Example text: home team, a dash line, away team, on three lines.
            GameAnswer currAnswer = questionObj.gameAnswers.get(position);
            holder.textView.setText(String.format("%s\n-\n%s", currAnswer.homeTeamName, currAnswer.awayTeamName));
            imageLoader.displayImage(currAnswer.homeTeamLogo, holder.imageHome);
            imageLoader.displayImage(currAnswer.awayTeamLogo, holder.imageAway);
            //reset border
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));

            return convertView;
        }
        class ViewHolder
        {
            RelativeLayout rl;
            TextView textView;
            ImageView imageHome;
            ImageView imageAway;
        }
    }
    /**
     * Each row pairs homePlayers[i] with awayPlayers[i]; the count comes from the home list alone,
     * so the away list must be at least as long or binding a row throws.
     */
    public class ListAdapterHints extends BaseAdapter
    {
        private LayoutInflater l_Inflater;
        public ArrayList<Players> homePlayers = new ArrayList<>();
        public ArrayList<Players> awayPlayers = new ArrayList<>();

        public ListAdapterHints(Context context, ArrayList<Players> homePlayers, ArrayList<Players> awayPlayers)
        {
            l_Inflater = LayoutInflater.from(context);
            this.homePlayers = homePlayers;
            this.awayPlayers = awayPlayers;
        }

        @Override
        public int getCount()
        {
            return homePlayers.size();
        }

        @Override
        public Object getItem(int position)
        {
            return homePlayers.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = l_Inflater.inflate(R.layout.hint_score_adapter, null);
                holder = new ViewHolder();

                holder.scorerHome = (TextView) convertView.findViewById(R.id.scorerHome);
                holder.score = (TextView) convertView.findViewById(R.id.score);
                holder.scorerAway = (TextView) convertView.findViewById(R.id.scorerAway);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Players currHomePlayer = homePlayers.get(position);
            Players currAwayPlayer = awayPlayers.get(position);
            // An empty shirt number leaves only the name; otherwise home shows "(7) Name" and away
            // the mirrored "Name (7)", so numbers sit on the outer sides.
            if(currHomePlayer.number.isEmpty())
                holder.scorerHome.setText(currHomePlayer.name);
            else
                holder.scorerHome.setText(String.format("(%s) %s", currHomePlayer.number, currHomePlayer.name));

            holder.score.setText(" - ");

            if(currAwayPlayer.number.isEmpty())
                holder.scorerAway.setText(currAwayPlayer.name);
            else
                holder.scorerAway.setText(String.format("%s (%s)", currAwayPlayer.name, currAwayPlayer.number));

            return convertView;
        }

        class ViewHolder
        {
            TextView scorerHome;
            TextView score;
            TextView scorerAway;
        }
    }

}
