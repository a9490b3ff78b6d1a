/*
 * Shows how many of the user's quizzes are open, waiting and finished, and opens the matching list
 * screen when a count is above zero. getOpenGames fetches the three counts in the background into
 * the count fields, then fillView writes them into the value labels and sets the click listeners.
 * The onRestart flag is set by onRestart and read by the next load's onPreExecute, which skips the
 * progress dialog and clears the flag. The value labels stay hidden until the first load finishes.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGamesActivity extends Activity{

    Context context;
    Dialog dialog;
    TextView myGamesHeader, myGamesHeader2, openGamesText, openGamesText1, runningGamesText, runningGamesText1, closedGamesText, closedGamesText1;
    TextView openGamesVal, runningGamesVal, closedGamesVal;
    ImageView search, back;
    RelativeLayout openGames, runningGames, closedGames;
    /**
     * Set only in onRestart and cleared by the next onPreExecute, so only that reload runs without
     * a dialog.
     */
    boolean onRestart = false;

    /**
     * These keep their old values when a request fails, so a failed first load shows 0 and a
     * failed reload shows the previous counts.
     */
    int openQuizzesNum = 0, runningGamesNum = 0, finishedQuizzesNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_games_activity);

        context = this;

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        search = (ImageView) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, SearchActivity.class));
            }
        });

        myGamesHeader = (TextView) findViewById(R.id.myGamesHeader);
        myGamesHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        myGamesHeader2 = (TextView) findViewById(R.id.myGamesHeader2);
        myGamesHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        openGames = (RelativeLayout) findViewById(R.id.openGames);
        openGamesText = (TextView) findViewById(R.id.openGamesText);
        openGamesText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        openGamesText1 = (TextView) findViewById(R.id.openGamesText1);
        openGamesText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        runningGames = (RelativeLayout) findViewById(R.id.runningGames);
        runningGamesText = (TextView) findViewById(R.id.runningGamesText);
        runningGamesText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        runningGamesText1 = (TextView) findViewById(R.id.runningGamesText1);
        runningGamesText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        closedGames = (RelativeLayout) findViewById(R.id.closedGames);
        closedGamesText = (TextView) findViewById(R.id.closedGamesText);
        closedGamesText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        closedGamesText1 = (TextView) findViewById(R.id.closedGamesText1);
        closedGamesText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        openGamesVal = (TextView) findViewById(R.id.openGamesValue);
        // Hidden until fillView has the loaded counts, so no placeholder value shows while the
        // request runs.
        openGamesVal.setVisibility(View.INVISIBLE);
        runningGamesVal = (TextView) findViewById(R.id.runningGamesValue);
        runningGamesVal.setVisibility(View.INVISIBLE);
        closedGamesVal = (TextView) findViewById(R.id.closedGamesValue);
        closedGamesVal.setVisibility(View.INVISIBLE);

        getOpenGames();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        onRestart = true;
        getOpenGames();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running when the screen goes must not leave its progress dialog behind.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void fillView()
    {
        openGamesVal.setText(String.valueOf(openQuizzesNum));
        openGamesVal.setVisibility(View.VISIBLE);
        openGamesVal.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        runningGamesVal.setText(String.valueOf(runningGamesNum));
        runningGamesVal.setVisibility(View.VISIBLE);
        runningGamesVal.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        closedGamesVal.setText(String.valueOf(finishedQuizzesNum));
        closedGamesVal.setVisibility(View.VISIBLE);
        closedGamesVal.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        // A count of zero sets no listener, so after a first load with no open quizzes tapping
        // that section does nothing.
        if (openQuizzesNum > 0) {
            openGames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, OpenQuizzesActivity.class));
                }
            });
        }
        if (runningGamesNum > 0){
            runningGames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, WaitingQuizzesActivity.class));
                }
            });
        }
        if (finishedQuizzesNum > 0){
            closedGames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, FinishedQuizzesActivity.class));
                }
            });
        }
    }

    public void getOpenGames()
    {
        AsyncTask task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // No progress dialog when reloading after a restart
                if (!onRestart) {
                    dialog = ProgressDialog.show(context, null, "Lädt...", true);
                }else
                    onRestart = false;
            }

            @Override
            protected void onPostExecute(String result) {
                // Once the activity is finishing, the dialog and views are left alone.
                if (isFinishing()) return;
                // After a restart no new dialog was shown, so this call reaches the dialog kept
                // from the earlier load again.
                dialog.dismiss();

                fillView();
            }

            @Override
            protected String doInBackground(Void... arg0) {

                JSONParser jsonParser = new JSONParser();
                // One request returns all three counts.
                JSONObject jsonCountGames = jsonParser.makeHttpRequestWithBearer(Common.url_get_quiz_counts, "GET", null, Common.accessToken);

                if (jsonCountGames != null) {
                    try {
                        // The counts are written on the background thread and read by fillView
                        // only after onPostExecute. A missing key throws at that key, so counts
                        // read before it take the new value while the later ones keep the old one.
                        openQuizzesNum = jsonCountGames.getInt("OpenQuizzesCount");
                        runningGamesNum = jsonCountGames.getInt("WaitingQuizzesCount");
                        finishedQuizzesNum = jsonCountGames.getInt("FinishedQuizzesCount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
        task.execute(new Void[0]);
    }
}
