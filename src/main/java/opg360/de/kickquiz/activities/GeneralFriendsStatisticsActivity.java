/*
 * Shows three highscore rankings, each in its own tab (won games, correct answers and a points
 * ranking), and each loaded from its own server endpoint with the stored bearer token. Each tab
 * view carries the tag "1" while selected and "0" otherwise. A click on an unselected tab restyles
 * all three tabs, then either starts that ranking's AsyncTask or, if rows were already fetched,
 * rebuilds the adapter from the cached field. Each task parses "HighscoreList" into PlayerScore
 * rows in the background and hands them to its field on the UI thread, where ScoreAdapter renders
 * them and opens another player's profile on tap.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralFriendsStatisticsActivity extends Activity {

    Context context;
    ListView listView;
    Dialog dialog;
    TextView searchHeader;
    TextView searchHeader2;
    ImageLoader imageLoader;
    ImageView back;
    ScoreAdapter adapter;
    EditText search;
    TextView wonGames;
    TextView rightAnswers;
    TextView pointsGame;

    /**
     * Each list stays null until a fetch delivers rows for it, and a null field is what makes a
     * tab click send a new request instead of reusing the cached rows.
     */
    ArrayList<PlayerScore> playerScoresWonGames = null;
    ArrayList<PlayerScore> playerScoresCorrectAnswers = null;
    ArrayList<PlayerScore> playerScoresPointsGame = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_statistics_activity);

        // The activity itself serves as the context for the typefaces, every adapter and the
        // profile Intent.
        context = this;
        imageLoader = ImageLoader.getInstance();

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchHeader = (TextView) findViewById(R.id.generally);
        searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        searchHeader.setText("Favoriten - ");

        searchHeader2 = (TextView) findViewById(R.id.statistic);
        searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        listView = (ListView) findViewById(R.id.listView);

        wonGames = (TextView) findViewById(R.id.wonGames);
        // The tags hold the selection state: wonGames starts as "1" to match the fetch started at
        // the end of onCreate, and the other two start as "0". Every listener compares with
        // equals("1"), so only that exact string counts as selected.
        wonGames.setTag("1");
        wonGames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing, so repeated taps neither
                // restyle nor refetch. This listener reads rightAnswers and pointsGame, which are
                // assigned further down; that works because clicks can only arrive after onCreate
                // has returned.
                if (!wonGames.getTag().equals("1")) {
                    wonGames.setTextColor(getResources().getColor(R.color.white));
                    wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
                    wonGames.setTag("1");

                    // The other two tabs get the unselected look and tag, so only one tab shows
                    // white text on the green border at a time.
                    rightAnswers.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    rightAnswers.setTag("0");

                    pointsGame.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    pointsGame.setTag("0");

                    // A null list means no fetch has delivered rows for this tab yet, for example
                    // because the first request failed, so the request is sent again; otherwise
                    // the cached rows are shown without a network call.
                    if (playerScoresWonGames == null) {
                        getWonGamesList();
                    } else {
                        fillGamesWon();
                    }
                }
            }
        });

        rightAnswers = (TextView) findViewById(R.id.rightAnswers);
        rightAnswers.setTag("0");
        rightAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same selection pattern as the won games tab, with this tab marked "1" and the
                // other two reset to "0".
                if (!rightAnswers.getTag().equals("1")) {
                    rightAnswers.setTextColor(getResources().getColor(R.color.white));
                    rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
                    rightAnswers.setTag("1");

                    wonGames.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    wonGames.setTag("0");

                    pointsGame.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    pointsGame.setTag("0");

                    // Fetched once on first selection, then served from the cached field on later
                    // switches.
                    if (playerScoresCorrectAnswers == null) {
                        getCorrectAnswersList();
                    } else {
                        fillCorrectAnswers();
                    }
                }
            }
        });

        pointsGame = (TextView) findViewById(R.id.pointsGame);
        pointsGame.setTag("0");
        pointsGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same selection pattern again, here for the points tab.
                if (!pointsGame.getTag().equals("1")) {
                    pointsGame.setTextColor(getResources().getColor(R.color.white));
                    pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
                    pointsGame.setTag("1");

                    wonGames.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    wonGames.setTag("0");

                    rightAnswers.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    rightAnswers.setTag("0");

                    if (playerScoresPointsGame == null) {
                        getPointsGameList();
                    } else {
                        fillPointsGame();
                    }
                }
            }
        });

        // Loads the tab that starts selected; its onPostExecute checks the wonGames tag, so if the
        // user has switched tabs before the response arrives, the rows are cached but not shown.
        getWonGamesList();
    }

    /**
     * Fetches the won games ranking into playerScoresWonGames. Calls can overlap, for example when
     * the user leaves this tab and returns while the field is still null, and each finishing task
     * that has rows overwrites the field, so the one that completes last wins.
     */
    public void getWonGamesList() {
        new AsyncTask<Void, Void, String>() {
            ArrayList<PlayerScore> rows;

            @Override
            protected void onPreExecute() {
                // Clearing the old list before the request means its old rows are not mixed with
                // the new response. The field is then replaced by a fresh list in onPostExecute.
                if (playerScoresWonGames != null && playerScoresWonGames.size() > 0) {
                    playerScoresWonGames.clear();
                }
            }

            // This runs on the UI thread after doInBackground has finished, so rows is fully
            // built when it becomes the list field. It is shown only while its tab is still the
            // selected one. The String result is always null and is not used.
            @Override
            protected void onPostExecute(String s) {
                if (rows != null) {
                    playerScoresWonGames = rows;
                }
                if (wonGames.getTag().equals("1")) {
                    fillGamesWon();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                // A null response skips parsing entirely and leaves rows null, so onPostExecute
                // keeps the old field value.
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_won_quizzes_friends, "GET", null, Common.accessToken);

                if (jsonStats != null) {
                    try {
                        JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
                        // A new list is assigned before parsing, so a JSONException partway
                        // through keeps the entries read so far. If "HighscoreList" is missing,
                        // rows stays null and the field keeps whatever onPreExecute left in it.
                        rows = new ArrayList<>();
                        for (int i = 0; i < scoreArray.length(); i++) {
                            JSONObject scoreObj = scoreArray.getJSONObject(i);
                            // Each entry needs Username, PlayerRank and PlayerScore; the rank is
                            // read as an int, while the score stays a string and is shown
                            // unchanged.
                            rows.add(new PlayerScore(scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Same flow as getWonGamesList, but against the correct answers endpoint and the
     * playerScoresCorrectAnswers field.
     */
    public void getCorrectAnswersList() {
        new AsyncTask<Void, Void, String>() {
            ArrayList<PlayerScore> rows;

            @Override
            protected void onPreExecute() {
                if (playerScoresCorrectAnswers != null && playerScoresCorrectAnswers.size() > 0) {
                    playerScoresCorrectAnswers.clear();
                }
            }

            @Override
            protected void onPostExecute(String s) {
                if (rows != null) {
                    playerScoresCorrectAnswers = rows;
                }
                // Rows are cached even when another tab is now selected, so a later switch to this
                // tab shows them without a new request.
                if (rightAnswers.getTag().equals("1")) {
                    fillCorrectAnswers();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_correct_answers_friends, "GET", null, Common.accessToken);

                if (jsonStats != null) {
                    try {
                        JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
                        rows = new ArrayList<>();
                        for (int i = 0; i < scoreArray.length(); i++) {
                            JSONObject scoreObj = scoreArray.getJSONObject(i);
                            rows.add(new PlayerScore(scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Same flow again for the points endpoint and the playerScoresPointsGame field.
     */
    public void getPointsGameList() {
        new AsyncTask<Void, Void, String>() {
            ArrayList<PlayerScore> rows;

            @Override
            protected void onPreExecute() {
                if (playerScoresPointsGame != null && playerScoresPointsGame.size() > 0) {
                    playerScoresPointsGame.clear();
                }
            }

            @Override
            protected void onPostExecute(String s) {
                // A failed or missing response leaves the field as it was; if it was null, the
                // adapter shows no rows and the next switch back to this tab sends the request
                // again.
                if (rows != null) {
                    playerScoresPointsGame = rows;
                }
                if (pointsGame.getTag().equals("1")) {
                    fillPointsGame();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_avg_points_friends, "GET", null, Common.accessToken);

                if (jsonStats != null) {
                    try {
                        JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
                        rows = new ArrayList<>();
                        for (int i = 0; i < scoreArray.length(); i++) {
                            JSONObject scoreObj = scoreArray.getJSONObject(i);
                            rows.add(new PlayerScore(scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Each fill builds a new adapter over the cached list instead of updating the old one, so the
     * ListView switches wholesale to the chosen tab's rows; a null list is handled by getCount as
     * empty.
     */
    public void fillGamesWon() {
        adapter = new ScoreAdapter(context, playerScoresWonGames);
        listView.setAdapter(adapter);
    }

    public void fillCorrectAnswers() {
        adapter = new ScoreAdapter(context, playerScoresCorrectAnswers);
        listView.setAdapter(adapter);
    }

    public void fillPointsGame() {
        adapter = new ScoreAdapter(context, playerScoresPointsGame);
        listView.setAdapter(adapter);
    }

    /**
     * Renders whatever list it is given by reference, not as a copy, so later changes to that list
     * object show up here once the view refreshes. The field's initial empty list is always
     * replaced in the constructor, possibly by null.
     */
    public class ScoreAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater l_Inflater;
        private ArrayList<PlayerScore> playerScores = new ArrayList<>();

        public ScoreAdapter(Context context, ArrayList<PlayerScore> playerScores) {
            mContext = context;
            this.playerScores = playerScores;
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // the list stays null when the request failed
            return playerScores == null ? 0 : playerScores.size();
        }

        public Object getItem(int position) {
            return null;
        }

        /**
         * The row id is simply its position in the list.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView through ViewHolder when the ListView offers one, so inflation and
         * findViewById run only for new rows. Every bound property, including text color and click
         * listener, is set again on each call, because a recycled view still carries the previous
         * row's values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.player_score_adapter, null);
                holder = new ViewHolder();
                holder.rank_name = (TextView) convertView.findViewById(R.id.rank_name);
                holder.score = (TextView) convertView.findViewById(R.id.score);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Position lies in the range from 0 to getCount() minus 1, so playerScores cannot be
            // null here, since a null list yields a count of zero.
            final PlayerScore currPlayerScore = playerScores.get(position);

            // Joins rank and name, so rank 3 and name userA produce "3. userA".
            holder.rank_name.setText(String.format("%d. %s", currPlayerScore.playerRank, currPlayerScore.userName));
            holder.score.setText(currPlayerScore.score);

            // The row whose name equals Common.userName is drawn green and all others black; the
            // else branch is needed because a recycled view may still be green from that row.
            if (currPlayerScore.userName.equals(Common.userName)) {
                holder.rank_name.setTextColor(getResources().getColor(R.color.kickquiz_green));
                holder.score.setTextColor(getResources().getColor(R.color.kickquiz_green));
            } else {
                holder.rank_name.setTextColor(getResources().getColor(R.color.black));
                holder.score.setTextColor(getResources().getColor(R.color.black));
            }

            // A new listener is attached on every bind, so it captures this position's player
            // rather than the player the view showed before. Tapping one's own row does nothing,
            // and any other row opens UserProfileActivity with the name under the extra key
            // "userName".
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!currPlayerScore.userName.equals(Common.userName)) {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("userName", currPlayerScore.userName);
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        /**
         * Holds a row's two text views so they are looked up once per inflated view, not on every
         * bind.
         */
        class ViewHolder {
            TextView rank_name;
            TextView score;
        }
    }

    /**
     * One parsed ranking entry: the name used for display, the own-row check and the profile
     * extra; the rank printed before the name; and the score exactly as the server sent it.
     */
    public class PlayerScore {
        public String userName;
        public int playerRank;
        public String score;

        public PlayerScore (String userName, int playerRank, String score) {
            this.userName = userName;
            this.playerRank = playerRank;
            this.score = score;
        }
    }
}
