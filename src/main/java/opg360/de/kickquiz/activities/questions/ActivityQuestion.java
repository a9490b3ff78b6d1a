package opg360.de.kickquiz.activities.questions;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.ResultActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.Quiz;
import opg360.de.kickquiz.object.QuizResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one duel: starts it (against "opponentUser", a random opponent with "random", or a fan of
 * the "club" TeamID) or resumes it by "quizID", then shows its seven questions one fragment at a
 * time. The fragments keep the round's result here; after the last round it is sent and the
 * result screen opens.
 */
public class ActivityQuestion extends Activity {

    Context context;

    Dialog dialog;

    public int roundNumber = 0;
    public boolean random = false;

    public Quiz quiz = null;

    String opponentUser = "";
    int quizID = 0;
    int club = 0;

    /**
     * One entry per round, at the round's index; a round saved again replaces its entry.
     */
    public ArrayList<QuizResult> quizResult = new ArrayList<>();

    View banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_activity);
        context = this;

        banner = findViewById(R.id.banner);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            opponentUser = extras.getString("opponentUser", "");
            random = extras.getBoolean("random", false);
            quizID = extras.getInt("quizID", 0);
            club = extras.getInt("club", 0);
        }

        getQuiz();
    }

    /**
     * Resumes the quiz by its id, or starts a new one: a fan duel by club, a random opponent, or
     * the named player.
     */
    public void getQuiz() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();
                JSONObject jObj;

                if (quizID > 0) {
                    jObj = jsonParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_resume_quiz, quizID), "GET", null, Common.accessToken);
                } else if (club > 0) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("TeamID", String.valueOf(club)));
                    jObj = jsonParser.makeHttpRequestWithBearer(Common.url_start_quiz_club_id, "POST", nameValuePairs, Common.accessToken);
                } else if (random) {
                    jObj = jsonParser.makeHttpRequestWithBearer(Common.url_start_quiz_random, "POST", null, Common.accessToken);
                } else {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("OpponentUsername", opponentUser));
                    jObj = jsonParser.makeHttpRequestWithBearer(Common.url_start_quiz_username, "POST", nameValuePairs, Common.accessToken);
                }

                if (jObj != null) {
                    try {
                        quiz = new Quiz(jObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                dialog.dismiss();

                if (quiz == null) {
                    Toast.makeText(context, "Das Spiel konnte nicht gestartet werden.", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // The first question; the fragments pick the following ones by the same types.
                Fragment f = null;
                int questionType = quiz.questions.get(roundNumber).type;

                if (questionType == 1)
                    f = new FreeTextQuestionFragment();
                else if (questionType == 2)
                    f = new WhichMatchQuestion();
                else if (questionType == 3)
                    f = new WhichSeasonQuestion();
                else if (questionType == 4)
                    f = new WhichTeamQuestion();
                else if (questionType == 5)
                    f = new FreeTextQuestionFragment();
                else if (questionType == 6)
                    f = new WhichPlayerQuestion();
                else if (questionType == 7)
                    f = new ImageQuestionFragment();

                SwitchToFragment(f);
            }
        }.execute();
    }

    /**
     * Replaces whatever is in content_frame. Nothing is added to the back stack.
     */
    public void SwitchToFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }

    /**
     * Keeps a round's result, with the points its indicator shows: 10 for a right answer plus one
     * per whole second left of the 15, none for a wrong or missing one.
     */
    public void saveQuizresultsLocally(int roundNumber, int qqid, String answerData, int answerCorrectness, int timeMS, int quizID) {

        int points = 0;
        if (answerCorrectness == 1)
            points = 10 + (15000 - timeMS) / 1000;

        QuizResult result = new QuizResult(qqid, answerData, answerCorrectness, timeMS, roundNumber, quizID, points);
        if (roundNumber < quizResult.size())
            quizResult.set(roundNumber, result);
        else
            quizResult.add(result);
    }

    /**
     * Sends every round's result as JSON, then opens the result screen. If sending fails the
     * screen stays, and the next tap sends again.
     */
    public void sendQuizResult() throws JSONException {

        final JSONObject json = new JSONObject();
        json.put("QuizID", quiz.quizID);
        JSONArray results = new JSONArray();
        for (QuizResult currResult : quizResult) {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("RoundNumber", currResult.roundNumber);
            jsonResult.put("QQID", currResult.qqid);
            jsonResult.put("AnswerData", currResult.answerData);
            jsonResult.put("AnswerCorrectness", currResult.answerCorrectness);
            jsonResult.put("Time_ms", currResult.timeMS);
            results.put(jsonResult);
        }
        json.put("Results", results);

        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "Sendet...", true);
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                return jsonParser.makeJSONRequest(Common.url_set_quiz_results, "POST", json, Common.accessToken);
            }

            @Override
            protected void onPostExecute(JSONObject reply) {

                dialog.dismiss();

                if (reply == null) {
                    Toast.makeText(context, "Die Ergebnisse konnten nicht gesendet werden.", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(context, ResultActivity.class);
                intent.putExtra("quizID", quiz.quizID);
                startActivity(intent);
                finish();
            }
        }.execute();
    }

    public void showBanner() {
        banner.setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        banner.setVisibility(View.GONE);
    }

    /**
     * Back presses are ignored; a quiz is left by giving up.
     */
    @Override
    public void onBackPressed() {

    }
}
