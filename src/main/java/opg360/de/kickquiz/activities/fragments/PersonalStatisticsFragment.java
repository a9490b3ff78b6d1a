/*
 * Shows the signed-in user's quiz statistics. onCreateView looks up the views and starts
 * getPersonalStatistics, whose AsyncTask fetches JSON with the bearer token, parses it into the
 * shared personalStats field on the worker thread, and calls fillLayout on the UI thread only when
 * parsing worked. fillLayout writes total and per-game points at once. It then waits for the first
 * layout pass to size the two bars as ratios of their measured widths, places the count labels at
 * the bar ends, and removes each listener after it runs.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalStatisticsFragment extends Fragment{

    Context context;

    Dialog dialog;
    ImageLoader imageLoader;

    TextView searchHeader;
    TextView searchHeader2;
    TextView gamesWon;
    TextView gamesFinished;
    TextView questionsRight;
    TextView questionsAnswered;
    TextView totalPoints;
    TextView gamePoints;

    RelativeLayout progessBar, progessBarRightAnswers, pointsLine, pointsLine1;

    /**
     * Null until the background request parses successfully; fillLayout and both layout listeners
     * read it afterwards on the UI thread.
     */
    PersonalStats personalStats;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.personal_statistics_activity, container, false);

        context = getActivity();
        imageLoader =  ImageLoader.getInstance();

        searchHeader = (TextView) view.findViewById(R.id.personally);
        searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        searchHeader2 = (TextView) view.findViewById(R.id.statistic);
        searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        progessBar = (RelativeLayout)view.findViewById(R.id.progessBar);
        progessBarRightAnswers = (RelativeLayout)view.findViewById(R.id.progessBarRightAnswers);

        pointsLine = (RelativeLayout)view.findViewById(R.id.pointsLine);
        pointsLine1 = (RelativeLayout)view.findViewById(R.id.pointsLine1);


        gamesWon = (TextView) view.findViewById(R.id.gamesWon);
        gamesFinished = (TextView) view.findViewById(R.id.gamesFinished);
        questionsRight = (TextView) view.findViewById(R.id.questionsRight);
        questionsAnswered = (TextView) view.findViewById(R.id.questionsAnswered);
        totalPoints = (TextView) view.findViewById(R.id.totalPoints);
        gamePoints = (TextView) view.findViewById(R.id.gamePoints);

        // Must run after every view lookup above, because fillLayout writes to these fields once
        // the request returns.
        getPersonalStatistics();

        return view;
    }

    public void getPersonalStatistics() {
        // Load the personal statistics in the background, then fill the layout
        new AsyncTask<Void, Void, String>(){

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();

                // A null response skips parsing, so personalStats stays null and onPostExecute
                // leaves the layout untouched.
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_personal, "GET", null, Common.accessToken);
                if (jsonStats != null) {
                    try {
                        // Every key must be present with the right type. Otherwise JSONException
                        // is printed and no stats object is made. The arguments follow the
                        // constructor order: correct, won, username, points, total questions,
                        // finished.
                        personalStats = new PersonalStats(jsonStats.getInt("CorrectQuestionsCount"), jsonStats.getInt("QuizzesWonCount"), jsonStats.getString("Username"), jsonStats.getInt("TotalPoints"), jsonStats.getInt("TotalQuestionsCount"), jsonStats.getInt("QuizzesFinishedCount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The String result is never used; the parsed data reaches onPostExecute through
                // the personalStats field.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the UI thread, so views may be changed here.
                if (personalStats != null) {
                    fillLayout();
                }
            }
        }.execute();
    }

    public void fillLayout(){
        totalPoints.setText(String.valueOf(personalStats.totalPoints));

        // Average points per finished quiz, or 0 when none are finished. Example: 250 points over
        // 4 quizzes gives 62.5, which the default-locale format shows as "62.50" or "62,50".
        Double pointsAGame = personalStats.quizzesFinishedCount > 0 ? Double.valueOf(personalStats.totalPoints)/Double.valueOf(personalStats.quizzesFinishedCount) : 0;
        gamePoints.setText(String.format("%.2f",pointsAGame));

        //Layout laden
        progessBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = progessBar.getWidth();
                // Share of won quizzes scaled to the bar's measured width. Example: 3 won of 4
                // finished on a 400 px bar gives 0.75 * 400 = 300 px.
                Double widthGoal = Double.valueOf(personalStats.quizzesWonCount)/Double.valueOf(personalStats.quizzesFinishedCount)*Double.valueOf(width);
                // Replaces the bar's params with the computed width and full parent height, plus
                // fixed 10 px margins.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthGoal.intValue(), RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.bottomMargin = 10;
                layoutParams.leftMargin = 10;
                layoutParams.rightMargin = 10;
                progessBar.setLayoutParams(layoutParams);

                progessBar.setVisibility(View.VISIBLE);
                pointsLine1.setVisibility(View.VISIBLE);

                gamesFinished.setText(String.valueOf(personalStats.quizzesFinishedCount));
                gamesFinished.setVisibility(View.VISIBLE);
                gamesWon.setText(String.valueOf(personalStats.quizzesWonCount));
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // A left margin equal to the bar width puts the won-count label at the end of the
                // filled bar.
                layoutParams1.setMargins(widthGoal.intValue(), 0, 0, 0);

                gamesWon.setLayoutParams(layoutParams1);
                gamesWon.setVisibility(View.VISIBLE);

                // The listener removes itself because setLayoutParams starts another layout pass.
                // If it stayed, it would run again on the already narrowed bar and shrink it
                // further. removeOnGlobalLayoutListener exists from JELLY_BEAN on; older versions
                // use the earlier method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    progessBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    progessBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
        progessBarRightAnswers.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = progessBarRightAnswers.getWidth();
                // Same scaling for answers. Example: 30 right of 40 answered on a 400 px bar gives
                // 300 px.
                Double widthGoal = Double.valueOf(personalStats.correctQuestionsCount)/Double.valueOf(personalStats.totalQuestionsCount)*Double.valueOf(width);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthGoal.intValue(), RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.bottomMargin = 10;
                layoutParams.leftMargin = 10;
                layoutParams.rightMargin = 10;
                progessBarRightAnswers.setLayoutParams(layoutParams);
                progessBarRightAnswers.setVisibility(View.VISIBLE);
                pointsLine.setVisibility(View.VISIBLE);

                questionsAnswered.setText(String.valueOf(personalStats.totalQuestionsCount));
                questionsAnswered.setVisibility(View.VISIBLE);
                questionsRight.setText(String.valueOf(personalStats.correctQuestionsCount));
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(widthGoal.intValue(), 0, 0, 0);
                questionsRight.setLayoutParams(layoutParams1);
                questionsRight.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    progessBarRightAnswers.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    progessBarRightAnswers.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
        }

    /**
     * Left edge of the view in pixels, relative to its parent.
     */
    private int getRelativeLeft(View myView) {
        return myView.getLeft();
    }

    /**
     * Holds the six values parsed from the stats response; fillLayout reads the counts and points.
     */
    public class PersonalStats {
        public int correctQuestionsCount;
        public int quizzesWonCount;
        public String userName;
        public int totalPoints;
        public int totalQuestionsCount;
        public int quizzesFinishedCount;

        public PersonalStats(int _correctQuestionsCount, int _quizzesWonCount, String _userName, int _totalPoints, int _totalQuestionsCount, int _quizzesFinishedCount) {
            correctQuestionsCount = _correctQuestionsCount;
            quizzesWonCount = _quizzesWonCount;
            userName = _userName;
            totalPoints = _totalPoints;
            totalQuestionsCount = _totalQuestionsCount;
            quizzesFinishedCount = _quizzesFinishedCount;
        }
    }
}
