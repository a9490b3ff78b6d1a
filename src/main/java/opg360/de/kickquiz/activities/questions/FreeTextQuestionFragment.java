/*
 * Shows one quiz round as a multiple-choice question whose answers sit in a two-row grid, with a
 * 15-second progress bar, and records the player's choice with the hosting ActivityQuestion.
 * onCreateView binds the views and calls fillView, which reads the quiz and roundNumber from the
 * activity, paints the round indicators, waits for the grid's first layout to size its cells and
 * attach the adapter and click listener, then starts a Timer. A tap on an answer and the timeout
 * both cancel the timer, highlight the correct cell, save the result through
 * saveQuizresultsLocally and enable a full-screen tap target. That tap calls startNextQuestion,
 * which either sends the results after the last round or advances roundNumber and swaps in a
 * fragment chosen by question type. The timer task, click handler and save calls share
 * millisUntilFinish, timeMS, answerData and answerCorrectness, and the give-up button sends a
 * cancel request and closes the activity.
 */
package opg360.de.kickquiz.activities.questions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.util.Timer;
import java.util.TimerTask;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.adapter.MyGridView;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.GameAnswerFreeText;
import opg360.de.kickquiz.object.Question;
import opg360.de.kickquiz.object.Quiz;

import org.json.JSONException;

/**
 * The host activity is reached by casting getActivity() to ActivityQuestion throughout, so this
 * fragment must be hosted by that activity.
 */
public class FreeTextQuestionFragment extends Fragment {

    Context context;
    TextView question;
    TextView tv0, tv1, tv2, tv3, tv4, tv5, tv6;
    TextView[] tvIndicators;
    RelativeLayout ri0, ri1, ri2, ri3, ri4, ri5, ri6;
    MyGridView gridView;
    RelativeLayout[] indicators;
    MyTimerTask myTimerTask;
    Timer timer;
    /**
     * Remaining countdown in milliseconds; it starts at 15 s and drops by 10 per timer tick, and
     * elapsed time is always derived as 15000 minus this value.
     */
    long millisUntilFinish = 15*1000;
    RelativeLayout progressIndicator;
    RelativeLayout progressBar;
    int screenWidth = 0;
    int rowHeight; //half of the grid height (minus vertical spacing), used as the height of each answer cell
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it; the
     * timer task uses it to move each tick off the Timer thread before touching views.
     */
    final Handler handler = new Handler();
    Question currQuestion;
    String rightAnswer = "";
    FreeTextAnswerAdapter freeTextAnswerAdapter;

    LinearLayout fullScreen;

    Quiz quiz = null;
    /**
     * Values passed to saveQuizresultsLocally: qqid comes from the current question, answerData
     * holds the tapped grid position as text, answerCorrectness is 1 for right and 0 otherwise,
     * and timeMS is the elapsed answer time or -1 when no answer was given.
     */
    int qqid = 0;
    String answerData = "";
    int answerCorrectness = 0;
    int timeMS = -1;

