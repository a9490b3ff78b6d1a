/*
 * Shows one quiz round in which the player picks an answer from a two-row grid, with a list of
 * hints and a 15-second countdown bar. It reads the quiz, the round number and earlier results
 * from the hosting ActivityQuestion and writes this round's answer back through its
 * saveQuizresultsLocally. A tap on a grid cell or the end of the countdown fixes the answer,
 * colours the cells and enables the full-screen tap. That tap saves again and moves on, either
 * sending the results after the last round or swapping in the fragment for the next question type.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.adapter.MyGridView;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.Question;
import opg360.de.kickquiz.object.Quiz;

import org.json.JSONException;

/**
 * Click, timeout and advance share the fields qqid, answerData, answerCorrectness and timeMS, so
 * whichever path ends the round leaves its values there for startNextQuestion to save.
 */
public class WhichSeasonQuestion extends Fragment {

    Context context;

    MyGridView gridView;
    ListView listHints;

    RelativeLayout progressBar;
    RelativeLayout progressIndicator;

    /**
     * Width of the display in pixels, read in onCreate; the countdown bar scales against it.
     */
    int screenWidth = 0;
    /**
     * Height of each grid cell, set once the grid has been laid out and read by the answer
     * adapter.
     */
    int rowHeight;

    TextView question;

    RelativeLayout ri0;
    RelativeLayout ri1;
    RelativeLayout ri2;
    RelativeLayout ri3;
    RelativeLayout ri4;
    RelativeLayout ri5;
    RelativeLayout ri6;

    TextView tv0;
    TextView tv1;
    TextView tv2;
    TextView tv3;
    TextView tv4;
    TextView tv5;
    TextView tv6;

    /**
     * Seven round markers and their score labels, in round order, so index i stands for round i.
     */
    RelativeLayout[] indicators;
    TextView[] tvIndicators;

    WhichSeasonAnswerAdapter whichSeasonAnswerAdapter;

    LinearLayout fullScreen;
    Dialog dialog;

    Question currQuestion;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Measures the screen before any view exists so the progress bar can be sized against the
        // full width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.which_player_season_question, container, false);

        context = getActivity();

        fullScreen = (LinearLayout) view.findViewById(R.id.fullScreen);

        // The full-screen tap moves to the next round; it stays disabled until an answer is picked
        // or time runs out, so the player cannot skip a question.
        fullScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((ActivityQuestion) getActivity()).hideBanner();

