/*
 * Shows a free-text high-score question as a two-row grid of team names, with a 15-second bar that
 * fills across the screen. A tap on a cell or the end of the countdown sends the chosen index, or
 * an empty string on timeout, to the server. The reply then opens the right-answer screen, or
 * marks the cells and opens the wrong-answer screen. fillView reads the question from the hosting
 * HighScoreQuestionActivity, so the host must have loaded it before this view is created. The
 * Timer ticks every 10 ms and posts to a main-thread Handler. right, correctAnswerIndex and
 * answerChecked are written by the background request and read in onPostExecute.
 */
package opg360.de.kickquiz.activities.highscorequestions;

import android.app.Dialog;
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
import opg360.de.kickquiz.object.GameAnswerFreeText;
import opg360.de.kickquiz.object.Question;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeTextHighScoreFragment extends Fragment {

    Context context;

    TextView question;
    MyGridView gridView;
    FreeTextAnswerAdapter freeTextAnswerAdapter;

    int rowHeight;
    RelativeLayout progressIndicator, progressBar;
    Dialog dialog;
    MyTimerTask myTimerTask;
    Timer timer;
    int screenWidth = 0;
    /**
     * Countdown budget in milliseconds; each tick takes 10 off, so it reaches zero after about
     * 1500 ticks.
     */
    long millisUntilFinish = 15000;

    /**
     * Built on the main thread when the fragment is created, so the ticks posted through it touch
     * views there and not on the Timer thread.
     */
    final Handler handler = new Handler();

    Question questionObj = null;
    /**
     * Position of the right cell from the server's reply; it indexes the grid's children when the
     * wrong answer is shown.
     */
    int correctAnswerIndex;
    boolean right;
    // Set once the server's reply held both fields; otherwise the answer could not be checked
    boolean answerChecked;
    /**
     * Holds the tapped position as text, e.g. "3", or "" when time ran out; it is sent as
     * AnswerData and later tells whether a red mark is needed.
     */
    String answerData = "";

    private Thread thread;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen width in pixels is the width of the progress indicator at 100 %.
        screenWidth = size.x;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.free_text_highscore_question_fragment, container, false);

        context = getActivity();

        question = (TextView) view.findViewById(R.id.question);
        gridView = (MyGridView) view.findViewById(R.id.gridView);
        progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
        progressIndicator = (RelativeLayout) view.findViewById(R.id.progressIndicator);

        fillView();

        return view;
    }


    public void fillView()
    {
        // The cast ties this fragment to HighScoreQuestionActivity, and question must already be
        // non-null there.
        questionObj = ((HighScoreQuestionActivity) getActivity()).question;

        question.setText(questionObj.question);

        // Grid height is 0 until the first layout pass, so the rows are sized in this callback.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // For a 500 px grid with 20 px vertical spacing, each row gets (500 - 20) / 2 = 240
            // px.
            @Override
            public void onGlobalLayout() {
             /* Row height: grid height minus the vertical spacing, split into two rows */
                rowHeight = (gridView.getHeight() - gridView.getVerticalSpacing()) / 2;

                // The adapter is created only after rowHeight is known, because getView
                // uses it for every cell height.
                freeTextAnswerAdapter = new FreeTextAnswerAdapter(context);
                gridView.setAdapter(freeTextAnswerAdapter);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Disabling the grid blocks a second tap and tells the timer tick that an
                        // answer is already being checked.
                        gridView.setEnabled(false);

                        if(timer != null)
                            timer.cancel();

                        // The grid position is the answer index the server compares with
                        // CorrectAnswerIndex.
                        answerData = String.valueOf(position);

                        checkAnswer(answerData);
                    }
                });

                // The listener is removed after its first run, so the adapter and click listener
                // are set only once; API levels below 16 only have the older method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                 else
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        timer = new Timer();
        myTimerTask = new MyTimerTask();

        // The first tick runs at once and then every 10 ms on the Timer's own thread.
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


    public void checkAnswer(String answerData)
    {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Question id, chosen index and race id form the POST body.
                nameValuePairs.add(new BasicNameValuePair("QuestionId", String.valueOf(questionObj.questionID)));
                nameValuePairs.add(new BasicNameValuePair("AnswerData", answerData));
                nameValuePairs.add(new BasicNameValuePair("HiRaceId", String.valueOf(((HighScoreQuestionActivity) getActivity()).raceID)));
                JSONParser jsonParser = new JSONParser();
                // Blocking request with the bearer token; it runs in doInBackground, off the main
                // thread.
                JSONObject jObj = jsonParser.makeHttpRequestWithBearer(Common.url_check_answer_high_race, "POST", nameValuePairs, Common.accessToken);

                // If there is no response, or the JSON lacks a field, answerChecked stays false
                // and onPostExecute shows the error instead of a result.
                if (jObj != null) {
                    try {
                        // Both fields must parse before answerChecked is set; a missing one throws
                        // and skips the rest.
                        right = jObj.getBoolean("IsAnswerCorrect");
                        correctAnswerIndex = jObj.getInt("CorrectAnswerIndex");
                        answerChecked = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                // The fragment may be detached by the time the reply arrives; without this check
                // getActivity() would be null below.
                if (getActivity() == null)
                    return;
                if (!answerChecked) {
                    ((HighScoreQuestionActivity) getActivity()).answerNotChecked();
                    return;
                }
                // A right answer opens HighscoreRightAnswer with the race id and closes the
                // question screen.
                if (right){
                    Intent intent = new Intent(context, HighscoreRightAnswer.class);
                    intent.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                    startActivity(intent);
                    getActivity().finish();
                }
                else{

                    // no chosen answer to mark when the time ran out
                    if (!answerData.isEmpty())
                        gridView.getChildAt(Integer.valueOf(answerData)).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_red_fat));
                    // The correct cell gets a green border, next to the red one on the chosen cell
                    // if there was one.
                    gridView.getChildAt(correctAnswerIndex).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_green_fat));

                    // The 3000 ms delay keeps the red and green marks visible before the
                    // wrong-answer screen opens.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            if (getActivity() == null)
                                return;
                            /* Create an Intent that will start the HighscoreWrongAnswer activity. */
                            Intent intent = new Intent(context, HighscoreWrongAnswer.class);
                            intent.putExtra("RaceID", ((HighScoreQuestionActivity) getActivity()).raceID);
                            // The current score is passed on from the intent that started the host
                            // activity.
                            intent.putExtra("currScore", getActivity().getIntent().getExtras().getString("currScore"));
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }, 3000);
                }
            }

        }.execute();

    }


    /**
     * Called by the timer tick at zero; it disables the grid and sends an empty answer, which
     * counts as a timeout.
     */
    public void stopTimer()
    {
        if(timer != null )
            timer.cancel();
        gridView.setEnabled(false);
        answerData = "";
        checkAnswer(answerData);
    }


    /**
     * One tick of the countdown; it moves the real work onto the Handler's thread.
     */
    class MyTimerTask extends TimerTask {
        public void run() {

            handler.post(new Runnable() {
                public void run() {

                    // Example: after 900 ticks, 15000 - 9000 = 6000 ms remain, so on a 1080 px
                    // screen the bar is 1080 × 9000 / 15000 = 648 px wide.
                    millisUntilFinish = millisUntilFinish - 10;

                    // The grid is disabled as soon as an answer is on its way, so leftover ticks
                    // after zero send no second one.
                    if( millisUntilFinish <= 0 && gridView.isEnabled() )
                    {
                        stopTimer();
                    }

                    // increase progress indicator
                    progressIndicator.getLayoutParams().width = (int) (screenWidth * ( (double) (15000 - millisUntilFinish) / 15000 ));
                    progressIndicator.requestLayout();
                }
            });
        }
    }


    /**
     * Feeds the grid straight from questionObj.gameAnswersFreeText and sizes each cell to
     * rowHeight.
     */
    public class FreeTextAnswerAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater l_Inflater;

        public FreeTextAnswerAdapter(Context c) {

            mContext = c;
            l_Inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            // One cell per free-text answer.
            return questionObj.gameAnswersFreeText.size();
        }

        public Object getItem(int position){
            // Items are never fetched through the adapter; getView reads the question object
            // directly.
            return null;
        }

        public long getItemId(int position){
            return position;
        }


        public View getView(int position, View convertView, ViewGroup parent) {

            FreeTextAnswerAdapter.ViewHolder holder;

            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.free_text_answer_adapter, null);
                holder = new FreeTextAnswerAdapter.ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                // Only newly inflated cells get the rowHeight size; recycled ones already carry
                // it.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
                convertView.setTag(holder);
            }
            else {
                holder = (FreeTextAnswerAdapter.ViewHolder) convertView.getTag();
            }

            GameAnswerFreeText currAnswer = questionObj.gameAnswersFreeText.get(position);

            holder.textView.setText(currAnswer.teamName);

            // Resetting the background on each bind clears any red or green border from a recycled
            // cell.
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));

            return convertView;
        }

        class ViewHolder {
            RelativeLayout rl;
            TextView textView;
        }
    }
}