    Dialog dialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Only the width is kept; it is the full length the progress indicator reaches when the 15
        // seconds run out.
        screenWidth = size.x;

    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.free_text_question_fragment, container, false);
        context = getActivity();

        fullScreen = (LinearLayout) view.findViewById(R.id.fullScreen);
        // A tap anywhere moves on to the next round, but this listener stays disabled until the
        // question is answered or times out, so the round cannot be skipped early.
        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ActivityQuestion)getActivity()).hideBanner();
                startNextQuestion();
            }
        });
        // Enabled again by the item click handler and by stopTimer.
        fullScreen.setEnabled(false);

        question = (TextView) view.findViewById(R.id.question);
        gridView = (MyGridView) view.findViewById(R.id.gridView);

        ri0 = (RelativeLayout) view.findViewById(R.id.roundIndicator0);
        ri1 = (RelativeLayout) view.findViewById(R.id.roundIndicator1);
        ri2 = (RelativeLayout) view.findViewById(R.id.roundIndicator2);
        ri3 = (RelativeLayout) view.findViewById(R.id.roundIndicator3);
        ri4 = (RelativeLayout) view.findViewById(R.id.roundIndicator4);
        ri5 = (RelativeLayout) view.findViewById(R.id.roundIndicator5);
        ri6 = (RelativeLayout) view.findViewById(R.id.roundIndicator6);

        tv0 = (TextView) view.findViewById(R.id.indicatorTv0);
        tv1 = (TextView) view.findViewById(R.id.indicatorTv1);
        tv2 = (TextView) view.findViewById(R.id.indicatorTv2);
        tv3 = (TextView) view.findViewById(R.id.indicatorTv3);
        tv4 = (TextView) view.findViewById(R.id.indicatorTv4);
        tv5 = (TextView) view.findViewById(R.id.indicatorTv5);
        tv6 = (TextView) view.findViewById(R.id.indicatorTv6);

        // Both arrays are indexed by round, 0 to 6, and fillView walks them together.
        indicators = new RelativeLayout[]{ri0, ri1, ri2, ri3, ri4, ri5, ri6};
        tvIndicators = new TextView[]{tv0, tv1, tv2, tv3, tv4, tv5, tv6};

        progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
        progressIndicator = (RelativeLayout) view.findViewById(R.id.progressIndicator);


        ImageView giveUp = (ImageView)view.findViewById(R.id.giveUp);

        giveUp.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Only the positive button gives up; the negative button simply lets the dialog
                // close.
                builder.setMessage("Möchtest du dieses Match wirklich aufgeben?").setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ElrarelAPI.track("view.cancel");
                        cancelQuiz();
                    }
                }).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        fillView();

        return view;

    }

    /**
     * Asks the server to cancel the quiz on a background thread behind a progress dialog, then
     * stops the countdown and finishes the activity without checking the response.
     */
    public void cancelQuiz() {


        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "Aufgeben...", true);
            }

            protected void onPostExecute(String result) {

                dialog.dismiss();

                if (timer != null) {
                    timer.cancel();
                    timeMS = (int)(15000 - millisUntilFinish);
                }
                getActivity().finish();
            }

            protected String doInBackground(Void... args) {

                JSONParser jsonParser = new JSONParser();

                // The path is the cancel URL followed by a slash and the quiz ID, sent as a GET
                // with the stored access token; the response is discarded.
                jsonParser.makeHttpRequestWithBearer(
                        String.format("%s/%d", Common.url_cancel_quiz, ((ActivityQuestion)getActivity()).quiz.quizID)
                        , "GET", null, Common.accessToken);

                return null;
            }
        }.execute();
    }


    /**
     * Reads the current quiz state from the activity, so roundNumber must already point at this
     * fragment's question when it runs.
     */
    public void fillView() {

        quiz = ((ActivityQuestion) getActivity()).quiz;
        int roundNumber = ((ActivityQuestion) getActivity()).roundNumber;

        for (int i = 0; i < indicators.length; i++) {

            // Only rounds already played have a result, so later indicators keep their layout
            // text.
            if (((ActivityQuestion) getActivity()).quizResult.size() >= i + 1)
            {
                tvIndicators[i].setText(String.valueOf(((ActivityQuestion) getActivity()).quizResult.get(i).points));
            }


            RelativeLayout tv = indicators[i];

            // Future rounds are dimmed black; played and current rounds are green with opacity
            // rising by index, e.g. round 0 gets 0, round 3 gets 0.5 and round 6 gets 1.0.
            if (i > roundNumber) {
                tv.setBackgroundColor(getResources().getColor(R.color.black));
                tv.setAlpha(0.32f);
            } else {
                float alpha = (float) i / 6;
                tv.setBackgroundColor(getResources().getColor(R.color.kickquiz_green));
                tv.setAlpha(alpha);
            }
        }

        // correctAnswerIndex indexes gameAnswersFreeText, which is also the adapter's data, so it
        // equals the grid position of the right answer.
        currQuestion = quiz.questions.get(roundNumber);
        rightAnswer = currQuestion.gameAnswersFreeText.get(currQuestion.correctAnswerIndex).teamName;
        qqid = currQuestion.qqid;
        question.setText(currQuestion.question);


        // Cell height depends on the grid's measured height, which is only known after layout, so
        // the adapter is built in this callback rather than directly.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        int height = gridView.getHeight() - gridView.getVerticalSpacing();
                        // E.g. a 610 px grid with 10 px spacing gives 600 / 2 = 300 px per cell,
                        // so two rows fill it.
                        rowHeight = height / 2;

                        freeTextAnswerAdapter = new FreeTextAnswerAdapter(context);
                        gridView.setAdapter(freeTextAnswerAdapter);
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                TextView tv = (TextView) view.findViewById(R.id.textView);
                                // The correct cell is looked up among the grid's current children,
                                // which lines up with the answer index while the grid shows its
                                // first item as child 0.
                                TextView rtv = (TextView) gridView.getChildAt(currQuestion.correctAnswerIndex).findViewById(R.id.textView);
                                // Disabling the grid blocks a second answer, and cancelling the
                                // timer keeps the countdown from also reaching its timeout.
                                gridView.setEnabled(false);
                                if (timer != null) {
                                    timer.cancel();
                                    // E.g. answering with 11200 ms left stores 3800 ms.
                                    timeMS = (int) (15*1000 - millisUntilFinish);
                                }

                                answerData = String.valueOf(position);

                                // A right answer marks only the tapped cell green; a wrong one
                                // marks it red and also reveals the correct cell in green.
                                if (currQuestion.correctAnswerIndex == position) {

                                    tv.setTextColor(getResources().getColor(R.color.kickquiz_green));
                                    RelativeLayout rl = (RelativeLayout) tv.getParent();
                                    rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
                                    answerCorrectness = 1;
                                    ElrarelAPI.track("view.q" + String.valueOf(currQuestion.qqid) + ".correct");

                                } else {

                                    tv.setTextColor(getResources().getColor(R.color.wrong_answer));
                                    RelativeLayout rlTV = (RelativeLayout) tv.getParent();
                                    rlTV.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_red_fat));

                                    rtv.setTextColor(getResources().getColor(R.color.kickquiz_green));
                                    RelativeLayout rtvRL = (RelativeLayout) rtv.getParent();

                                    rtvRL.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
                                    answerCorrectness = 0;
                                    ElrarelAPI.track("view.q" + String.valueOf(currQuestion.qqid) + ".false");
                                }

                                ((ActivityQuestion)getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber,
                                        qqid, answerData, answerCorrectness, timeMS, quiz.quizID);

                                // The banner appears after the answer in round index 5; the
                                // full-screen tap hides it again.
                                if (roundNumber == 5)
                                    ((ActivityQuestion)getActivity()).showBanner();

                                //fullscreen listener aktivieren
                                fullScreen.setEnabled(true);
                            }
                        });

                        // Removed after the first callback so later layout passes do not rebuild
                        // the adapter and reset the cells; the older method name is used below API
                        // 16.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    }
                }
        );

        timer = new Timer();
        myTimerTask = new MyTimerTask();
        // Starts at once and fires every 10 ms, so 1500 ticks cover the 15 seconds.
        timer.schedule(myTimerTask, 0, 10);

    }

    /**
     * Saves the round's values again, then either submits the whole quiz after the last round or
     * advances roundNumber and has the activity show the fragment that matches the next question's
     * type.
     */
    public void startNextQuestion() {



        ((ActivityQuestion)getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber,
                qqid, answerData, answerCorrectness, timeMS, quiz.quizID);

        // Round 6 is the last of the seven indicators, so the results are sent instead of
        // advancing; a JSONException is only printed.
        if (((ActivityQuestion) getActivity()).roundNumber == 6) {


            try {
                ((ActivityQuestion)getActivity()).sendQuizResult();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            ((ActivityQuestion) getActivity()).roundNumber++;
            Quiz quiz = ((ActivityQuestion) getActivity()).quiz;
            Question currQuestion = quiz.questions.get(((ActivityQuestion) getActivity()).roundNumber);
            int nextQuestionType = currQuestion.type;

            Fragment f = null;

            // Types 1 and 5 both use this fragment; a type outside 1 to 7 leaves f null, and it is
            // still passed to SwitchToFragment.
            if (nextQuestionType == 1) {
                f = new FreeTextQuestionFragment();
            } else if (nextQuestionType == 2) {
                f = new WhichMatchQuestion();
            } else if (nextQuestionType == 3) {
                f = new WhichSeasonQuestion();
            } else if (nextQuestionType == 4) {
                f = new WhichTeamQuestion();
            } else if (nextQuestionType == 5) {
                f = new FreeTextQuestionFragment();
            } else if (nextQuestionType == 6) {
                f = new WhichPlayerQuestion();
            } else if (nextQuestionType == 7) {
                f = new ImageQuestionFragment();
            }

            ((ActivityQuestion) getActivity()).SwitchToFragment(f);
        }
    }


    /**
     * Runs on the Timer thread, so each tick is posted to the handler and all state and view
     * changes happen on the handler's thread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {

                    millisUntilFinish -= 10;

                    // On timeout the current values are saved first, then stopTimer overwrites
                    // them with the no-answer values and saves again.
                    if (millisUntilFinish <= 0) {
                        ((ActivityQuestion)getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber,
                                qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
                        stopTimer();
                    }

                    // The bar grows with elapsed time, e.g. width 1080 with 6000 ms left gives
                    // 1080 * 9000 / 15000 = 648 px.
                    progressIndicator.getLayoutParams().width = (int) (screenWidth * ((15000 - millisUntilFinish) / 15000.0));
                    progressIndicator.requestLayout();
                }
            });
        }
    }

    /**
     * Ends the round as unanswered: the grid stops taking taps, the correct answer is shown in
     * green and the result is saved with empty answer data, correctness 0 and time -1.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        gridView.setEnabled(false);
        TextView rtv = (TextView) gridView.getChildAt(currQuestion.correctAnswerIndex).findViewById(R.id.textView);
        rtv.setTextColor(getResources().getColor(R.color.kickquiz_green));
        RelativeLayout rl = (RelativeLayout) rtv.getParent();
        rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
        answerData = "";
        answerCorrectness = 0;
        timeMS = -1;

        ((ActivityQuestion)getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber,
                qqid, answerData, answerCorrectness, timeMS, quiz.quizID);

        //fullscreen listener aktivieren
        fullScreen.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown stops with the screen, so its timeout never runs without an activity.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Supplies one cell per answer of the current question. The cell height comes from
     * rowHeight, so the adapter must only be created after that is computed.
     */
    public class FreeTextAnswerAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater l_Inflater;

        public FreeTextAnswerAdapter(Context c) {

            mContext = c;
            l_Inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return currQuestion.gameAnswersFreeText.size();
        }

        public Object getItem(int position) {
            // getView reads answers straight from currQuestion, so no item object is returned.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                // Height is set only when a cell is inflated, so a recycled cell keeps the
                // rowHeight it was created with.
                convertView = l_Inflater.inflate(R.layout.free_text_answer_adapter, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.textView);

                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GameAnswerFreeText currAnswer = currQuestion.gameAnswersFreeText.get(position);
            holder.textView.setText(currAnswer.teamName);

            // Each bind resets the cell's root background to the plain drawable.
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));

            return convertView;
        }

        class ViewHolder {
            TextView textView;
            RelativeLayout rl;
        }
    }
}
