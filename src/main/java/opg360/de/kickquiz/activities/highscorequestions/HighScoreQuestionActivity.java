/*
 * Runs one question of a high-score race: it reads RaceID from the intent, fetches the next
 * question, tells the server it was received, then shows a fragment chosen by the question type.
 * The GET for the question runs first, and the receipt POST starts only in its onPostExecute. The
 * fragment switch happens in that second task's onPostExecute. Fragments read the public question
 * and raceID fields and call answerNotChecked when their answer can't be checked. Back presses are
 * ignored, and pausing before finished is set saves the results and closes the screen.
 */
package opg360.de.kickquiz.activities.highscorequestions;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;
import opg360.de.kickquiz.object.Question;
import opg360.de.kickquiz.object.QuizResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScoreQuestionActivity extends Activity {

    Context context;

    Dialog dialog;

    public int roundNumber = 0;
    /**
     * While false, onPause stores the results and finishes the activity.
     */
    public boolean finished = false;
    public boolean random = false;

    /**
     * Written by the fetch task; fragments read it after it is set, and null means nothing was
     * loaded.
     */
    public Question question = null;

    public int raceID = 0;

    boolean right = false;

    ArrayList<QuizResult> quizResult = new ArrayList<>();
    ArrayList<ArrayList<QuizResult>> quizResultsArr = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_question);
        context = this;

        // The race id is part of every request in this screen and is passed on to the answer
        // screens.
        raceID = getIntent().getExtras().getInt("RaceID");

        getNextQuestion();
    }

    public void getNextQuestion() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // Clearing it first means a failed fetch leaves null and not a stale earlier
                // question.
                question = null;
            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();
                // The race id is appended to the path, e.g. raceID 42 gives "<url>/42".
                JSONObject jObj = jsonParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_get_next_question_high_race, raceID), "GET", null, Common.accessToken);

                if (jObj != null) {
                    try {
                        // If the request or parsing fails, question stays null and
                        // setQuestionReceived closes the screen.
                        question = new Question(jObj.getJSONObject("Question"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                // Runs on the main thread after the fetch, so the receipt step always sees the
                // final value of question.
                setQuestionReceived();

            }
        }.execute();
    }


    /**
     * The server is told the question arrived before it is shown. The fragment is switched
     * whatever that POST returns; without a question the screen closes.
     */
    public void setQuestionReceived(){

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {}

            @Override
            protected String doInBackground(Void... params) {

                // no question was loaded, nothing to confirm
                if (question == null)
                    return null;

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("QuestionId", String.valueOf(question.questionID)));
                nameValuePairs.add(new BasicNameValuePair("HiRaceId", String.valueOf(raceID)));
                JSONParser jsonParser = new JSONParser();
                // The POST's reply is not read; the fragment switch below does not depend on it.
                jsonParser.makeHttpRequestWithBearer(Common.url_set_question_received_high_race, "POST", nameValuePairs, Common.accessToken);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                if( question != null )
                {
                    Fragment f = null;
                    // The type number picks the screen; types 1 and 5 both use the free-text
                    // fragment.
                    int nextQuestionType = question.type;

                    if( nextQuestionType == 1 )
                        f = new FreeTextHighScoreFragment();
                    else if( nextQuestionType == 2 )
                        f = new WhichMatchHighScoreFragment();
                    else if( nextQuestionType == 3 )
                        f = new WhichSeasonHighScoreFragment();
                    else if( nextQuestionType == 4 )
                        f = new WhichTeamHighScoreFragment();
                    else if( nextQuestionType == 5 )
                        f = new FreeTextHighScoreFragment();
                    else if( nextQuestionType == 6 )
                        f = new WhichPlayerHighScoreFragment();
                    else if( nextQuestionType == 7 )
                        f = new ImageQuestionHighScoreFragment();
                    else if( nextQuestionType == 8 )
                        f = new WhichMatch2HighScoreFragment();

                    SwitchToFragment(f);
                }
                else
                    finish();
            }
        }.execute();
    }


    public void SwitchToFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();

        // Begin the transaction
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Replace the contents of the container with the new fragment
        ft.replace(R.id.content_frame, fragment);
        // The replacement takes effect after commit is processed and swaps out any earlier
        // question fragment in content_frame.
        ft.commit();
    }


    /**
     * Called by a question screen whose answer could not be checked (no reply, or one without the
     * result): says so and closes the question; the race screen then offers to go on.
     */
    public void answerNotChecked() {
        Toast.makeText(this, "Die Antwort konnte nicht geprüft werden.", Toast.LENGTH_LONG).show();
        // Closing returns to the screen that started this race question.
        finish();
    }


    /**
     * The empty body swallows Back, so a question can't be left that way.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    protected void onPause() {
        super.onPause();

        // when the activity is paused before the quiz is finished, store the quiz results to file
        System.out.println("AAAAAAAAAAA    SCHUMMELLARM    AAAAAAAAAAAA");
        if( !finished )
        {
            // set quiz results
            quizResultsArr.add(quizResult);
            // All result lists are serialised with Gson into one JSON array of arrays and saved
            // under the key "kickquiz_results".
            String str = new Gson().toJson(quizResultsArr);
            try {
                Helper.UpdateData("kickquiz_results", str, context);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any pause before the quiz is finished ends the question screen.
            finish();
        }
    }
}
