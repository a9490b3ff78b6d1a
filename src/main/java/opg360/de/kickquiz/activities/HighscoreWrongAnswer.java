package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.HighScoreRace;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is been shown to player if he answers a question wrong in highscore mode
 * we show only a text
 */
public class HighscoreWrongAnswer extends Activity {

    /**
     * calling context
     */
    Context context;

    /**
     * used to show progress
     */
    Dialog dialog;

    /**
     * global used race id which is for example used in intent calls
     */
    int raceID = 0;
    /**
     * high score race object
     */
    HighScoreRace highScoreRace = null;
    /**
     * current score as string
     */
    String currScore = "";

    /**
     * Shows the player's result and a close button
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.highscore_splash_wrong);

        context = this;
        /***
         * GET INTENTS
         */
        raceID = getIntent().getExtras().getInt("RaceID");
        // The score shown on this screen comes from this extra and may be the text "null".
        currScore = getIntent().getExtras().getString("currScore");

        /***
         * INITIALIZE UI
         */

        /***
         * finish
         */
        TextView close = (TextView)findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Called after the close listener is set, so the screen can be closed while loading.
        getCurrentStatus();
    }

    /**
     * A progress dialog still showing (e.g. the screen turned while loading) closes with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog.dismiss();
    }

    /***
     * load the current race status and show the player's result
     */
    public void getCurrentStatus() {

        class MyAsyncTask extends AsyncTask<Void, Void, String> {

            /***
             * before the task start
             */
            @Override
            protected void onPreExecute() {

                dialog = ProgressDialog.show(context, null, "Lädt...", true);
                // Reset so only the race returned by this load is kept.
                highScoreRace = null;

            }

            /***
             * after the task ends
             *
             * @param result
             */
            @Override
            protected void onPostExecute(String result) {

                /***
                 * show current score
                 */
                TextView yourScore = (TextView)findViewById(R.id.yourScore);
                // The text "null" means no correct answers yet and is shown as 0.
                if(currScore.equals("null")){
                    yourScore.setText("Dein Ergebnis: 0 richtige Antworten.");
                }else{
                    yourScore.setText(String.format("Dein Ergebnis: %s richtige Antworten.",currScore));
                }

                // Dismissed after the result text is set.
                dialog.dismiss();

            }

            /***
             * back end
             *
             * @param arg0
             * @return
             */
            @Override
            protected String doInBackground(Void... arg0) {

                JSONParser jParser = new JSONParser();

                /***
                 * DO REQUEST
                 */
                JSONObject json = jParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_get_high_race_status, raceID), "GET", null, Common.accessToken);

                /***
                 * CHECK RESPONSE
                 */
                if (json != null) {
                    try {
                        // On a parse failure the exception is only logged and highScoreRace stays
                        // null.
                        highScoreRace = new HighScoreRace(json.getJSONObject("HiRace"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

        }

        MyAsyncTask task = new MyAsyncTask();
        task.execute();
    }
}
