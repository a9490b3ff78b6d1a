package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.UserProfileActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GeneralStatisticsFragment class
 * represents the ranglists of the statistics section of the user profile
 */
public class GeneralStatisticsFragment extends Fragment {

    /**
     * This is set in onCreateView and used by the adapters, the typefaces and the profile Intent.
     */
    Context context;
    ImageLoader imageLoader;
    TextView searchHeader;  // General
    TextView searchHeader2; // Statistic
    ListView listView;
    TextView wonGames;
    TextView rightAnswers;
    TextView pointsGame;
    ScoreAdapter adapter;

    /**
     * Each ranklist has its own field, which stays null until its first parse creates it.
     */
    ArrayList<PlayerScore> playerScoresWonGames = null;
    ArrayList<PlayerScore> playerScoresCorrectAnswers = null;
    ArrayList<PlayerScore> playerScoresPointsGame = null;

    Dialog dialog;

    /**
     * This builds three tabs that switch one ListView between ranklists, then starts loading the
     * won games list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        /** inflating the xml layout*/
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.general_statistics_activity, container, false);
        /** get the Context of the current activity */
        context = getActivity();
        /** get the instance of the ImageLoader */
        imageLoader = ImageLoader.getInstance();
        /** retrieve the TextView and set his Typeface */
        searchHeader = (TextView) view.findViewById(R.id.generally);
        searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        /** retrieve the TextView and set his Typeface */
        searchHeader2 = (TextView) view.findViewById(R.id.statistic);
        searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        /** retrieve the ListView */
        listView = (ListView) view.findViewById(R.id.listView);
        /** retrieve the TextView for won games ranklist */
        wonGames = (TextView) view.findViewById(R.id.wonGames);
        /** set the tag as active */
        wonGames.setTag("1");
        /**
         * set a OnClickListener on the "won games" TextView
         *  -> filling the listview with the corresponding values
         */
        wonGames.setOnClickListener(new View.OnClickListener() {
            // rightAnswers and pointsGame are assigned further down in onCreateView. This works
            // because a click can only arrive after onCreateView has returned, so both must stay
            // assigned before the return.
            @Override
            public void onClick(View v) {
                // The tag "1" marks the active tab and "0" marks the others, so only one tab is
                // "1" at a time. A click on the tab that is already active does nothing: no
                // restyle and no reload.
                if (!wonGames.getTag().equals("1")) {
                    wonGames.setTextColor(getResources().getColor(R.color.white));
                    wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
                    wonGames.setTag("1");
                    rightAnswers.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    rightAnswers.setTag("0");
                    pointsGame.setTextColor(getResources().getColor(R.color.kickquiz_green));
                    pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
                    pointsGame.setTag("0");
                    /**
                     * fill the listview with the values
                     *  when not already done, otherwise load from memory
                     */
                    if (playerScoresWonGames == null) {
                        // A null list means no parse has created this ranklist yet, so it is
                        // requested. Any existing list, even an empty one, is shown from memory
                        // without a new request.
                        getWonGamesList();
                    } else {
                        fillGamesWon();
                    }
                }
            }
        });
        /** retrieve the TextView for correct answers ranklist */
        rightAnswers = (TextView) view.findViewById(R.id.rightAnswers);
        /** set the tag as not active */
        rightAnswers.setTag("0");
        /**
         * set a OnClickListener on the "correct answers" TextView
         *  -> filling the listview with the corresponding values
         */
        rightAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    /**
                     * fill the listview with the values
                     *  when not already done, otherwise load from memory
                     */
                    if (playerScoresCorrectAnswers == null) {
                        getCorrectAnswersList();
                    } else {
                        fillCorrectAnswers();
                    }
                }
            }
        });
        /** retrieve the TextView for points per game ranklist */
        pointsGame = (TextView) view.findViewById(R.id.pointsGame);
        /** set the tag as not active */
        pointsGame.setTag("0");
        /**
         * set a OnClickListener on the "points per game" TextView
         *  -> filling the listview with the corresponding values
         */
        pointsGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    /**
                     * fill the listview with the values
                     *  when not already done, otherwise load from memory
                     */
                    if (playerScoresPointsGame == null) {
                        getPointsGameList();
                    } else {
                        fillPointsGame();
                    }
                }
            }
        });
        /** initially load won games ranklist and save it in memory */
        getWonGamesList();
        // The tag "1" on wonGames matches this first load. The won games list is therefore shown
        // first, and clicking its tab does not load it again.
        return view;
    }

    /**
     * getWonGamesList method
     * loads the won games ranklist and fills the listview with it
     */
    public void getWonGamesList() {
        new AsyncTask<Void, Void, String>() {
            ArrayList<PlayerScore> rows;
            /**
             * onPreExecute method
             *  if an entry exists in the won games ranklist
             *  than clear this entries
             */
            protected void onPreExecute() {
                // This runs on the UI thread before the request. onPostExecute later assigns a
                // fresh list, so the clear only empties the old instance, which an earlier adapter
                // may still hold.
                if (playerScoresWonGames != null) {
                    if (playerScoresWonGames.size() > 0) {
                        playerScoresWonGames.clear();
                    }
                }
            }

            /**
             * onPostExecute method
             * filling the listview with the parsed values
             * @param result result of the task
             */
            protected void onPostExecute(String result) {
                // This runs whether or not the request succeeded. With a null list the adapter
                // reports 0 rows, so the ListView shows an empty list. The list is shown only while
                // its tab is still the selected one.
                if (rows != null) {
                    playerScoresWonGames = rows;
                }
                if (wonGames.getTag().equals("1")) {
                    fillGamesWon();
                }
            }

            /**
             * doInBackground method
             *  requests the ranklist and parses the json response
             * @param params parameters
             * @return always null
             */
            protected String doInBackground(Void... params) {
                /** create an instance of the JSONParser class */
                JSONParser jsonParser = new JSONParser();
                /** send the request for the ranklist */
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_won_quizzes, "GET", null, Common.accessToken);
                if (jsonStats != null) {
                    // If jsonStats is null, or the exception hits before the new list is assigned,
                    // the field keeps its previous value. That is null on the first load, or
                    // otherwise the list onPreExecute has just emptied.
                    try {
                        /** retrieve HighscoreList array */
                        JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
                        /** create the new array for playerScoresWonGames */
                        rows = new ArrayList<>();
                        /** iterate through the data array of the json request */
                        for (int i = 0; i < scoreArray.length(); i++) {
                            /** save the actual object and parse the information for the playerScoresWonGames arraylist */
                            JSONObject scoreObj = scoreArray.getJSONObject(i);
                            // If an exception is thrown partway through the array, the rows parsed
                            // so far stay in the list and are cached and shown. getString throws
                            // on a missing key and never returns null, so userName is never null
                            // for the equals calls in ScoreAdapter. The score stays a String, so
                            // it is displayed as getString renders it; for example 2.5 becomes
                            // "2.5".
                            rows.add(new PlayerScore(scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore")));
                        }
                    } catch (JSONException e) {
                        /** print the stack trace, catch the exception */
                        e.printStackTrace();
                    }
                }
                // The result is unused. The parsed rows reach onPostExecute through rows, and
                // AsyncTask makes writes from doInBackground visible there.
                return null;
            }
        }.execute();
    }

    /**
     * getCorrectAnswersList method
     * loads the correct answers ranklist and fills the listview with it
     */
    public void getCorrectAnswersList() {
        new AsyncTask<Void, Void, String>() {
            ArrayList<PlayerScore> rows;
            /**
             * onPreExecute method
             * clears the arraylist if an entry already exists
             */
            protected void onPreExecute() {
                if (playerScoresCorrectAnswers != null) {
                    if (playerScoresCorrectAnswers.size() > 0) {
                        playerScoresCorrectAnswers.clear();
                    }
                }
            }

            /**
             * onPostExecute method
             * filling the listview with the parsed values
             * @param result result of the task
             */
            protected void onPostExecute(String result) {
                if (rows != null) {
                    playerScoresCorrectAnswers = rows;
                }
                if (rightAnswers.getTag().equals("1")) {
                    fillCorrectAnswers();
                }
            }

            /**
             * doInBackground method
             * requests the ranklist and parses the json response
             * @param params parameters
             * @return always null
             */
            protected String doInBackground(Void... params) {
                /** create an instance of the JSONParser class */
                JSONParser jsonParser = new JSONParser();
                /** send the request for the ranklist */
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_correct_answers, "GET", null, Common.accessToken);
                if (jsonStats != null) {
                    try {
                        /** retrieve HighscoreList array */
                        JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
                        /** create new player score array */
                        rows = new ArrayList<>();
                        /** iterate through the data array of the json request */
                        for (int i = 0; i < scoreArray.length(); i++) {
                            /** save the actual object and parse the information for the playerScoresCorrectAnswers arraylist */
                            JSONObject scoreObj = scoreArray.getJSONObject(i);
                            rows.add(new PlayerScore(scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore")));
                        }
                    } catch (JSONException e) {
                        /** print the stack trace, catch the exception */
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * getPointsGameList method
     * loads the points per game ranklist and fills the listview with it
     */
    public void getPointsGameList() {
        new AsyncTask<Void, Void, String>() {
            ArrayList<PlayerScore> rows;
            /**
             * onPreExecute method
             * clears the arraylist if an entry already exists
             */
            protected void onPreExecute() {
                if (playerScoresPointsGame != null) {
                    if (playerScoresPointsGame.size() > 0) {
                        playerScoresPointsGame.clear();
                    }
                }
            }

            /**
             * onPostExecute method
             * filling the listview with the parsed values
             * @param result result of the task
             */
            protected void onPostExecute(String result) {
                if (rows != null) {
                    playerScoresPointsGame = rows;
                }
                if (pointsGame.getTag().equals("1")) {
                    fillPointsGame();
                }
            }

            /**
             * doInBackground method
             * requests the ranklist and parses the json response
             * @param params parameters
             * @return always null
             */
            protected String doInBackground(Void... params) {
                /** create an instance of the JSONParser class */
                JSONParser jsonParser = new JSONParser();
                /** send the request for the ranklist */
                JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_avg_points, "GET", null, Common.accessToken);
                if (jsonStats != null) {
                    try {
                        /** retrieve HighscoreList array */
                        JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
                        /** create new player score arrays */
                        rows = new ArrayList<>();
                        /** iterate through the data array of the json request */
                        for (int i = 0; i < scoreArray.length(); i++) {
                            /** save the actual object and parse the information for the playerScoresPointsGame arraylist */
                            JSONObject scoreObj = scoreArray.getJSONObject(i);
                            rows.add(new PlayerScore(scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore")));
                        }
                    } catch (JSONException e) {
                        /** print the stack trace, catch the exception */
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * fillGamesWon method
     * filling the listview with won games ranklist
     */
    public void fillGamesWon() {
        // Each switch builds a new adapter over the cached list for that ranklist. Only the
        // ListView's current adapter changes, and the other lists stay in memory.
        adapter = new ScoreAdapter(context, playerScoresWonGames);
        listView.setAdapter(adapter);
    }

    /**
     * fillCorrectAnswers method
     * filling the listview with correct answers ranklist
     */
    public void fillCorrectAnswers() {
        adapter = new ScoreAdapter(context, playerScoresCorrectAnswers);
        listView.setAdapter(adapter);
    }

    /**
     * fillPointsGame
     * filling the listview with points per game ranklist
     */
    public void fillPointsGame() {
        adapter = new ScoreAdapter(context, playerScoresPointsGame);
        listView.setAdapter(adapter);
    }

    /**
     * ScoreAdapter class
     * the adapter for the custom score rows
     */
    public class ScoreAdapter extends BaseAdapter {

        // variables
        private Context mContext;
        private ArrayList<PlayerScore> playerScores = new ArrayList<>();
        private LayoutInflater l_Inflater;

        /**
         * Constructor
         *
         * @param c             context of the activity
         * @param playerScores arrayList with PlayerScore objects
         */
        public ScoreAdapter(Context c, ArrayList<PlayerScore> playerScores) {
            mContext = c;
            // The adapter keeps the caller's list itself, so a later onPreExecute clear on that
            // field's list also changes what this adapter holds.
            this.playerScores = playerScores;
            this.l_Inflater = LayoutInflater.from(c);
        }

        /**
         * getCount method
         *
         * @return number of elements of playerScores array, 0 if the list could not be loaded
         */
        public int getCount() {
            // A null list counts as 0 rows, so getView is never called against it.
            return playerScores == null ? 0 : playerScores.size();
        }

        /**
         * getItem method
         *
         * @param position position, personal implementation
         * @return null
         */
        public Object getItem(int position) {
            // getItem always returns null, so rows must be read from playerScores, not through the
            // adapter. getItemId is simply the position.
            return null;
        }

        /**
         * getItemId method
         *
         * @param position position of item to get his ID
         * @return item ID
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * getView method
         * updating the values of all rows
         *
         * @param position    position of the row
         * @param convertView initially null
         * @param parent      parent view
         * @return view
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row shows "rank. name" and the score as received. For example, rank 3 and the
            // name "user1" give "3. user1".
            ViewHolder holder;
            // check if view has been used before
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.player_score_adapter, null);
                holder = new ViewHolder();
                /**get every TextView from the layout file*/
                holder.rank_name = (TextView) convertView.findViewById(R.id.rank_name);
                holder.score = (TextView) convertView.findViewById(R.id.score);
                convertView.setTag(holder);
            } else {
                // The holder stored as the tag when the row was inflated spares the findViewById
                // calls on reuse. Every row view from this adapter carries one.
                holder = (ViewHolder) convertView.getTag();
            }
            /**create an playerScore object to get the values for each row*/
            final PlayerScore currPlayerScore = playerScores.get(position);
            /**method to fill all rows*/
            holder.rank_name.setText(String.format("%d. %s",currPlayerScore.playerRank, currPlayerScore.userName));
            holder.score.setText(currPlayerScore.score);
            // Both branches set a color because rows are recycled through convertView. Without the
            // else, a reused row that once showed the signed-in user would keep its green text for
            // another player.
            if (currPlayerScore.userName.equals(Common.userName)) {
                holder.rank_name.setTextColor(getResources().getColor(R.color.kickquiz_green));
                holder.score.setTextColor(getResources().getColor(R.color.kickquiz_green));
            } else {
                holder.rank_name.setTextColor(getResources().getColor(R.color.black));
                holder.score.setTextColor(getResources().getColor(R.color.black));
            }
            /** set a OnClickListener to the complete row */
            convertView.setOnClickListener(new View.OnClickListener() {
                // A new listener is set on every call and replaces the one a recycled row carried.
                // A click therefore opens the player now shown in the row, not the one it showed
                // before.
                @Override
                public void onClick(View v) {
                    // Tapping the signed-in user's own row does nothing. Any other row opens that
                    // player's profile and passes the name under the "userName" extra.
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
         * ViewHolder class
         * representing the rows of the score adapter
         */
        class ViewHolder {
            // variables
            TextView rank_name;
            TextView score;
        }
    }

    /**
     * PlayerScore class
     * model of one Score row
     */
    public class PlayerScore {
        /**
         * These fields are filled from the JSON keys Username, PlayerRank and PlayerScore.
         */
        public String userName;
        public int playerRank;
        public String score;

        /**
         * Constructor
         *
         * @param userName   name of the player
         * @param playerRank rank of the player in the ranklist
         * @param score      score of the player
         */
        public PlayerScore(String userName, int playerRank, String score) {
            this.userName = userName;
            this.playerRank = playerRank;
            this.score = score;
        }
    }
}
