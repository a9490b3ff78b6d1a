/*
 * Runs one quiz round in which the player picks a team from a grid of answer cells, shown under a
 * question and a list of hints, against a 15-second countdown bar. Round data comes from the
 * hosting ActivityQuestion (quiz, roundNumber, quizResult), and outcomes go back through its
 * saveQuizresultsLocally. A Timer ticks every 10 ms and posts to a main-thread Handler, which
 * lowers millisUntilFinish and widens the progress bar. Tapping a cell or reaching zero stops the
 * timer, marks the cells and enables the full-screen overlay. Tapping the overlay then either
 * sends the results after the last round or swaps in the fragment for the next question type.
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

import com.nostra13.universalimageloader.core.ImageLoader;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.adapter.MyGridView;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.GameAnswer;
import opg360.de.kickquiz.object.Question;
import opg360.de.kickquiz.object.Quiz;

import org.json.JSONException;

/**
 * Must be hosted by ActivityQuestion: every callback casts getActivity() to it to read round state
 * and to report results.
 */
public class WhichTeamQuestion extends Fragment {

    Context context;
    ImageLoader imageLoader;

    Dialog dialog;

    TextView question;
    ListView listHints;
    RelativeLayout progressBar;
    RelativeLayout progressIndicator;
    MyGridView gridView;
    RelativeLayout ri0, ri1, ri2, ri3, ri4, ri5, ri6;
    TextView tv0, tv1, tv2, tv3, tv4, tv5, tv6;
    /**
     * Index i of both arrays belongs to round i, so the seven slots cover rounds 0 to 6.
     */
    RelativeLayout[] indicators;
    TextView[] tvIndicators;
    LinearLayout fullScreen;

    Question currQuestion;

    int rowHeight;
    /**
     * Pixel width the progress bar reaches when all 15000 ms have elapsed.
     */
    int screenWidth = 0;

    Timer timer;
    MyTimerTask myTimerTask;

    //remaining answer time in millis
    long millisUntilFinish = 15000;
    /**
     * Created with the fragment and bound to that thread's looper, so timer ticks run their view
     * and field updates there rather than on the Timer thread.
     */
    final Handler handler = new Handler();

    /**
     * Home team name of the correct answer, filled in by fillView.
     */
    String rightAnswer = "";
    Quiz quiz = null;

    /**
     * Round record passed to saveQuizresultsLocally: answerData holds the picked grid position as
     * text ("" if none), answerCorrectness is 1 or 0, and timeMS is the elapsed answer time, or -1
     * after a timeout.
     */
    int qqid = 0;
    String answerData = "";
    int answerCorrectness = 0;
    int timeMS = -1;

    WhichTeamAnswerAdapter whichTeamAnswerAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen width is read once here, before any view exists, so the timer can scale the bar
        // without measuring it.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.which_team_question, container, false);
        context = getActivity();


        fullScreen = (LinearLayout) view.findViewById(R.id.fullScreen);
        // The overlay advances the quiz; it stays disabled until an answer or a timeout has fixed
        // this round's result.
        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // Grouping the views into arrays lets fillView colour each round slot in one loop.
        indicators = new RelativeLayout[]{ri0, ri1, ri2, ri3, ri4, ri5, ri6};
        tvIndicators = new TextView[]{tv0, tv1, tv2, tv3, tv4, tv5, tv6};