                startNextQuestion();
            }
        });

        fullScreen.setEnabled(false);

        question = (TextView) view.findViewById(R.id.question);

        listHints = (ListView) view.findViewById(R.id.listHints);

        progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
        progressIndicator = (RelativeLayout) view.findViewById(R.id.progressIndicator);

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

        indicators = new RelativeLayout[]{ri0, ri1, ri2, ri3, ri4, ri5, ri6};
        tvIndicators = new TextView[]{tv0, tv1, tv2, tv3, tv4, tv5, tv6};

        ImageView giveUp = (ImageView) view.findViewById(R.id.giveUp);

        // Giving up asks for confirmation first; only "Ja" tracks the event and cancels the quiz.
        giveUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Möchtest du dieses Match wirklich aufgeben?")
                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                //Elrarel
                                ElrarelAPI.track("view.cancel");

                                cancelQuiz();
                            }
                        })
                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {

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
     * Tells the server the quiz is abandoned, then closes the activity. The GET request runs off
     * the UI thread with the quiz ID in the path and the bearer token; its response is ignored,
     * and a progress dialog covers the wait.
     */
    public void cancelQuiz() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

                dialog = ProgressDialog.show(context, null,
                        "Aufgeben...", true);
            }

            @Override
            protected void onPostExecute(String result) {

                dialog.dismiss();

                // Stops the countdown before finishing so no timeout fires against a closing
                // activity; the elapsed time is worked out as in the answer handler.
                if (timer != null) {
                    timer.cancel();
                    timeMS = (int) (15000 - millisUntilFinish);
                }

                getActivity().finish();
            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();

                jsonParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_cancel_quiz, ((ActivityQuestion) getActivity()).quiz.quizID), "GET", null, Common.accessToken);

                return null;

            }

        }.execute();
    }

    /**
     * Fills the screen for the current round and starts the countdown. It must run after the view
     * fields are bound in onCreateView, because it writes to the markers, question text, hint list
     * and grid.
     */
    public void fillView() {

        quiz = ((ActivityQuestion) getActivity()).quiz;
        int roundNumber = ((ActivityQuestion) getActivity()).roundNumber;

        for (int i = 0; i < indicators.length; i++) {

            // A marker shows points only if a result already exists for that round; quizResult of
            // size 3 fills labels 0 to 2 and leaves the rest as laid out.
            if (((ActivityQuestion) getActivity()).quizResult.size() >= i + 1) {
                tvIndicators[i].setText(String.valueOf(((ActivityQuestion) getActivity()).quizResult.get(i).points));
            }

            RelativeLayout tv = indicators[i];

            // Rounds still to come are grey-black at alpha 0.32. The current round and earlier
            // ones are green with alpha i/6, so round 0 gets 0, round 3 gets 0.5 and round 6 gets
            // 1.0.
            if (i > roundNumber) {
                tv.setBackgroundColor(getResources().getColor(R.color.black));
                tv.setAlpha(0.32f);
            } else {
                float alpha = (float) i / 6;
                tv.setBackgroundColor(getResources().getColor(R.color.kickquiz_green));
                tv.setAlpha(alpha);
            }
        }

        currQuestion = quiz.questions.get(roundNumber);
        rightAnswer = currQuestion.gameAnswersWhichPlayer_Season.get(currQuestion.correctAnswerIndex);

        qqid = currQuestion.qqid;

        question.setText(currQuestion.question);

        listHints.setAdapter(new ListAdapterHints(context, currQuestion.gameAnswersWhichPlayerHints));

        // The grid's height is known only after layout, so the adapter is built inside a global
        // layout listener rather than here.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {


                        // Two rows share the height left after one vertical gap: a 610 px grid
                        // with 10 px spacing gives rows of 300 px.
                        int gridViewHeight = gridView.getHeight() - gridView.getVerticalSpacing();

                        rowHeight = gridViewHeight / 2;

                        whichSeasonAnswerAdapter = new WhichSeasonAnswerAdapter(context);

                        gridView.setAdapter(whichSeasonAnswerAdapter);

                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                TextView tv = (TextView) view.findViewById(R.id.textView);

                                // Finds the correct cell by child index, which matches the adapter
                                // position only while every answer cell is on screen.
                                TextView rtv = (TextView) gridView.getChildAt(currQuestion.correctAnswerIndex).findViewById(R.id.textView);

                                // Disabling the grid takes only one answer per round.
                                gridView.setEnabled(false);

                                if (timer != null) {
                                    timer.cancel();
                                    // Time taken is the part of 15000 ms already used: with 9500
                                    // ms left, timeMS becomes 5500.
                                    timeMS = (int) (15000 - millisUntilFinish);
                                }

                                // The stored answer is the tapped cell's position as text, e.g.
                                // "2".
                                answerData = String.valueOf(position);

                                // A right pick gets a thick green border. A wrong pick gets a red
                                // border and the right cell turns green too, so the player sees
                                // the answer.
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

                                ((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);

                                // roundNumber is the value read when fillView ran, so the banner
                                // appears after answering round 5.
                                if (roundNumber == 5) {
                                    ((ActivityQuestion) getActivity()).showBanner();
                                }

                                fullScreen.setEnabled(true);

                            }
                        });

                        // The listener removes itself after its first run so the adapter is not
                        // rebuilt on every layout pass; before API 16 the method had the older
                        // name removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            gridView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            gridView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    }
                }
        );

        // Ticks every 10 ms from the start; each tick takes 10 ms off the 15000 ms budget, so
        // about 1500 ticks make up a round.
        timer = new Timer();

        myTimerTask = new MyTimerTask();

        timer.schedule(myTimerTask, 0, 10);
    }

    /**
     * The quiz for this round, taken from the activity in fillView and needed for its ID whenever
     * a result is saved.
     */
    Quiz quiz = null;

    /**
     * Saves the round's values and leaves this round. After round 6 the whole result goes to the
     * activity to send; otherwise the round number goes up and the next question's type picks the
     * fragment.
     */
    public void startNextQuestion() {

        ((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);

        if (((ActivityQuestion) getActivity()).roundNumber == 6) {
            try {
                ((ActivityQuestion) getActivity()).sendQuizResult();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            ((ActivityQuestion) getActivity()).roundNumber++;

            Quiz quiz = ((ActivityQuestion) getActivity()).quiz;

            Question currQuestion = quiz.questions.get(((ActivityQuestion) getActivity()).roundNumber);

            int nextQuestionType = currQuestion.type;
            Fragment f = null;

            // Types 1 and 5 both use the free-text fragment; any type outside 1 to 7 leaves f null
            // when it is passed on.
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
     * Handles the end of the countdown. It stops the timer and locks the grid, marks the correct
     * answer in green, and records an empty answer with correctness 0 and time -1. Then it saves
     * and lets the player tap on.
     */
    public void stopTimer() {

        if (timer != null)
            timer.cancel();

        gridView.setEnabled(false);

        // Uses the same child-index lookup as the answer handler, so it shares the need for all
        // cells to be visible.
        TextView rtv = (TextView) gridView.getChildAt(currQuestion.correctAnswerIndex).findViewById(R.id.textView);

        rtv.setTextColor(getResources().getColor(R.color.kickquiz_green));

        RelativeLayout rl = (RelativeLayout) rtv.getParent();

        rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));

        answerData = "";
        answerCorrectness = 0;
        timeMS = -1;

        ((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
        fullScreen.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown stops with the screen, so its timeout never runs without an activity.
        if (timer != null)
            timer.cancel();
    }


    /**
     * Milliseconds left in the round, counted down in steps of 10 by MyTimerTask.
     */
    long millisUntilFinish = 15000;
    /**
     * Created with the fragment, so it posts to the thread the fragment was built on and the tick
     * work touches views there.
     */
    final Handler handler = new Handler();
    MyTimerTask myTimerTask;
    Timer timer;

    String rightAnswer = "";

    /**
     * Runs on the Timer's background thread and only forwards each tick to the handler, since
     * views may be changed only on the UI thread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            handler.post(new Runnable() {
                public void run() {

                    millisUntilFinish -= 10;

                    // At zero or below the round times out; the current values are saved and
                    // stopTimer then records the timeout result.
                    if (millisUntilFinish <= 0) {

                        ((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
                        stopTimer();
                    }

                    // The bar's width is the share of time used times the screen width: 1080 px
                    // with 6000 ms left gives 1080 × 9000/15000 = 648 px.
                    progressIndicator.getLayoutParams().width = (int) (screenWidth * ((15000 - millisUntilFinish) / 15000.0));
                    progressIndicator.requestLayout();

                }
            });
        }

    }

    int qqid = 0;

    String answerData = "";
    int answerCorrectness = 0;
    /**
     * -1 marks a round with no answer; an answer overwrites it with the elapsed milliseconds.
     */
    int timeMS = -1;

    /**
     * Supplies the answer cells from the current question's answer list, one cell per answer, each
     * sized to rowHeight.
     */
    public class WhichSeasonAnswerAdapter extends BaseAdapter {

        private Context mContext;

        private LayoutInflater l_Inflater;

        public WhichSeasonAnswerAdapter(Context c) {
            mContext = c;

            l_Inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return currQuestion.gameAnswersWhichPlayer_Season.size();
        }

        /**
         * Returns null; callers use the position and read the question's answer list themselves.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new cell is inflated only when there is none to reuse; its holder keeps the text
            // view so rebinding skips the lookup.
            if (convertView == null) {

                convertView = l_Inflater.inflate(R.layout.free_text_answer_adapter, null);

                holder = new ViewHolder();

                holder.textView = (TextView) convertView.findViewById(R.id.textView);

                // Sets each cell to the computed row height so two rows fill the grid.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String currAnswer = currQuestion.gameAnswersWhichPlayer_Season.get(position);

            holder.textView.setText(currAnswer);

            // The plain background is set on every bind, so a reused cell starts without a
            // coloured border.
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));

            return convertView;
        }

        class ViewHolder {

            TextView textView;
            RelativeLayout rl;

        }
    }

    /**
     * Backs the hint list; the list given to the constructor replaces the empty default, and count
     * and rows come from it.
     */
    public class ListAdapterHints extends BaseAdapter {

        private LayoutInflater l_Inflater;

        public ArrayList<String> hints = new ArrayList<String>();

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

        /**
         * Reuses a row view when one is offered and only changes its text, so no view is inflated
         * twice for the same row slot.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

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

}
