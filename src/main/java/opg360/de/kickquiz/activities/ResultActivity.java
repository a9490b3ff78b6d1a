/*
 * Shows the final results of one two-player quiz, reached with a "quizID" intent extra. onCreate
 * binds the views and calls getMyName, which loads the signed-in player's name into `me`. When
 * that finishes, two more background loads start: getQuizResults, which sets `quizResults` and
 * then calls fillViews, and getQuestionsForQuizID, which sets `quiz`. fillViews puts the current
 * user's side in the player1 views and starts a timer that moves one RoundResult per tick from
 * `roundResultsComplete` into `roundResults`, the list ResultAdapter draws, and the adapter fills
 * the totals once both lists are the same size. Row taps either reveal all rounds at once or open
 * the round's detail screen, depending on the shared `counter`.
 */
package opg360.de.kickquiz.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;
import opg360.de.kickquiz.object.Goal;
import opg360.de.kickquiz.object.Question;
import opg360.de.kickquiz.object.Quiz;
import opg360.de.kickquiz.object.QuizResults;
import opg360.de.kickquiz.object.RoundResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends AppCompatActivity {

    /**
     * Stays -1 until onCreate reads the "quizID" extra; both request URLs end with this id.
     */
    int quizID = -1;
    /**
     * Written on a background thread by getQuestionsForQuizID and null until that succeeds;
     * getClickedQuizRound checks for null before reading it.
     */
    public Quiz quiz;
    Context context;

    /**
     * Set by getQuizResults' background step; still null in onPostExecute means the request or the
     * JSON parsing failed.
     */
    QuizResults quizResults = null;
    /**
     * Username of the signed-in player, set by getMyName. Every side decision compares it with
     * userNameOriginator; if the lookup failed it stays null, `equals(null)` is false, and the
     * screen takes the other-player branch.
     */
    String me;
    TextView tvEnd, tvResults;
    TextView message, revanche;

    ResultAdapter adapter;
    /**
     * Index of the next round to reveal from roundResultsComplete. The timer raises it by one per
     * tick, and the reveal-all click sets it to the last index, which also decides which click
     * listener rows get.
     */
    int counter = 0;
    /**
     * Becomes true after the reveal-all click and stops the drop-in animation on later rows.
     */
    boolean onClickCompleted = false;
    ImageLoader imageLoader;
    /**
     * The list the adapter shows; it starts empty and grows by one round per timer tick.
     */
    ArrayList<RoundResult> roundResults = new ArrayList<>();
    /**
     * Every round from the server, taken from quizResults in fillViews.
     */
    ArrayList<RoundResult> roundResultsComplete = new ArrayList<>();
    Dialog dialog;
    ImageView imageP1, imageP2;
    TextView player1, player2, resultP1, resultP2, labelP1, labelP2;
    ListView listView;

    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.result_activity);
        context = this;
        ElrarelAPI.track("view.finish");

        imageLoader = ImageLoader.getInstance();

        tvEnd = (TextView) findViewById(R.id.tvEnd);
        tvEnd.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        tvResults = (TextView) findViewById(R.id.tvResults);
        tvResults.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        // The launching intent must carry extras; Bundle.getInt returns 0 if the "quizID" key is
        // absent.
        quizID = this.getIntent().getExtras().getInt("quizID");
        player1 = (TextView) findViewById(R.id.player1);
        imageP1 = (ImageView) findViewById(R.id.imageP1);
        player2 = (TextView) findViewById(R.id.player2);
        imageP2 = (ImageView) findViewById(R.id.imageP2);
        resultP1 = (TextView) findViewById(R.id.resultP1);
        resultP2 = (TextView) findViewById(R.id.resultP2);
        labelP1 = (TextView) findViewById(R.id.labelP1);
        labelP2 = (TextView) findViewById(R.id.labelP2);
        listView = (ListView)findViewById(R.id.listView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("DIE ERGEBNISSE");
            setSupportActionBar(toolbar);
        }

        // The up arrow is handled in onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only this load starts here. The results and questions loads are started from its
        // onPostExecute, so `me` is settled before fillViews compares names with it.
        getMyName();
    }


    /**
     * Fetches the results for quizID in the background and then, on the UI thread, fills the
     * screen or shows an error toast.
     */
    public void getQuizResults() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // The indeterminate dialog is stored in the field so onPostExecute can dismiss it
                // after the request returns.
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is dismissed before the views are built, so `fillViews` runs with no
                // modal spinner on top. Without results the screen stays empty and says so.
                dialog.dismiss();
                if (quizResults == null) {
                    Toast.makeText(context, "Die Ergebnisse konnten nicht geladen werden.", Toast.LENGTH_LONG).show();
                    return;
                }
                fillViews();
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();

                // The id is appended as a path segment, e.g. quizID 42 gives the base results URL
                // followed by "/42".
                String reqUrl = String.format("%s/%d", Common.url_get_quiz_results, quizID);
                JSONObject jsonQuizResults = jsonParser.makeHttpRequestWithBearer(reqUrl, "GET", null, Common.accessToken);

                if(jsonQuizResults != null) {
                    try {
                        // A JSONException leaves quizResults null, and onPostExecute then shows
                        // the error toast and does not call fillViews.
                        quizResults = new QuizResults(jsonQuizResults);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The result travels through the quizResults field, not the return value.
                return null;
            }

        }.execute();
    }


    /**
     * Needs a non-null quizResults. Decides which side is "me", wires the message and rematch
     * buttons to the opponent, attaches the adapter and starts the reveal timer.
     */
    public void fillViews() {

        // Assigns the parsed list itself, so the adapter and timer read the object held by
        // quizResults.
        roundResultsComplete = quizResults.roundResults;

        final Intent intent = new Intent(context, MessengerActivity.class);
        final Intent intentQuiz = new Intent(context, ActivityQuestion.class);
        // The rematch launches ActivityQuestion with "random" set to false and the opponent's name
        // as "opponentUser".
        intentQuiz.putExtra("random", false);

        message = (TextView) findViewById(R.id.message);
        revanche = (TextView) findViewById(R.id.revanche);

        if(quizResults.userNameOriginator.equals(me)) {
            player1.setText(quizResults.userNameOriginator);
            // An avatar is loaded only when the value is non-null, non-empty and not the literal
            // text "null"; otherwise the ImageView keeps its layout default.
            if(quizResults.imageOriginator != null && !quizResults.imageOriginator.isEmpty() && !quizResults.imageOriginator.equals("null"))
                imageLoader.displayImage(quizResults.imageOriginator, imageP1);

            // With no second player name there is no one to message or challenge, so both buttons
            // get no listener and are only greyed out.
            if(quizResults.userNamePlayer2 != null && !quizResults.userNamePlayer2.isEmpty()) {
                player2.setText(quizResults.userNamePlayer2);
                if(quizResults.imagePlayer2 != null && !quizResults.imagePlayer2.isEmpty() && !quizResults.imagePlayer2.equals("null"))
                    imageLoader.displayImage(quizResults.imagePlayer2, imageP2);

                intent.putExtra("username", quizResults.userNamePlayer2);
                intentQuiz.putExtra("opponentUser", quizResults.userNamePlayer2);
                message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ElrarelAPI.track("view.send_msg");
                        startActivity(intent);
                    }
                });
                revanche.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ElrarelAPI.track("view.rematch");
                        startActivity(intentQuiz);
                        // Closing this screen after starting the rematch means Back from the new
                        // quiz does not come back to these results.
                        finish();
                    }
                });
            }
            else {
                revanche.setTextColor(getResources().getColor(R.color.darkGrey));
                message.setTextColor(getResources().getColor(R.color.darkGrey));
            }
        }
        else {

            player1.setText(quizResults.userNamePlayer2);
            if(quizResults.imagePlayer2 != null && !quizResults.imagePlayer2.isEmpty() && !quizResults.imagePlayer2.equals("null"))
                imageLoader.displayImage(quizResults.imagePlayer2, imageP1);

            // The same rule as above: without an originator name both buttons stay inactive and
            // grey.
            if(quizResults.userNameOriginator != null && !quizResults.userNameOriginator.isEmpty()) {
                player2.setText(quizResults.userNameOriginator);
                if(quizResults.imageOriginator != null && !quizResults.imageOriginator.isEmpty() && !quizResults.imageOriginator.equals("null"))
                    imageLoader.displayImage(quizResults.imageOriginator, imageP2);

                intent.putExtra("username", quizResults.userNameOriginator);
                intentQuiz.putExtra("opponentUser", quizResults.userNameOriginator);
                message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ElrarelAPI.track("view.send_msg");
                        startActivity(intent);
                    }
                });
                revanche.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ElrarelAPI.track("view.rematch");
                        startActivity(intentQuiz);
                        finish();
                    }
                });
            }
            else {
                revanche.setTextColor(getResources().getColor(R.color.darkGrey));
                message.setTextColor(getResources().getColor(R.color.darkGrey));
            }
        }

        // The adapter starts with the empty roundResults, so the list is blank until the first
        // tick.
        adapter = new ResultAdapter(context);
        listView.setAdapter(adapter);

        // reveal one round result per tick
        timer = new CountDownTimer(40000, 1200) {

            public void onTick(long millisUntilFinished) {
                // Equivalent to counter < size. With 5 rounds, ticks add indexes 0 to 4 and leave
                // counter at 5, and the next tick cancels the timer.
                if ((roundResultsComplete.size()-1) >= counter) {
                    roundResults.add(roundResultsComplete.get(counter));
                    // Each change makes the list call getView again, which animates the newest row
                    // and checks whether all rounds are shown.
                    adapter.notifyDataSetChanged();
                    counter++;
                }
                else
                    timer.cancel();
            }

            public void onFinish() {
                System.out.println("finished");
            }
        }.start();
    }


    /**
     * Writes the total scores and colours the two total boxes: grey for a draw, green for the
     * winner and red for the loser. It is called from getView once every round is visible.
     */
    public void fillQuizResultPoints() {

        // My total is always shown. The opponent's total and the win/loss colours appear only when
        // statusPlayer2 equals 3, while draw colours are set regardless of that status.
        if (quizResults.userNameOriginator.equals(me)) {
            resultP1.setText(String.valueOf(quizResults.totalPointsOriginator));
            if(quizResults.statusPlayer2 == 3)
                resultP2.setText(String.valueOf(quizResults.totalPointsPlayer2));
            if (quizResults.isDraw) {
                resultP1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_grey_fat));
                resultP2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_grey_fat));
            } else {
                // Winning is decided by comparing winnerUserName with `me`, so green lands on the
                // left box when the names match.
                if (quizResults.winnerUserName.equals(me)) {
                    if(quizResults.statusPlayer2 == 3) {
                        resultP1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
                        resultP2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
                    }
                }
                else {
                    if(quizResults.statusPlayer2 == 3) {
                        resultP1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
                        resultP2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
                    }
                }
            }
        }
        else {
                // In this branch the opponent is the originator, so quizStatusOriginator equal to
                // 3 gates the opponent's total and the colours.
                if(quizResults.quizStatusOriginator == 3)
                    resultP2.setText(String.valueOf(quizResults.totalPointsOriginator));
                resultP1.setText(String.valueOf(quizResults.totalPointsPlayer2));
                if (quizResults.isDraw) {
                    resultP1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_grey_fat));
                    resultP2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_grey_fat));
                } else {
                    if (quizResults.winnerUserName.equals(me)) {
                        if(quizResults.quizStatusOriginator == 3) {
                            resultP1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
                            resultP2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
                        }
                    }
                    else {
                        if(quizResults.quizStatusOriginator == 3) {
                            resultP1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
                            resultP2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
                        }
                    }
                }
        }
    }


    /**
     * `roundNum` is a list position and is used as an index into `quiz.questions`; until `quiz`
     * has loaded a tap does nothing. The next screen receives the round as 1-based, e.g. position
     * 0 becomes "roundNumber" 1.
     */
    public void getClickedQuizRound(int roundNum) {
        if (quiz == null)
            return;
        // The list position is used directly as the question index, so rounds and quiz.questions
        // are read in the same order.
        Question currQuestion = quiz.questions.get(roundNum);
        Intent intent = new Intent(context, RoundResultActivity.class);
        intent.putExtra("roundNumber", roundNum + 1);
        intent.putExtra("question", currQuestion.question);
        intent.putExtra("hints", getHintsForQuestion(currQuestion));
        intent.putExtra("answers", getAnswersForQuestion(currQuestion));
        startActivity(intent);
    }


    /**
     * Loads the full quiz with its questions into `quiz`. Nothing is shown before or after, so a
     * failed load shows no error, and row taps that open round details simply do nothing.
     */
    public void getQuestionsForQuizID() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {}

            @Override
            protected void onPostExecute(String result) {}

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                // The questions come from the resume endpoint, with the same "/id" suffix as the
                // results URL.
                String reqUrl = String.format("%s/%d", Common.url_resume_quiz, quizID);
                JSONObject jsonQuiz = jsonParser.makeHttpRequestWithBearer(reqUrl, "GET", null, Common.accessToken);

                // new Quiz object
                if(jsonQuiz != null) {
                    try {
                        quiz = new Quiz(jsonQuiz);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

        }.execute();
    }


    /**
     * Builds newline-separated hint text by question type: goals for type 2, the player-hint
     * strings for types 3, 4 and 6, and an empty string for every other type or an empty list.
     */
    public String getHintsForQuestion(Question question) {

        String hints = "";
        switch(question.type) {
            case 2:
                for(int i = 0; i < question.goals.size(); i++) {

                    Goal currGoal = question.goals.get(i);
                    if(hints.isEmpty()) {
                        // Each goal becomes "score " followed by the home and away score names
                        // joined with no separator. Two goals give two such lines separated by
                        // "\n".
                        hints = String.format("%s %s%s", currGoal.score, currGoal.scoreNameHome, currGoal.scoreNameAway);
                    }
                    else {
                        hints = String.format("%s\n%s %s%s", hints, currGoal.score, currGoal.scoreNameHome, currGoal.scoreNameAway);
                    }
                }
                break;

            case 3:
            case 4:
            case 6:
                for(int i = 0; i < question.gameAnswersWhichPlayerHints.size(); i++) {

                    String currHint = question.gameAnswersWhichPlayerHints.get(i);
                    if(hints.isEmpty()) {
                        // The first hint starts the text; each later one is appended after a
                        // newline, so the text has no trailing newline.
                        hints = String.format("%s", currHint);
                    }
                    else {
                        hints = String.format("%s\n%s", hints, currHint);
                    }
                }
                break;
            default:
                break;
        }

        return hints;
    }


    /**
     * Builds the newline-separated list of answer options for a question, choosing the source list
     * by type, and marks the option at correctAnswerIndex. If that index is outside the list,
     * nothing is marked.
     */
    public String getAnswersForQuestion(Question question) {

        String answers = "";
        switch(question.type) {
            case 1:
            case 5:
                for(int i = 0; i < question.gameAnswersFreeText.size(); i++) {

                    // Types 1 and 5 list the free-text options by team name.
                    String currAnswer = question.gameAnswersFreeText.get(i).teamName;
                    if(answers.isEmpty()) {
                        answers = String.format("%s", currAnswer);
                        if(question.correctAnswerIndex == i)
                            answers = String.format("%s %s", answers, " (korrekt)");
                    }
                    else {
                        answers = String.format("%s\n%s", answers, currAnswer);
                        if(question.correctAnswerIndex == i)
                            answers = String.format("%s %s", answers, " (korrekt)");
                    }
                }
                break;

            case 2:
                for(int i = 0; i < question.gameAnswers.size(); i++) {

                    // Type 2 shows each option as "home - away"; type 4 below uses the same list
                    // but only the home team name.
                    String currAnswer = String.format("%s - %s", question.gameAnswers.get(i).homeTeamName, question.gameAnswers.get(i).awayTeamName);
                    if(answers.isEmpty()) {
                        answers = String.format("%s", currAnswer);
                        if(question.correctAnswerIndex == i)
                            answers = String.format("%s %s", answers, " (korrekt)");
                    }
                    else {
                        answers = String.format("%s\n%s", answers, currAnswer);
                        if(question.correctAnswerIndex == i)
                            answers = String.format("%s %s", answers, " (korrekt)");
                    }
                }
                break;

            case 3:
            case 6:
                for (int i = 0; i < question.gameAnswersWhichPlayer_Season.size(); i++) {

                    // Types 3 and 6 take their option strings from the season list.
                    String currAnswer = question.gameAnswersWhichPlayer_Season.get(i);
                    if (answers.isEmpty()) {
                        answers = String.format("%s", currAnswer);
                        if (question.correctAnswerIndex == i)
                            answers = String.format("%s %s", answers, " (korrekt)");
                    } else {
                        answers = String.format("%s\n%s", answers, currAnswer);
                        if (question.correctAnswerIndex == i)
                            answers = String.format("%s %s", answers, " (korrekt)");
                    }
                }
                break;


            case 4:
                for (int i = 0; i < question.gameAnswers.size(); i++) {

                    String currAnswer = question.gameAnswers.get(i).homeTeamName;
                    if (answers.isEmpty()) {
                        answers = String.format("%s", currAnswer);
                        if (question.correctAnswerIndex == i)
                            answers = String.format("%s %s", answers, " (korrekt)");
                    } else {
                        answers = String.format("%s\n%s", answers, currAnswer);
                        if (question.correctAnswerIndex == i)
                            answers = String.format("%s %s", answers, " (korrekt)");
                    }
                }
                break;

            default:
                break;
        }

        return answers;
    }


    /**
     * Fetches the player details. Whatever the outcome, onPostExecute starts the results and
     * questions loads, so the screen always moves on, possibly with `me` still null.
     */
    public void getMyName() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {}

            @Override
            protected void onPostExecute(String result) {
                getQuizResults();
                getQuestionsForQuizID();
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonResponse = jsonParser.makeHttpRequestWithBearer(Common.url_get_player_details, "GET", null, Common.accessToken);
                try {
                    if (jsonResponse != null) {
                        // The name is taken only when "IsError" is false. A missing key makes
                        // getBoolean throw, and the catch leaves `me` unchanged.
                        if(!jsonResponse.getBoolean("IsError")) {
                            me = jsonResponse.getString("Username");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

        }.execute();
    }


    /**
     * Draws the revealed rounds from the outer roundResults, so its size changes as the timer and
     * the reveal-all click modify that field.
     */
    public class ResultAdapter extends BaseAdapter {
        private LayoutInflater l_Inflater;
        private Context mContext;

        public ResultAdapter(Context c) {
            mContext = c;
            l_Inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return roundResults.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the four row views on the row's tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView resultPlayer1;
            TextView resultPlayer2;
            TextView time1;
            TextView time2;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Inflation happens only for a new row; a recycled convertView reuses its holder
                // from the tag.
                convertView = l_Inflater.inflate(R.layout.result_adapter, null);
                holder = new ViewHolder();
                holder.resultPlayer1 = (TextView) convertView.findViewById(R.id.resultPlayer1);
                holder.resultPlayer2 = (TextView) convertView.findViewById(R.id.resultPlayer2);
                holder.time1 = (TextView) convertView.findViewById(R.id.time1);
                holder.time2 = (TextView) convertView.findViewById(R.id.time2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RoundResult currRoundResult = roundResults.get(position);

            // Times are shown in seconds with one decimal and cut off, not rounded, e.g. 12345 ms
            // gives "12.3" and 999 ms gives "0.9". The decimal sign follows the default locale.
            DecimalFormat df = new DecimalFormat("0.0");
            df.setRoundingMode(RoundingMode.DOWN);

            // The left column is always the current user's, matching the side choice in fillViews.
            if(quizResults.userNameOriginator.equals(me)) {
                // The displayed round score is the points plus the time bonus. A time of -1 ms is
                // shown as "-s".
                holder.resultPlayer1.setText(String.valueOf(currRoundResult.pointsOriginator + currRoundResult.timeBonusOriginator));
                if(currRoundResult.time_msOriginator == -1)
                    holder.time1.setText("-s");
                else
                    holder.time1.setText(df.format(currRoundResult.time_msOriginator / 1000.0) + "s");

                // Only a correctness value of 1 counts as right; any other value gives a red
                // border.
                if (currRoundResult.answerCorrectnessOriginator == 1) {
                    holder.resultPlayer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
                } else {
                    holder.resultPlayer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
                }

                // The opponent's column is filled only when statusPlayer2 equals 3, the same gate
                // fillQuizResultPoints uses.
                if(quizResults.statusPlayer2 == 3) {
                    holder.resultPlayer2.setText(String.valueOf(currRoundResult.pointsPlayer2 + currRoundResult.timeBonusPlayer2));
                    if(currRoundResult.time_msPlayer2 == -1)
                        holder.time2.setText("-s");
                    else
                        holder.time2.setText(df.format(currRoundResult.time_msPlayer2 / 1000.0) + "s");

                    if (currRoundResult.answerCorrectnessPlayer2 == 1) {
                        holder.resultPlayer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
                    } else {
                        holder.resultPlayer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
                    }
                }
            }
            else {
                holder.resultPlayer1.setText(String.valueOf(currRoundResult.pointsPlayer2 + currRoundResult.timeBonusPlayer2));
                if(currRoundResult.time_msPlayer2 == -1)
                    holder.time1.setText("-s");
                else
                    holder.time1.setText(df.format(currRoundResult.time_msPlayer2 / 1000.0) + "s");

                if (currRoundResult.answerCorrectnessPlayer2 == 1) {
                    holder.resultPlayer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
                } else {
                    holder.resultPlayer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
                }

                if(quizResults.quizStatusOriginator == 3) {
                    holder.resultPlayer2.setText(String.valueOf(currRoundResult.pointsOriginator + currRoundResult.timeBonusOriginator));
                    if(currRoundResult.time_msOriginator == -1)
                        holder.time2.setText("-s");
                    else
                        holder.time2.setText(df.format(currRoundResult.time_msOriginator / 1000.0) + "s");

                    if (currRoundResult.answerCorrectnessOriginator == 1) {
                        holder.resultPlayer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
                    } else {
                        holder.resultPlayer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
                    }
                }
            }

            convertView.setBackgroundColor(getResources().getColor(R.color.white_transparent));

            // Only the last row, the one just added, drops in, and only until the reveal-all click
            // has happened.
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.top_down_anim);
            anim.setDuration(500);
            if (! onClickCompleted) {
                if (position == (roundResults.size() - 1) ) {
                    convertView.startAnimation(anim);
                }
            }

            // Runs on every getView call once both lists are the same size, so the totals are
            // rewritten each time rows are redrawn after that.
            if (roundResultsComplete.size() == roundResults.size()) {
                fillQuizResultPoints();
            }

            // After a tick, counter equals roundResults.size(), so during and after the timed
            // reveal every row gets the reveal-all listener. Only that listener sets counter to
            // size-1, after which rows open round details: with 5 rounds, counter 5 versus 4 keeps
            // reveal-all, and after the tap counter 4 matches.
            if (! (counter == roundResults.size() - 1)) {
                // a click while results are still appearing shows all of them at once
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timer.cancel();
                        // roundResults now refers to the same list object as roundResultsComplete,
                        // so the adapter shows every round at once.
                        roundResults = roundResultsComplete;
                        counter = roundResultsComplete.size() - 1;
                        onClickCompleted = true;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // `position` is final so this listener keeps the row's own index.
                        getClickedQuizRound(position);
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Sizes a ListView to the full height of its rows so it can sit inside another scrolling
     * layout. It returns false and changes nothing when the list has no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // Measuring with 0, 0 uses an unspecified spec, so each row reports its natural
                // height, not a height limited by the list's width.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * Centres the action bar title by stretching its TextView to the screen width. The title's
     * layout params must be LinearLayout params or the cast fails.
     */
    private void centerActionBarTitle() {
        int titleId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, the title view uses the platform id, looked up by name;
            // getIdentifier returns 0 if no such id exists.
            titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        } else {
            // id from the app's generated R class
            titleId = R.id.action_bar_title;
        }

        // Final check for non-zero invalid id
        if (titleId > 0) {
            TextView titleTextView = (TextView) findViewById(titleId);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // Fill parent
            LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            txvPars.gravity = Gravity.CENTER_HORIZONTAL;
            // Setting the width to the full screen width lets the centred gravity place the text
            // in the middle of the screen, not just within the title's own width.
            txvPars.width = metrics.widthPixels;
            titleTextView.setLayoutParams(txvPars);

            // Center text
            titleTextView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen; other items go to the default
        // handling.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

}