        ImageView giveUp = (ImageView) view.findViewById(R.id.giveUp);
        giveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the positive button gives up; the negative button just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Möchtest du dieses Match wirklich aufgeben?")
                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ElrarelAPI.track("view.cancel");
                                cancelQuiz();

                            }
                        })
                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                // Create the AlertDialog object and show it
                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        imageLoader = ImageLoader.getInstance();

        // fillView needs the views and imageLoader assigned above, so it is called last.
        fillView();

        return view;
    }

    /**
     * Shows a progress dialog, requests Common.url_cancel_quiz plus "/" plus the quiz ID off the
     * main thread (quiz ID 42 gives ".../42"), then stops the countdown and finishes the activity.
     * The response is not read; doInBackground returns null.
     */
    public void cancelQuiz() {

        new AsyncTask<Void, Void, String>() {

            /**
             * Before starting background thread Show Progress Dialog
             */
            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "Aufgeben...", true);


            }

            @Override
            protected void onPostExecute(String result) {

                dialog.dismiss();

                if (timer != null) {
                    timer.cancel();
                    // Elapsed time is what was used of the 15 s, e.g. 9000 ms left gives 6000.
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
     * Loads the current round from the activity, paints the round indicators, fills the question
     * and hints, postpones grid setup until the grid has a measured height, and starts the
     * countdown.
     */
    public void fillView() {
        this.quiz = ((ActivityQuestion) getActivity()).quiz;

        final int roundNumber = ((ActivityQuestion) getActivity()).roundNumber;

        for (int i = 0; i < indicators.length; i++) {
            // Only rounds that already have a result show points; with three results, slots 0 to 2
            // get text and the rest keep their layout text.
            if (((ActivityQuestion) getActivity()).quizResult.size() >= i + 1) {
                tvIndicators[i].setText(String.valueOf(((ActivityQuestion) getActivity()).quizResult.get(i).points));
            }

            RelativeLayout tv = indicators[i];

            // Future rounds are black at alpha 0.32; current and past rounds are green with alpha
            // i/6, so slot 0 is fully transparent, slot 3 is 0.5 and slot 6 is 1.0.
            if (i > roundNumber) {
                tv.setBackgroundColor(getResources().getColor(R.color.black));
                tv.setAlpha(0.32f);
            } else {
                float alpha = i / (float) 6;
                tv.setBackgroundColor(getResources().getColor(R.color.kickquiz_green));
                tv.setAlpha(alpha);
            }
        }


        // roundNumber indexes the question list directly and must lie inside it.
        currQuestion = quiz.questions.get(roundNumber);

        // correctAnswerIndex points into gameAnswers, and the same number is the grid position of
        // the correct cell.
        this.rightAnswer = currQuestion.gameAnswers.get(currQuestion.correctAnswerIndex).homeTeamName;
        this.qqid = currQuestion.qqid;

        question.setText(currQuestion.question);
        listHints.setAdapter(new ListAdapterHints(context, currQuestion.gameAnswersWhichPlayerHints));


        // the answer cells need the measured grid height, so the adapter is set after the first layout pass
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Height left after the vertical spacing is split into two rows, e.g. a 810 px
                // grid with 10 px spacing gives 400 px rows.
                int tmpHeight = gridView.getHeight() - gridView.getVerticalSpacing();

                rowHeight = tmpHeight / 2;

                whichTeamAnswerAdapter = new WhichTeamAnswerAdapter(context);
                gridView.setAdapter(whichTeamAnswerAdapter);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        final TextView tv = (TextView) view.findViewById(R.id.textView);
                        // Looks up the correct cell by child index, which equals the adapter
                        // position only while the grid shows its items from position 0.
                        TextView rtv = (TextView) gridView.getChildAt(currQuestion.correctAnswerIndex).findViewById(R.id.textView);

                        // Disabling the grid blocks a second pick after the first.
                        gridView.setEnabled(false);


                        if (timer != null) {
                            timer.cancel();
                            // Records how long the answer took, e.g. 11200 ms left gives timeMS
                            // 3800.
                            timeMS = (int) (15000 - millisUntilFinish);
                        }

                        // The chosen position is stored as text, e.g. the third cell gives "2".
                        answerData = String.valueOf(position);

                        // A right pick gets a thick green border; a wrong pick gets red, and the
                        // correct cell is marked green as well so the player sees the answer.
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

                        // Round index 5 shows a banner; the overlay click hides it again before
                        // moving on.
                        if (roundNumber == 5) {
                            ((ActivityQuestion) getActivity()).showBanner();
                        }


                        // Only now can the overlay move the quiz to the next step.
                        fullScreen.setEnabled(true);

                    }
                });

                // Removing the listener makes the adapter and click setup run once, on the first
                // layout; otherwise every later layout pass would rebuild them. The method name
                // changed in API 16, hence the two branches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });


        // Starts at once with a 10 ms period, so 1500 ticks take the countdown from 15000 to 0.
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        timer.schedule(myTimerTask, 0, 10);

    }

    /**
     * Saves the round result, then, at the last round, sends all results; otherwise it advances
     * roundNumber and picks the fragment class by the next question's type, where types 1 and 5
     * both use the free-text fragment.
     */
    public void startNextQuestion() {

        ((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, this.quiz.quizID);

        // Round 6 is the seventh and last indicator slot, so the quiz ends here.
        if (((ActivityQuestion) getActivity()).roundNumber == 6) {
            try {
                ((ActivityQuestion) getActivity()).sendQuizResult();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ((ActivityQuestion) getActivity()).roundNumber++;

            Quiz quiz = ((ActivityQuestion) getActivity()).quiz;

            // The local quiz and currQuestion shadow the fields and refer to the next round, not
            // this one.
            Question currQuestion = quiz.questions.get(((ActivityQuestion) getActivity()).roundNumber);
            int nextQuestionType = currQuestion.type;


            Fragment f = null;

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
     * Timeout path: stops the countdown, locks the grid, reveals the correct cell in green, and
     * records a round with no answer (empty answerData, correctness 0, timeMS -1) before enabling
     * the overlay.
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

        ((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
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
     * Runs on the Timer's thread and only posts work to the handler, so millisUntilFinish and the
     * views are changed on the handler's thread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            handler.post(new Runnable() {
                public void run() {

                    // Counts ticks rather than reading a clock, so if the handler's thread is
                    // busy, the countdown runs slower than real time.
                    millisUntilFinish -= 10;

                    // At zero, the current state is saved before stopTimer records the timeout
                    // result.
                    if (millisUntilFinish <= 0) {
                        ((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
                        stopTimer();
                    }

                    ViewGroup.LayoutParams lp = progressIndicator.getLayoutParams();
                    double elapsedMillis = 15000 - millisUntilFinish;
                    // Bar width grows with elapsed time, e.g. a 1080 px screen and 7500 ms elapsed
                    // give 540 px.
                    lp.width = (int) (screenWidth * (elapsedMillis / 15000));
                    progressIndicator.requestLayout();

                }
            });
        }

    }


    /**
     * Lists the hint strings, one row each, and reuses rows through a ViewHolder kept in the
     * view's tag.
     */
    public class ListAdapterHints extends BaseAdapter {
        private LayoutInflater l_Inflater;
        public ArrayList<String> hints = new ArrayList<String>();

        public ListAdapterHints(Context context, ArrayList<String> hints) {
            l_Inflater = LayoutInflater.from(context);
            this.hints = hints;
        }

        @Override
        public int getCount() {
            return this.hints.size();
        }

        @Override
        public Object getItem(int position) {
            return this.hints.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {

                // Inflated without a parent, so the list supplies the row's layout params.
                convertView = l_Inflater.inflate(R.layout.hint_adapter, null);

                holder = new ViewHolder();

                holder.hint = (TextView) convertView.findViewById(R.id.hint);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String currHint = this.hints.get(position);
            holder.hint.setText(currHint);

            return convertView;
        }

        class ViewHolder {
            TextView hint;
        }


    }


    /**
     * Gives one cell per entry of the current question's gameAnswers; getItem returns null, so the
     * click handler works from the position alone.
     */
    public class WhichTeamAnswerAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater l_Inflater;

        public WhichTeamAnswerAdapter(Context c) {
            mContext = c;
            l_Inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return currQuestion.gameAnswers.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a half-height answer cell with team name and logo for each item
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;


            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.which_team_answer_adapter, null);

                holder = new ViewHolder();

                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                holder.image = (ImageView) convertView.findViewById(R.id.image);

                // Row height is applied only when a cell is first inflated; rowHeight is
                // already set because the adapter is created after the grid is measured.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, rowHeight));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // Each cell shows the answer's home team name and loads its logo through the shared
            // ImageLoader.
            GameAnswer currAnswer = currQuestion.gameAnswers.get(position);
            holder.textView.setText(currAnswer.homeTeamName);
            imageLoader.displayImage(currAnswer.homeTeamLogo, holder.image);

            // The plain background is applied on every bind, so a reused cell starts without a
            // previous border.
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));

            return convertView;
        }

        class ViewHolder {
            TextView textView;
            RelativeLayout rl;
            ImageView image;

        }


    }

}
