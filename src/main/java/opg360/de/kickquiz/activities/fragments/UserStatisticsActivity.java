/*
 * Shows one user's quiz statistics and the signed-in player's record against that user. onCreate
 * reads the userName extra, binds the views and calls getMoreStatistics. That method's background
 * task fetches the stats JSON with the bearer token and stores a PersonalStats in the shared
 * personalStats field. On the UI thread, fillLayout writes the numbers into the text views and,
 * once the bar has been laid out, sizes progessBar to the share of head-to-head games won. The
 * toolbar's Up arrow closes the screen.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatisticsActivity extends AppCompatActivity {
    TextView wonGames, allGames,yourGamesVsLabel,won,draw,lose,total;
    RelativeLayout progessBar,pointsLine1;

    String userName;

    PersonalStats personalStats;

    ImageLoader imageLoader;
    Context context;

    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_statistics_activity);
        // The caller must pass a userName extra; it names the user whose stats are fetched and
        // labels the head-to-head line in fillLayout.
        userName=getIntent().getExtras().getString("userName");

        context=this;
        imageLoader = ImageLoader.getInstance();

        progessBar=(RelativeLayout) findViewById(R.id.progessBar);
        pointsLine1=(RelativeLayout) findViewById(R.id.pointsLine1);

        allGames=(TextView) findViewById(R.id.allGames);
        wonGames=(TextView) findViewById(R.id.wonGames);
        yourGamesVsLabel=(TextView) findViewById(R.id.yourGamesVsLabel);
        won=(TextView) findViewById(R.id.won);
        draw=(TextView) findViewById(R.id.draw);
        lose=(TextView) findViewById(R.id.lose);
        total=(TextView) findViewById(R.id.total);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("USER STATISTIKEN");
            setSupportActionBar(toolbar);
        }
        // Shows the Up arrow, whose android.R.id.home press onOptionsItemSelected turns into
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMoreStatistics();
    }

    public void getMoreStatistics(){
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }
            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread after doInBackground, so personalStats has been assigned
                // here unless parsing threw; without stats the views stay as inflated.
                if (personalStats != null) {
                    fillLayout();
                }
            }
            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonStats=null;
                try {
                    // The name becomes a URL path segment. URLEncoder turns spaces into plus
                    // signs, so they are swapped for %20, e.g. "a b" becomes "a%20b". A null
                    // result from the request falls through to the all-zero stats below.
                    jsonStats = jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", Common.url_stats_user, URLEncoder.encode(userName, "utf-8").replace("+","%20")), "GET", null, Common.accessToken);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(jsonStats!=null){
                    try {
                        // Each count stays 0 when its key is absent or JSON null.
                        int finished=0, won=0, lostAgainstMe=0, drawAgainstMe=0,wonAgainstMe=0,playedAgainstMe=0;

                        if(!jsonStats.isNull("QuizzesFinishedCount")){
                            finished= jsonStats.getInt("QuizzesFinishedCount");
                        }
                        if(!jsonStats.isNull("QuizzesWonCount")){
                            won=jsonStats.getInt("QuizzesWonCount");
                        }
                        if(!jsonStats.isNull("QuizzesLostAgainstMeCount")){
                            lostAgainstMe=jsonStats.getInt("QuizzesLostAgainstMeCount");
                        }
                        // Draws are derived rather than read: played minus lost minus won against
                        // me, e.g. 10 - 4 - 3 = 3. All three keys must be non-null, otherwise
                        // draws stay 0.
                        if(!jsonStats.isNull("TotalQuizzesPlayedAgainstMeCount") && !jsonStats.isNull("QuizzesLostAgainstMeCount") && !jsonStats.isNull("QuizzesWonAgainstMeCount")){
                            drawAgainstMe=(jsonStats.getInt("TotalQuizzesPlayedAgainstMeCount")-jsonStats.getInt("QuizzesLostAgainstMeCount")-jsonStats.getInt("QuizzesWonAgainstMeCount"));
                        }
                        if(!jsonStats.isNull("QuizzesWonAgainstMeCount")){
                            wonAgainstMe=(jsonStats.getInt("QuizzesWonAgainstMeCount"));
                        }
                        if(!jsonStats.isNull("TotalQuizzesPlayedAgainstMeCount")){
                            playedAgainstMe=(jsonStats.getInt("TotalQuizzesPlayedAgainstMeCount"));
                        }
                        // Argument order matters: games the other user lost against me go into
                        // wonV and games they won against me go into loseV, so the head-to-head
                        // figures read from this player's side. A missing Username throws
                        // JSONException, which leaves personalStats unset, so onPostExecute skips
                        // the layout.
                        personalStats=new PersonalStats(finished, won, jsonStats.getString("Username"), lostAgainstMe, drawAgainstMe, wonAgainstMe,playedAgainstMe);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    // Without a response the screen still shows zeros under the requested name.
                    personalStats=new PersonalStats(0, 0, userName, 0, 0, 0,0);
                }
                return null;
            }
        }.execute();
    }

    public void fillLayout(){
        yourGamesVsLabel.setText("Deine Spiele gegen "+userName);
        allGames.setText(String.valueOf(personalStats.allGamesV));
        wonGames.setText(String.valueOf(personalStats.wonGamesV));
        total.setText(String.valueOf(personalStats.totalV));
        won.setText(String.valueOf(personalStats.wonV));
        draw.setText(String.valueOf(personalStats.drawV));
        lose.setText(String.valueOf(personalStats.loseV));
        // The bar's width is only known after layout, so the resize waits for a global layout
        // pass.
        progessBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                int width = progessBar.getWidth();

                // Fraction of head-to-head games won, times the bar's current width: 4 won of 10
                // on a 600 px bar gives 240 px.
                double widthGoal = (Double.valueOf(personalStats.wonV) / Double.valueOf(personalStats.totalV)) * Double.valueOf(width);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (widthGoal), ViewGroup.LayoutParams.MATCH_PARENT);
                params.bottomMargin = 10;
                params.leftMargin = 10;
                params.rightMargin = 10;
                progessBar.setLayoutParams(params);
                progessBar.setVisibility(View.VISIBLE);

                pointsLine1.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params1.setMargins((int) (widthGoal),0, 0, 0);

                // Removing the listener makes the resize run once; setLayoutParams requests
                // another layout pass, which would otherwise recompute from the already shrunk
                // width. removeOnGlobalLayoutListener needs API 16, so older devices use the older
                // method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    progessBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    progessBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Holds two sets of figures: allGamesV and wonGamesV for the user's own finished and won
     * quizzes, and wonV, drawV, loseV and totalV for the games between the two players.
     */
    public class PersonalStats{
        public int allGamesV=0,wonGamesV=0, wonV=0, drawV=0,loseV=0, totalV=0;
        public String userName="";
        public PersonalStats(int allGamesV, int wonGamesV, String userName, int wonV, int drawV, int loseV, int totalV){
            this.allGamesV=allGamesV;
            this.wonGamesV=wonGamesV;
            this.userName=userName;
            this.wonV=wonV;
            this.drawV=drawV;
            this.loseV=loseV;
            this.totalV=totalV;
        }
    }
}
