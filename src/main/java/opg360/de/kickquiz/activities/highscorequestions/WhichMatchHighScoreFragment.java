/*
 * Shows one timed quiz question: the question text, a list of goal hints and a grid of candidate
 * matches with team names and logos. A Timer ticks every 10 ms and posts to a Handler, which
 * counts down a 15 second budget and widens a progress bar; at zero it submits an empty answer.
 * Tapping a grid cell instead cancels the timer and submits the cell's position. checkAnswer sends
 * the answer to the server off the main thread and stores the verdict in shared fields. It then
 * opens the right-answer screen, or marks the cells red and green and opens the wrong-answer
 * screen 3 seconds later.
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
import opg360.de.kickquiz.object.Goal;
import opg360.de.kickquiz.object.Question;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WhichMatchHighScoreFragment extends Fragment {

    // Context
    Context context;

    // Widgets
    MyGridView gridView;
    ListView listHints;
    TextView question;
    RelativeLayout progressBar;
    RelativeLayout progressIndicator;

    // Image Loader
    ImageLoader imageLoader;

    // Adapter
    WhichMatchAnswerAdapter whichMatchAnswerAdapter;

    // Height of one grid row
    int rowHeight;

    // Timer
    int screenWidth = 0;
    /**
     * Remaining countdown in milliseconds. Each tick subtracts 10, so 15000 takes 1500 ticks to
     * reach zero, and the progress width is computed against the same 15000.
     */
    long millisUntilFinish = 15000L;
    Timer timer;
    MyTimerTask myTimerTask;
    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs it.
     * Tick work is posted here instead of running on the Timer's thread.
     */
    final Handler handler = new Handler();

    // Question object
    Question questionObj = null;

    // Answer Data
    String answerData = "";

    // Boolean and Integer for checking answer
    boolean right;
    /**
     * Grid position of the right match as reported by the server, used to colour that cell green
     * after a wrong or missing answer.
     */
    int correctAnswerIndex;
    // Set once the server's reply held both fields; otherwise the answer could not be checked
    boolean answerChecked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen width in pixels, the width the progress indicator reaches when the 15 seconds are
        // used up.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.which_match_highscore_question, container, false);
        context = getActivity();

        // Initialize Widgets
        gridView = (MyGridView) view.findViewById(R.id.gridView);
        listHints = (ListView) view.findViewById(R.id.listHints);
        question = (TextView) view.findViewById(R.id.question);
        progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
        progressIndicator = (RelativeLayout) view.findViewById(R.id.progressIndicator);

        // Initialize Image Loader
        imageLoader = ImageLoader.getInstance();

        // fillView fills the widgets found above and starts the timer, so it must stay after them.
        fillView();

        return view;
    }


    // A Method for setting Values
    public void fillView() {

        // Get Question Object
        questionObj = ((HighScoreQuestionActivity) getActivity()).question;

        // The hosting activity must be a HighScoreQuestionActivity with its question already set
        // before this view is created.
        question.setText(questionObj.question);

        // List Hints
        listHints.setAdapter(new ListAdapterHints(context, questionObj.goals));

        // Grid View
        ViewTreeObserver observerGridView = gridView.getViewTreeObserver();
        // The grid's height is only known after layout, so row sizes and the adapter are set up in
        // the first global layout pass.
        observerGridView.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Dimension of Items in Grid View
                int gridViewHeight = gridView.getHeight() - gridView.getVerticalSpacing();
                // The two rows share the height minus one spacing gap; an 810 px grid with 10 px
                // spacing gives rows of 400 px. The adapter's getView reads rowHeight, which is
                // why the adapter is created only after this.
                rowHeight = gridViewHeight / 2;

                whichMatchAnswerAdapter = new WhichMatchAnswerAdapter(context);
                gridView.setAdapter(whichMatchAnswerAdapter);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Disabling the grid blocks a second tap and tells the timer tick not to
                        // submit a timeout answer.
                        gridView.setEnabled(false);

                        // Stop the Timer
                        if (timer != null)
                            timer.cancel();

                        // The clicked position as a string is both the answer sent to the server
                        // and, later, the child index of the cell marked red.
                        answerData = String.valueOf(position);
                        checkAnswer(answerData);

                    }
                });

                // Remove Observer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener makes this setup run once, so later layout passes do
                    // not build a new adapter. Before Jelly Bean only the older method name
                    // exists.
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });


        // Starting Timer
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        // The first tick runs at once and then every 10 ms. The timer starts before the grid's
        // adapter exists, since that waits for layout.
        timer.schedule(myTimerTask, 0, 10);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the user has left, the countdown must not send a timeout answer.
        if (timer != null)
            timer.cancel();
    }

    // A Method for Checking The Answer
    public void checkAnswer(final String answerData) {
        // doInBackground runs on a worker thread; onPostExecute runs back on the main thread,
        // where the views may be touched.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String result) {

                // answerChecked, right and correctAnswerIndex are written in doInBackground, not
                // returned. If the request yields no JSON or a key is missing, answerChecked stays
                // false and the error is shown instead of a result.
                if (getActivity() == null)
                    return;
                if (!answerChecked) {
                    ((HighScoreQuestionActivity) getActivity()).answerNotChecked();
                    return;
                }
                // A right answer leaves at once for the success screen and passes the race id on.
                if (right) {

                    Intent intent = new Intent(context, HighscoreRightAnswer.class);
                    intent.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                    startActivity(intent);
                    getActivity().finish();

                } else {

                    // No answer was chosen when the time ran out
                    if (!answerData.isEmpty()) {
                        // The answer string is reused as a child index, so "2" marks the third
                        // cell of the grid red.
                        gridView.getChildAt(Integer.valueOf(answerData)).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_red_fat));
                    }
                    // The server's index, not the local answer, decides which cell is marked
                    // green.
                    gridView.getChildAt(correctAnswerIndex).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_green_fat));

                    // 3 Seconds Delay and then Redirect
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Checked again because the activity may be gone by the end of the 3
                            // second wait.
                            if (getActivity() == null)
                                return;
                            Intent intent = new Intent(context, HighscoreWrongAnswer.class);
                            intent.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                            // The current score is read from the extras of the intent that started
                            // the activity, so those extras must be present.
                            intent.putExtra("currScore", getActivity().getIntent().getExtras().getString("currScore"));
                            startActivity(intent);
                            getActivity().finish();

                        }
                    }, 3000);
                }

            }

            @Override
            protected String doInBackground(Void... params) {

                // Building Parameters
                List<NameValuePair> params_check_answer = new ArrayList<NameValuePair>();
                // The three form fields name the question, the answer (a grid position, or an
                // empty string after a timeout) and the race.
                params_check_answer.add(new BasicNameValuePair("QuestionId", String.valueOf(questionObj.questionID)));
                params_check_answer.add(new BasicNameValuePair("AnswerData", answerData));
                params_check_answer.add(new BasicNameValuePair("HiRaceId", String.valueOf(((HighScoreQuestionActivity) getActivity()).raceID)));

                JSONParser jsonParser = new JSONParser();
                // POST with the shared access token as bearer. A null result leaves answerChecked
                // false.
                JSONObject jsonResult = jsonParser.makeHttpRequestWithBearer(Common.url_check_answer_high_race, "POST", params_check_answer, Common.accessToken);

                if (jsonResult != null) {
                    try {
                        // Both keys must be present. If getInt throws after getBoolean succeeded,
                        // right is already set but answerChecked stays false, so the error path
                        // still wins.
                        right = jsonResult.getBoolean("IsAnswerCorrect");
                        correctAnswerIndex = jsonResult.getInt("CorrectAnswerIndex");
                        answerChecked = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The return value is unused; the verdict travels through the fields, which
                // AsyncTask makes visible to onPostExecute.
                return null;
            }
        }.execute();
    }

    // A Method for Stopping The Timer
    public void stopTimer() {

        // Called from the timer tick once the countdown reaches zero.
        if (timer != null)
            timer.cancel();

        gridView.setEnabled(false);
        // An empty answer means no cell was chosen, so onPostExecute skips the red mark and only
        // shows the correct cell.
        answerData = "";
        checkAnswer(answerData);

    }

    //======================================================
    //                     FOR GRID VIEW IMAGES
    //======================================================

    public class WhichMatchAnswerAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater l_Inflater;

        public WhichMatchAnswerAdapter(Context c) {
            mContext = c;
            l_Inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            // One cell per answer of the question, read from the shared question object on each
            // call.
            return questionObj.gameAnswers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {

                convertView = l_Inflater.inflate(R.layout.which_match_answer_adapter, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                holder.imageHome = (ImageView) convertView.findViewById(R.id.imageHome);
                // Both logos are squares as tall as one row, and their padding is derived from
                // that same width.
                holder.imageHome.getLayoutParams().width = rowHeight;
                holder.imageHome.getLayoutParams().height = rowHeight;
                holder.imageHome.setPadding(-holder.imageHome.getLayoutParams().width, 0, 0, 0);
                holder.imageAway = (ImageView) convertView.findViewById(R.id.imageAway);
                holder.imageAway.getLayoutParams().width = rowHeight;
                holder.imageAway.getLayoutParams().height = rowHeight;
                holder.imageAway.setPadding(0, 0, -holder.imageAway.getLayoutParams().width, 0);

                // Fixing each cell's height to rowHeight makes two rows fill the measured grid.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Current Object
            GameAnswer currAnswer = questionObj.gameAnswers.get(position);

            // Team names go on three lines, for example the home name, a dash, then the away name.
            holder.textView.setText(String.format("%s\n-\n%s", currAnswer.homeTeamName, currAnswer.awayTeamName));

            imageLoader.displayImage(currAnswer.homeTeamLogo, holder.imageHome);
            imageLoader.displayImage(currAnswer.awayTeamLogo, holder.imageAway);

            // Resetting the background on each bind keeps a recycled view from keeping an earlier
            // border.
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));

            return convertView;
        }

        class ViewHolder {
            TextView textView;
            ImageView imageHome;
            ImageView imageAway;
            RelativeLayout rl;
        }

    }

    //==========================================
    //             FOR LIST ADAPTER HINTS
    //==========================================
    public class ListAdapterHints extends BaseAdapter {

        /**
         * Starts empty, but the constructor replaces it with the list it is given.
         */
        public ArrayList<Goal> goals = new ArrayList<>();
        private LayoutInflater l_Inflater;

        public ListAdapterHints(Context context, ArrayList<Goal> goals) {
            l_Inflater = LayoutInflater.from(context);
            // The given list is kept as is, so the adapter shows the question's own goal list.
            this.goals = goals;
        }

        @Override
        public int getCount() {
            return goals.size();
        }

        @Override
        public Object getItem(int position) {
            return goals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.hint_score_adapter, null);

                holder = new ViewHolder();
                holder.scorerHome = (TextView) convertView.findViewById(R.id.scorerHome);
                holder.score = (TextView) convertView.findViewById(R.id.score);
                holder.scorerAway = (TextView) convertView.findViewById(R.id.scorerAway);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Current Goal
            Goal currGoal = goals.get(position);

            // Each goal row shows the home scorer, the score and the away scorer side by side.
            holder.scorerHome.setText(currGoal.scoreNameHome);
            holder.score.setText(currGoal.score);
            holder.scorerAway.setText(currGoal.scoreNameAway);

            return convertView;
        }

        class ViewHolder {
            TextView scorerHome;
            TextView score;
            TextView scorerAway;
        }

    }

    //=====================================================
    //                FOR TIMER
    //=====================================================

    class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            // TimerTask runs on the Timer's own thread, so each tick is posted to the handler
            // before it touches the countdown or the views.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    millisUntilFinish -= 10;

                    // Stop The Timer, once: the grid is disabled as soon as an answer is on its
                    // way, so leftover ticks after zero send no second one.
                    if (millisUntilFinish <= 0 && gridView.isEnabled())
                        stopTimer();

                    // The width grows with elapsed time: with screenWidth 1080 and 7500 ms left it
                    // is 1080 * 7500 / 15000 = 540 px.
                    progressIndicator.getLayoutParams().width = (int) (screenWidth * ((15000L - millisUntilFinish) / 15000.0));
                    progressIndicator.requestLayout();

                }
            });
        }
    }

}
