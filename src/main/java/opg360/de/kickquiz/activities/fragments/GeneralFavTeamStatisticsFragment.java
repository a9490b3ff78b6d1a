/*
 * Shows a fan-team leaderboard in one ListView that switches between three highscore lists: won
 * quizzes, correct answers, and the list from url_stats_highscores_by_avg_points_favteam. The
 * three tab TextViews carry a String tag, "1" for the selected tab and "0" for the others. A click
 * on an unselected tab restyles all three, then either starts that tab's AsyncTask or rebinds its
 * cached list. Each task fetches JSON with Common.accessToken off the main thread, parses
 * "HighscoreList" into PlayerScore rows, stores them in the tab's field on the main thread, and
 * binds them only if that tab is still selected. ScoreAdapter draws each row and loads its logo
 * through the shared ImageLoader.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class GeneralFavTeamStatisticsFragment extends Fragment {

    /**
     * Set from getActivity in onCreateView; used for the typefaces and for every ScoreAdapter
     * built by the fill methods.
     */
    Context context;
    /**
     * Singleton loader that ScoreAdapter.getView reads through the enclosing fragment to put each
     * row's logo into its ImageView.
     */
    ImageLoader imageLoader;

    /**
     * Per-tab caches. Null means no rows were ever stored, so a tab click fetches; a non-null
     * list, even an empty one, is rebound without a new request.
     */
    ArrayList<PlayerScore> playerScoresWonGames = null;
    ArrayList<PlayerScore> playerScoresCorrectAnswers = null;
    ArrayList<PlayerScore> playerScoresPointsGame = null;
    Dialog dialog;
    /**
     * Replaced on every fill call, so it always belongs to the list currently shown.
     */
    ScoreAdapter adapter;

    ListView listView;
    /**
     * wonGames, rightAnswers and pointsGame double as tabs; their tags hold which one is selected.
     */
    TextView wonGames, rightAnswers, searchHeader, searchHeader2, pointsGame;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.general_statistics_activity, container, false);

        //Initialize variables
        context = getActivity();
        imageLoader = ImageLoader.getInstance();

        searchHeader = (TextView) view.findViewById(R.id.generally);
        searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        searchHeader.setText("Fan - ");

        searchHeader2 = (TextView) view.findViewById(R.id.statistic);
        searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        listView = (ListView) view.findViewById(R.id.listView);

        wonGames = (TextView) view.findViewById(R.id.wonGames);
        // Won games starts as the selected tab, matching the load started at the end of this
        // method.
        wonGames.setTag("1");
        // The listener uses rightAnswers and pointsGame, which are assigned further down; that
        // works because a click can only arrive after onCreateView has returned.
        wonGames.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click on the tab that is already selected does nothing, so it never starts a
                // second request.
                if (!wonGames.getTag().equals("1")) {
                    // Selected tab gets white text on the filled green border; the other two get
                    // green text on the white background.
                    wonGames.setTextColor(getResources().getColor(R.color.white));
                    wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
                    wonGames.setTag("1");

                    rightAnswers.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    rightAnswers.setTag("0");

                    pointsGame.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    pointsGame.setTag("0");

                    // First visit to the tab fetches; later visits show the stored list at once.
                    if (playerScoresWonGames == null) {
                        getWonGamesList();
                    } else {
                        fillGamesWon();
                    }
                }
            }
        });

        rightAnswers = (TextView) view.findViewById(R.id.rightAnswers);
        rightAnswers.setTag("0");
        rightAnswers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same selection rule as the won-games tab, with this tab marked "1" and the other
                // two "0".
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

                    // Fetches once; later visits rebind playerScoresCorrectAnswers.
                    if (playerScoresCorrectAnswers == null) {
                        getCorrectAnswersList();
                    } else {
                        fillCorrectAnswers();
                    }
                }
            }
        });

        pointsGame = (TextView) view.findViewById(R.id.pointsGame);
        pointsGame.setTag("0");
        pointsGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same selection rule again, for the third list.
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

                    // Fetches once; later visits rebind playerScoresPointsGame.
                    if (playerScoresPointsGame == null) {
                        getPointsGameList();
                    } else {
                        fillPointsGame();
                    }
                }
            }
        });

        // Only the won-games list is requested up front; the other two wait for their first tab
        // click.
        getWonGamesList();

        return view;
    }

    public void getWonGamesList() {
        // The task keeps its parsed rows in its own field until onPostExecute, so the fragment
        // field changes only on the main thread.
        new AsyncTask<Void, Void, String>() {
            ArrayList<PlayerScore> rows;
            @Override
            protected void onPreExecute() {
                // An existing list is emptied in place; if the new request then fails, rows stays
                // null and the tab keeps this empty list instead of the old rows.
                if (playerScoresWonGames != null && playerScoresWonGames.size() > 0) {
                    playerScoresWonGames.clear();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread whether or not the request worked; a null list shows as
                // an empty list through getCount. The list is shown only while its tab is still
                // the selected one.
                if (rows != null) {
                    playerScoresWonGames = rows;
                }
                // Checking the tag keeps a late response from replacing the list of a tab the user
                // switched to meanwhile.
                if (wonGames.getTag().equals("1")) {
                    fillGamesWon();
                }
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                // Blocking call, which is why it runs in doInBackground.
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_won_quizzes_favteam,
                        "GET", null, Common.accessToken);

                // With no response rows stays null and the list is left as it was, which is null
                // on the first load.
                if (jsonStats != null) {
                    try {
                        // Get JSON Array from URL
                        JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
                        // rows is created only after "HighscoreList" was found. If a later entry
                        // lacks a key, the JSONException ends the loop with rows partly filled:
                        // with a bad third entry, onPostExecute still stores and shows the first
                        // two.
                        rows = new ArrayList<PlayerScore>();

                        for (int i = 0; i < scoreArray.length(); i++) {
                            JSONObject scoreObj = scoreArray.getJSONObject(i);

                            // Rank is read as an int for the "n." label; the score stays a String
                            // and is shown exactly as the server sent it.
                            rows.add(new PlayerScore(scoreObj.getString("Username"),
                                    scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore"), scoreObj.getString("PlayerLogoURL")));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The result is not used; onPostExecute puts the rows filled here into the field,
                // so the adapter never sees a list that is still being filled.
                return null;
            }
        }.execute();
    }

    public void getCorrectAnswersList() {
        // Same flow as getWonGamesList, but for the correct-answers endpoint and field.
        new AsyncTask<Void, Void, String>() {
            ArrayList<PlayerScore> rows;
            @Override
            protected void onPreExecute() {
                if (playerScoresCorrectAnswers != null && playerScoresCorrectAnswers.size() > 0) {
                    playerScoresCorrectAnswers.clear();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (rows != null) {
                    playerScoresCorrectAnswers = rows;
                }
                // Binds only while the correct-answers tab is still selected.
                if (rightAnswers.getTag().equals("1")) {
                    fillCorrectAnswers();
                }
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_correct_answers_favteam,
                        "GET", null, Common.accessToken);

                if (jsonStats != null) {
                    try {
                        // Get JSON Array from URL
                        JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
                        // A missing key part way through leaves rows partly filled, as in the
                        // won-games loader.
                        rows = new ArrayList<PlayerScore>();

                        for (int i = 0; i < scoreArray.length(); i++) {
                            JSONObject scoreObj = scoreArray.getJSONObject(i);

                            rows.add(new PlayerScore(scoreObj.getString("Username"),
                                    scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore"), scoreObj.getString("PlayerLogoURL")));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    public void getPointsGameList() {
        // Same flow as getWonGamesList, but for the url_stats_highscores_by_avg_points_favteam
        // endpoint and playerScoresPointsGame.
        new AsyncTask<Void, Void, String>() {
            ArrayList<PlayerScore> rows;
            @Override
            protected void onPreExecute() {
                if (playerScoresPointsGame != null && playerScoresPointsGame.size() > 0) {
                    playerScoresPointsGame.clear();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (rows != null) {
                    playerScoresPointsGame = rows;
                }
                // Binds only while the points tab is still selected.
                if (pointsGame.getTag().equals("1")) {
                    fillPointsGame();
                }
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jParser = new JSONParser();
                JSONObject jsonStats = jParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_avg_points_favteam,
                        "GET", null, Common.accessToken);

                if (jsonStats != null) {
                    try {
                        // Get JSON Array from URL
                        JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
                        // A missing key part way through leaves rows partly filled, as in the
                        // won-games loader.
                        rows = new ArrayList<PlayerScore>();

                        for (int i = 0; i < scoreArray.length(); i++) {
                            JSONObject scoreObj = scoreArray.getJSONObject(i);

                            rows.add(new PlayerScore(scoreObj.getString("Username"),
                                    scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore"), scoreObj.getString("PlayerLogoURL")));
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
     * A new adapter is built on every call rather than notifying the old one; it holds the field's
     * list object, which may be null.
     */
    public void fillGamesWon() {
        adapter = new ScoreAdapter(context, playerScoresWonGames);
        listView.setAdapter(adapter);
    }

    /**
     * Binds playerScoresCorrectAnswers through a fresh adapter.
     */
    public void fillCorrectAnswers() {
        adapter = new ScoreAdapter(context, playerScoresCorrectAnswers);
        listView.setAdapter(adapter);
    }

    /**
     * Binds playerScoresPointsGame through a fresh adapter.
     */
    public void fillPointsGame() {
        adapter = new ScoreAdapter(context, playerScoresPointsGame);
        listView.setAdapter(adapter);
    }

    /**
     * Inner, non-static class so getView can reach the fragment's imageLoader.
     */
    public class ScoreAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater l_Inflater;
        /**
         * The initial empty list is always overwritten by the constructor, which may pass null.
         */
        private ArrayList<PlayerScore> playerScores = new ArrayList<PlayerScore>();

        public ScoreAdapter(Context context, ArrayList<PlayerScore> scores) {
            mContext = context;
            playerScores = scores;
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // The list stays null when the request failed
            return playerScores == null ? 0 : playerScores.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            // Row ids are just positions; they change when a different list is bound.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when ListView has none to recycle; the ViewHolder in
            // its tag avoids repeating findViewById on reuse.
            if (convertView == null) {
                // Inflated with a null parent, so the list sets the row's layout params itself.
                convertView = l_Inflater.inflate(R.layout.team_score_adapter, null);
                holder = new ViewHolder();
                holder.rank_name = (TextView) convertView.findViewById(R.id.rank_name);
                holder.club_name = (TextView) convertView.findViewById(R.id.club_name);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.score = (TextView) convertView.findViewById(R.id.score);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //Get current list item
            PlayerScore currPlayerScore = playerScores.get(position);

            // A rank of 3 is shown as "3.".
            holder.rank_name.setText(String.valueOf(currPlayerScore.playerRank) + ".");
            // The loader fetches the logo by URL and sets it on this holder's ImageView, which may
            // be a recycled row.
            imageLoader.displayImage(currPlayerScore.imageURL, holder.image);
            holder.club_name.setText(currPlayerScore.userName);
            holder.score.setText(currPlayerScore.score);

            return convertView;
        }

        class ViewHolder {
            TextView rank_name;
            TextView score;
            TextView club_name;
            ImageView image;
        }

    }

    /**
     * One leaderboard row, created in doInBackground and only read afterwards by getView; as an
     * inner class each instance holds a reference to the fragment.
     */
    public class PlayerScore {
        public String userName;
        public int playerRank;
        public String score;
        public String imageURL;

        public PlayerScore(String userName, int playerRank, String score, String url) {
            this.userName = userName;
            this.playerRank = playerRank;
            this.score = score;
            this.imageURL = url;
        }
    }
}
