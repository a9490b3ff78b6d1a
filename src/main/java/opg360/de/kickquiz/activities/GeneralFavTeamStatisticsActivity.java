/*
 * Shows three fan high-score rankings in one list, switched by three tab-like text views: won
 * games, right answers and points per game. Each tab keeps its selection in its view tag ("1"
 * selected, "0" not) and its rows in its own list field, which stays null until an AsyncTask has
 * fetched and parsed that ranking. A click on an unselected tab restyles all three tabs, then
 * either starts the fetch or, when the list is cached, rebinds it at once; a finished fetch binds
 * its list only if its tab is still selected. ScoreAdapter turns PlayerScore rows into list items
 * and loads each logo through the shared ImageLoader.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class GeneralFavTeamStatisticsActivity extends Activity {
	ImageView back;
	Context context;
	TextView searchHeader, searchHeader2, wonGames, rightAnswers, pointsGame;
	ListView listView;
	ScoreAdapter adapter;
	EditText search;
	Dialog dialog;
	ImageLoader imageLoader;
	
	/**
	 * Cached rows per ranking, one field per tab. Null means not fetched yet, or the fetch got no
	 * response or no HighscoreList, and null is what makes a tab click start a new fetch.
	 */
	ArrayList<PlayerScore> playerScoresWonGames = null;
	ArrayList<PlayerScore> playerScoresCorrectAnswers = null;
	ArrayList<PlayerScore> playerScoresPointsGame = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_statistics_activity);

		// The activity itself, used for the typefaces and as the adapters' context.
		context = this;
		imageLoader = ImageLoader.getInstance();

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		searchHeader = (TextView) findViewById(R.id.generally);
		searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		searchHeader.setText("Fan - ");
		
		searchHeader2 = (TextView) findViewById(R.id.statistic);
		searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		
		listView = (ListView) findViewById(R.id.listView);
		
		wonGames = (TextView) findViewById(R.id.wonGames);
		// Won games starts selected, matching the getWonGamesList call at the end of onCreate; the
		// other two tabs start at "0".
		wonGames.setTag("1");
		wonGames.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A click on the already selected tab does nothing. The handler refers to
				// rightAnswers and pointsGame, which are assigned further down in onCreate; this
				// works because clicks arrive only after onCreate has returned.
				if (!wonGames.getTag().equals("1")){
					
					wonGames.setTextColor(getResources().getColor(R.color.white));
					wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
					wonGames.setTag("1");
					
					rightAnswers.setTextColor(getResources().getColor(R.color.kickquiz_green));
					rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					rightAnswers.setTag("0");
					
					pointsGame.setTextColor(getResources().getColor(R.color.kickquiz_green));
					pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					pointsGame.setTag("0");
					
					// Null means no rows are cached, so a fetch starts and its onPostExecute binds
					// the list itself; otherwise the cached list is rebound without a request.
					if (playerScoresWonGames == null){
						getWonGamesList();
					}else {
						fillGamesWon();
					}
				}
			}
		});
		
		rightAnswers = (TextView) findViewById(R.id.rightAnswers);
		rightAnswers.setTag("0");
		rightAnswers.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same pattern as the won-games tab: this tab takes tag "1", the other two get
				// "0", then playerScoresCorrectAnswers is fetched or reused.
				if (!rightAnswers.getTag().equals("1")){
					
					rightAnswers.setTextColor(getResources().getColor(R.color.white));
					rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
					rightAnswers.setTag("1");
					
					wonGames.setTextColor(getResources().getColor(R.color.kickquiz_green));
					wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					wonGames.setTag("0");
					
					pointsGame.setTextColor(getResources().getColor(R.color.kickquiz_green));
					pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					pointsGame.setTag("0");
					
					if (playerScoresCorrectAnswers == null){
						getCorrectAnswersList();
					}else {
						fillCorrectAnswers();
					}
				}
			}
		});
		
		pointsGame = (TextView) findViewById(R.id.pointsGame);
		pointsGame.setTag("0");
		pointsGame.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same pattern again, for playerScoresPointsGame.
				if (!pointsGame.getTag().equals("1")){
					
					pointsGame.setTextColor(getResources().getColor(R.color.white));
					pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
					pointsGame.setTag("1");
					
					wonGames.setTextColor(getResources().getColor(R.color.kickquiz_green));
					wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					wonGames.setTag("0");
					
					rightAnswers.setTextColor(getResources().getColor(R.color.kickquiz_green));
					rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					rightAnswers.setTag("0");
					
					if (playerScoresPointsGame == null){
						getPointsGameList();
					}else {
						fillPointsGame();
					}
				}
			}
		});
		
		// Loads the default tab's ranking; its onPostExecute binds it because wonGames is already
		// tagged "1".
		getWonGamesList();
	}
	
	/**
	 * Fetches the won-games fan ranking off the UI thread, with Common.accessToken as bearer
	 * token, and caches it in playerScoresWonGames.
	 */
	public void getWonGamesList () {
		new AsyncTask<Void, Void, String> () {
			ArrayList<PlayerScore> rows;

			@Override
			protected void onPreExecute() {
				// Clears only a non-empty cached list and keeps the field pointing at it, so if
				// this request then fails the tab shows an empty list that counts as cached rather
				// than null.
				if (playerScoresWonGames != null && playerScoresWonGames.size() > 0){
					playerScoresWonGames.clear();
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread after doInBackground, which filled rows. The list is still
				// null if the request returned null or had no "HighscoreList", and the adapter then
				// shows no rows. It is shown only while its tab is still the selected one.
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
				JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_won_quizzes_favteam, "GET",
						null, Common.accessToken);

				if (jsonStats != null) {
					try {
						// getJSONArray throws JSONException when the key is missing, which jumps
						// to the catch before rows is created and leaves rows null.
						JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
						// rows is assigned before the loop, so entries parsed before a
						// JSONException stay in it. That partial list is not null, so it is kept
						// as the cache and never fetched again.
						rows =  new ArrayList<PlayerScore>();
						for (int i=0; i < scoreArray.length(); i++) {
							JSONObject scoreObj = scoreArray.getJSONObject(i);
							// Each entry needs Username, PlayerRank (read as an int), PlayerScore
							// and PlayerLogoURL; a missing key throws and ends the loop. The score
							// is kept as a string and shown as it is.
							rows.add(new PlayerScore (scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore"), scoreObj.getString("PlayerLogoURL")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
				// The result is unused; onPostExecute takes rows into the field on the UI thread,
				// so the adapter never sees a list that is still being filled.
				return null;
			}
		}.execute();
	}
	
	/**
	 * Same flow as getWonGamesList, for the correct-answers ranking, with its own cache field and
	 * tab check.
	 */
	public void getCorrectAnswersList () {
		new AsyncTask<Void, Void, String> () {
			ArrayList<PlayerScore> rows;

			@Override
			protected void onPreExecute() {
				if (playerScoresCorrectAnswers != null && playerScoresCorrectAnswers.size() > 0){
					playerScoresCorrectAnswers.clear();
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				// A failed request leaves rows null, so the field keeps its previous value.
				if (rows != null) {
					playerScoresCorrectAnswers = rows;
				}
				// If the user switched tabs meanwhile, the rows stay cached and are bound on the
				// next click of this tab.
				if (rightAnswers.getTag().equals("1")) {
					fillCorrectAnswers();
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_correct_answers_favteam, "GET",
						null, Common.accessToken);

				if (jsonStats != null) {
					try {
						JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
						rows =  new ArrayList<PlayerScore>();
						for (int i=0; i < scoreArray.length(); i++) {
							JSONObject scoreObj = scoreArray.getJSONObject(i);
							rows.add(new PlayerScore (scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore"), scoreObj.getString("PlayerLogoURL")));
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
	 * Same flow as getWonGamesList, for the points-game ranking, with its own cache field and tab
	 * check.
	 */
	public void getPointsGameList () {
		new AsyncTask<Void, Void, String> () {
			ArrayList<PlayerScore> rows;

			@Override
			protected void onPreExecute() {
				if (playerScoresPointsGame != null && playerScoresPointsGame.size() > 0){
					playerScoresPointsGame.clear();
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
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
				JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_avg_points_favteam, "GET",
						null, Common.accessToken);

				if (jsonStats != null) {
					try {
						JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
						rows =  new ArrayList<PlayerScore>();
						for (int i=0; i < scoreArray.length(); i++) {
							JSONObject scoreObj = scoreArray.getJSONObject(i);
							rows.add(new PlayerScore (scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore"), scoreObj.getString("PlayerLogoURL")));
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
	 * Wraps the cached list in a fresh adapter and swaps it into the list view. The adapter stores
	 * the same list object as the field, not a copy, and a null field gives an empty list view.
	 */
	public void fillGamesWon () {
		adapter = new ScoreAdapter(context, playerScoresWonGames);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Same as fillGamesWon, for the correct-answers list.
	 */
	public void fillCorrectAnswers () {
		adapter = new ScoreAdapter(context, playerScoresCorrectAnswers);
		listView.setAdapter(adapter);
	}

	/**
	 * Same as fillGamesWon, for the points-game list.
	 */
	public void fillPointsGame () {
		adapter = new ScoreAdapter(context, playerScoresPointsGame);
		listView.setAdapter(adapter);
	}
	
	/**
	 * One ranking row as parsed from a HighscoreList entry.
	 */
	public class PlayerScore {
		public String userName;
		public int playerRank;
		public String score;
		public String imageURL;
		
		public PlayerScore (String userName, int playerRank, String score, String imageURL) {
			this.userName = userName;
			this.playerRank = playerRank;
			this.score = score;
			this.imageURL = imageURL;
		}
	}

	/**
	 * Binds a PlayerScore list to rows inflated from team_score_adapter. It is an inner class, so
	 * getView uses the activity's imageLoader.
	 */
	public class ScoreAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * The initial empty list is replaced by whatever the constructor gets, which may be null.
		 */
		private ArrayList<PlayerScore> playerScores = new ArrayList<PlayerScore>();
		private LayoutInflater l_Inflater;

		public ScoreAdapter(Context c, ArrayList<PlayerScore> playerScores) {
			mContext = c;
			this.playerScores = playerScores;
			l_Inflater = LayoutInflater.from(c);
		}

		public int getCount() {
			// The list stays null when the request failed
			return playerScores == null ? 0 : playerScores.size();
		}

		/**
		 * No item objects are exposed; callers get null here, and the id is just the row position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds the four child views of one row. It is stored as the row's tag, so a recycled row
		 * skips the findViewById lookups.
		 */
		class ViewHolder {
			TextView club_name, rank_name, score;
			ImageView image;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// General ListView optimization code.
			if (convertView == null) {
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
			
			// position is always below getCount, so with a null list this line is never reached.
			PlayerScore currPlayerScore = playerScores.get(position);
			
			// The rank is printed with a trailing dot, so rank 3 shows as "3.".
			holder.rank_name.setText(String.valueOf(currPlayerScore.playerRank) + ".");
			// Runs on every bind, recycled rows included, so each row's image view is pointed at
			// its own logo URL.
			imageLoader.displayImage(currPlayerScore.imageURL, holder.image);
			holder.club_name.setText(currPlayerScore.userName);
			holder.score.setText(currPlayerScore.score);

			return convertView;
		}
	}

}
