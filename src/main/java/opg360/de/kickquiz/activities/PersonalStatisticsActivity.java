/*
 * Fetches the signed-in user's quiz statistics from the stats endpoint and shows them as point
 * totals and two proportional bars. onCreate binds the views and starts getPersonalStatistics. Its
 * background step parses the JSON reply into a PersonalStats object held in a field, and back on
 * the UI thread fillLayout runs only if that field was set. fillLayout writes the point texts at
 * once. It then registers one-shot layout listeners that size the won-games bar and the
 * correct-answers bar from their measured widths, because a view's width is known only after
 * layout.
 */
package opg360.de.kickquiz.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalStatisticsActivity extends AppCompatActivity
{
    TextView searchHeader, searchHeader2;
    TextView gamesWon, gamesFinished, questionsRight, questionsAnswered, totalPoints, gamePoints;
    EditText search;
    RelativeLayout progessBar, pointsLine, pointsLine1, progessBarRightAnswers;

    Dialog dialog;

    /**
     * Written by the background task and read on the UI thread by onPostExecute, fillLayout and
     * both layout listeners. It is left unchanged when the request or the parsing fails.
     */
    PersonalStats personalStats;

    ImageLoader imageLoader;
    Context context;
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_statistics_activity);
        context = this;

        imageLoader = ImageLoader.getInstance();
        searchHeader = (TextView) findViewById(R.id.personally);
        searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        searchHeader2 = (TextView) findViewById(R.id.statistic);
        searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        progessBar = (RelativeLayout)findViewById(R.id.progessBar);

        progessBarRightAnswers = (RelativeLayout)findViewById(R.id.progessBarRightAnswers);
        pointsLine = (RelativeLayout)findViewById(R.id.pointsLine);
        pointsLine1 = (RelativeLayout)findViewById(R.id.pointsLine1);

        gamesWon = (TextView)findViewById(R.id.gamesWon);
        gamesFinished = (TextView)findViewById(R.id.gamesFinished);

        questionsRight = (TextView)findViewById(R.id.questionsRight);
        questionsAnswered = (TextView)findViewById(R.id.questionsAnswered);

        totalPoints = (TextView)findViewById(R.id.totalPoints);
        gamePoints = (TextView)findViewById(R.id.gamePoints);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle("MEINE STATISTIKEN");
                setSupportActionBar(toolbar);
            }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Started last, after every view field is bound, because fillLayout later uses those
        // fields from the task's callback.
        getPersonalStatistics();
    }


    public void getPersonalStatistics() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String result) {
                // The task's result is always null, so success is judged by whether doInBackground
                // built personalStats. On failure nothing on the screen is filled in.
                if (personalStats != null) {
                    fillLayout();
                }
            }

            @Override
            protected String doInBackground(Void... args) {
                // Get Stats
                JSONParser jsonParser = new JSONParser();
                // Authenticated with the user's bearer token from Common. A null reply skips
                // parsing entirely.
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_personal, "GET", null, Common.accessToken);
                if (jsonStats != null)
                {
                    try
                    {
                        // All six keys are read with getInt or getString, which throw if a key is
                        // missing. A partial reply therefore yields no PersonalStats at all,
                        // rather than one holding default numbers.
                        personalStats = new PersonalStats(jsonStats.getInt("CorrectQuestionsCount"),
                                jsonStats.getInt("QuizzesWonCount"),
                                jsonStats.getString("Username"),
                                jsonStats.getInt("TotalPoints"),
                                jsonStats.getInt("TotalQuestionsCount"),
                                jsonStats.getInt("QuizzesFinishedCount"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Must run on the UI thread with personalStats non-null; onPostExecute provides both.
     */
    public void fillLayout() {
        totalPoints.setText(String.valueOf(personalStats.totalPoints));
        // Average points per finished quiz, guarded against zero finished quizzes. For example,
        // 150 points over 4 quizzes gives 37.5, and 0 quizzes gives 0.
        double pointsAGame = personalStats.quizzesFinishedCount > 0
                ? Double.valueOf(personalStats.totalPoints) / Double.valueOf(personalStats.quizzesFinishedCount)
                : 0;
        // Formatted with two decimals in the default locale, so 37.5 shows as 37.50, or as 37,50
        // under a German locale.
        gamePoints.setText(String.format( "%.2f", pointsAGame ));

        // The bar's width is unknown until layout has run, so sizing waits for the next global
        // layout pass.
        progessBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Now that the layout is ready, size the bar
                int width = progessBar.getWidth();

                // Share of finished quizzes that were won, scaled to the bar's measured width. For
                // example, 3 won of 4 finished on a 400 px bar gives 0.75 * 400 = 300.
                double widthGoal = (Double.valueOf(personalStats.quizzesWonCount) / Double.valueOf(personalStats.quizzesFinishedCount)) * Double.valueOf(width);

                // The width is truncated to int and the height fills the parent. These new params
                // replace those from the XML, so the margins set below are the only ones the bar
                // keeps.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) widthGoal, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.bottomMargin = 10;
                params.leftMargin = 10;
                params.rightMargin = 10;
                progessBar.setLayoutParams(params);
                progessBar.setVisibility(View.VISIBLE);
                pointsLine1.setVisibility(View.VISIBLE);
                gamesFinished.setText(String.valueOf(personalStats.quizzesFinishedCount));
                gamesFinished.setVisibility(View.VISIBLE);
                gamesWon.setText(String.valueOf(personalStats.quizzesWonCount));

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // A left margin equal to the bar width places the won count at the bar's right
                // end, 300 px from the left in the example above.
                params1.setMargins((int)widthGoal, 0, 0, 0);
                gamesWon.setLayoutParams(params1);
                gamesWon.setVisibility(View.VISIBLE);

                // Remove the listener
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener after the first pass matters because setLayoutParams
                    // triggers another layout. A rerun would measure the already shrunk bar and
                    // shrink it again, for example from 300 to 225 px. API 16 and later use
                    // removeOnGlobalLayoutListener; older devices use
                    // removeGlobalOnLayoutListener.
                    progessBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    progessBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });


        // second bar
        progessBarRightAnswers.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Now that the layout is ready, size the bar
                int width = progessBarRightAnswers.getWidth();

                // Same scheme as the first bar, using correct answers over total questions. For
                // example, 30 right of 40 on a 400 px bar gives 300 px.
                double widthGoal = (Double.valueOf(personalStats.correctQuestionsCount) / Double.valueOf(personalStats.totalQuestionsCount)) * Double.valueOf(width);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) widthGoal, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.bottomMargin = 10;
                params.leftMargin = 10;
                params.rightMargin = 10;
                progessBarRightAnswers.setLayoutParams(params);
                progessBarRightAnswers.setVisibility(View.VISIBLE);
                pointsLine.setVisibility(View.VISIBLE);
                questionsAnswered.setText(String.valueOf(personalStats.totalQuestionsCount));
                questionsAnswered.setVisibility(View.VISIBLE);
                questionsRight.setText(String.valueOf(personalStats.correctQuestionsCount));

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The correct-answers count is shifted right by the same width so it sits at the
                // end of its bar.
                params1.setMargins((int)widthGoal, 0, 0, 0);
                questionsRight.setLayoutParams(params1);
                questionsRight.setVisibility(View.VISIBLE);

                // Remove the listener
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    progessBarRightAnswers.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    progessBarRightAnswers.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Only the toolbar's up arrow is handled, and it closes the activity; other items go to the
     * default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holder for one stats reply, filled from the JSON keys CorrectQuestionsCount,
     * QuizzesWonCount, Username, TotalPoints, TotalQuestionsCount and QuizzesFinishedCount. As a
     * non-static inner class, each instance keeps a reference to its activity.
     */
    public class PersonalStats
    {
        public int correctQuestionsCount;
        public int quizzesWonCount;
        public String userName;
        public int totalPoints;
        public int totalQuestionsCount;
        public int quizzesFinishedCount;

        public PersonalStats(int correctQuestionsCount, int quizzesWonCount, String userName, int totalPoints, int totalQuestionsCount, int quizzesFinishedCount) {
            this.correctQuestionsCount = correctQuestionsCount;
            this.quizzesWonCount = quizzesWonCount;
            this.userName = userName;
            this.totalPoints = totalPoints;
            this.totalQuestionsCount = totalQuestionsCount;
            this.quizzesFinishedCount = quizzesFinishedCount;
        }
    }
}
