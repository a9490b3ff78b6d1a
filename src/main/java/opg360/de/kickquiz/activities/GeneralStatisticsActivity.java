/*
 * Shows three server-side leaderboards (won games, correct answers, and the ranking behind the
 * avg-points URL) in one ListView, switched by three TextView tabs. Each tab's tag is "1" when it
 * is selected and "0" otherwise, and each tab caches its own list field. A list is fetched with an
 * AsyncTask using the bearer token in Common.accessToken, stored on the UI thread, and shown only
 * if its tab is still selected. ScoreAdapter shows rank, name and score, highlights the signed-in
 * user, and opens UserProfileActivity for any other player's row.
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

public class GeneralStatisticsActivity extends Activity {
	Context context;
	
	ImageLoader imageLoader;
	
	ListView listView;
	
	ScoreAdapter adapter;
	
	ImageView back;
	
	TextView searchHeader;
	TextView searchHeader2;
	TextView wonGames;
	TextView rightAnswers;
	TextView pointsGame;
	
	EditText search;
	
	Dialog dialog;
	
	/**
	 * One cached list per tab; null means it has never been filled, and the tab listeners test for
	 * null to choose between fetching and reusing.
	 */
	ArrayList<PlayerScore> playerScoresWonGames = null;
	ArrayList<PlayerScore> playerScoresCorrectAnswers = null;
	ArrayList<PlayerScore> playerScoresPointsGame = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_statistics_activity);

		context = this;
		imageLoader = ImageLoader.getInstance();
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GeneralStatisticsActivity.this.finish();
				
			}
		});
		
		searchHeader = (TextView) findViewById(R.id.generally);
		searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		searchHeader2 = (TextView) findViewById(R.id.statistic);
		searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		
		listView = (ListView) findViewById(R.id.listView);
		
		wonGames = (TextView) findViewById(R.id.wonGames);
		// Won games starts selected, matching the fetch at the end of onCreate.
		wonGames.setTag("1");
		// This listener touches rightAnswers and pointsGame, which are assigned further down; that
		// works because clicks can only arrive after onCreate returns.
		wonGames.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Tapping the selected tab does nothing; otherwise the three tags are rewritten,
				// for example won games "1" to "0" and right answers "0" to "1", so exactly one
				// tab stays marked.
				if(!wonGames.getTag().equals("1")) {
					wonGames.setTextColor(getResources().getColor(R.color.white));
					wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
					wonGames.setTag("1");
					
					rightAnswers.setTextColor(getResources().getColor(R.color.kickquiz_green));
					rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					rightAnswers.setTag("0");
					
					pointsGame.setTextColor(getResources().getColor(R.color.kickquiz_green));
					pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					pointsGame.setTag("0");
					
					// A list that is still null, such as after a first fetch that got no response,
					// is requested again on the next tap.
					if(playerScoresWonGames == null)
						getWonGamesList();
					else
						fillGamesWon();
				}
			}
		});
		
		rightAnswers = (TextView) findViewById(R.id.rightAnswers);
		rightAnswers.setTag("0");
		rightAnswers.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if(!rightAnswers.getTag().equals("1")) {
					rightAnswers.setTextColor(getResources().getColor(R.color.white));
					rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
					rightAnswers.setTag("1");
					
					wonGames.setTextColor(getResources().getColor(R.color.kickquiz_green));
					wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					wonGames.setTag("0");
					
					pointsGame.setTextColor(getResources().getColor(R.color.kickquiz_green));
					pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					pointsGame.setTag("0");
					
					if(playerScoresCorrectAnswers == null)
						getCorrectAnswersList();
					else
						fillCorrectAnswers();
				}
			}
		});
		
		pointsGame = (TextView) findViewById(R.id.pointsGame);
		pointsGame.setTag("0");
		pointsGame.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if(!pointsGame.getTag().equals("1")) {
					pointsGame.setTextColor(getResources().getColor(R.color.white));
					pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
					pointsGame.setTag("1");
					
					wonGames.setTextColor(getResources().getColor(R.color.kickquiz_green));
					wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					wonGames.setTag("0");
					
					rightAnswers.setTextColor(getResources().getColor(R.color.kickquiz_green));
					rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					rightAnswers.setTag("0");
					
					if(playerScoresPointsGame == null)
						getPointsGameList();
					else
						fillPointsGame();
				}
			}
		});
		
		// The first load runs last, after every tab view is assigned, because its onPostExecute
		// reads the wonGames tag.
		getWonGamesList();
	}
	
	/**
	 * One leaderboard row. The rank comes from the server, not from the row's position, and the
	 * score stays a string that is shown exactly as received.
	 */
	public class PlayerScore {
		public String userName;
		public int playerRank;
		public String score;
		
		public PlayerScore(String userName, int playerRank, String score) {
			this.userName = userName;
			this.playerRank = playerRank;
			this.score = score;
		}
	}
	
	/**
	 * Loads the won-games ranking off the UI thread and shows it once the request ends, whether or
	 * not it succeeded, unless another tab has been selected meanwhile.
	 */
	public void getWonGamesList() {
		new AsyncTask<Void, Void, String>() {
			// Filled in the background thread and handed to the activity field only in
			// onPostExecute, which runs on the UI thread.
			ArrayList<PlayerScore> rows;
			@Override
			protected void onPreExecute() {
				if(playerScoresWonGames != null && playerScoresWonGames.size() > 0)
					playerScoresWonGames.clear();
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(rows != null)
					playerScoresWonGames = rows;
				// If the user switched tabs while this request ran, the rows are only cached; they
				// are shown when this tab is selected again.
				if(wonGames.getTag().equals("1"))
					fillGamesWon();
			}

			@Override
			protected String doInBackground(Void... params) {
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_won_quizzes, "GET", null, Common.accessToken);
				if(jsonStats != null) {
					try {
						JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
						
						// The field is replaced (in onPostExecute) only after "HighscoreList" was
						// read; if that key is missing, the field keeps its previous value, and if
						// an entry fails to parse, it holds the entries before it.
						rows = new ArrayList<PlayerScore>();
						for(int i=0; i < scoreArray.length(); i++) {
							JSONObject scoreObj = scoreArray.getJSONObject(i);
							rows.add(new PlayerScore(scoreObj.getString("Username"), scoreObj.getInt("PlayerRank"), scoreObj.getString("PlayerScore")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The result is always null; onPostExecute ignores it and puts the rows filled
				// here into the field.
				return null;
			}
		}.execute();
	}
	
	/**
	 * Works like getWonGamesList but uses the correct-answers URL and shows its result only while
	 * the rightAnswers tab is selected.
	 */
	public void getCorrectAnswersList() {
		new AsyncTask<Void, Void, String>() {
			ArrayList<PlayerScore> rows;
			@Override
			protected void onPreExecute() {
				if(playerScoresCorrectAnswers != null && playerScoresCorrectAnswers.size() > 0)
					playerScoresCorrectAnswers.clear();
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Without this check, a failed request would replace a good cached list with null.
				if(rows != null)
					playerScoresCorrectAnswers = rows;
				if(rightAnswers.getTag().equals("1"))
					fillCorrectAnswers();
			}

			@Override
			protected String doInBackground(Void... params) {
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_correct_answers, "GET", null, Common.accessToken);
				if(jsonStats != null) {
					try {
						JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
						
						rows = new ArrayList<PlayerScore>();
						for(int i=0; i < scoreArray.length(); i++) {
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
	 * Works like getWonGamesList but uses the avg-points URL and shows its result only while the
	 * pointsGame tab is selected.
	 */
	public void getPointsGameList() {
		new AsyncTask<Void, Void, String>() {
			ArrayList<PlayerScore> rows;
			@Override
			protected void onPreExecute() {
				if(playerScoresPointsGame != null && playerScoresPointsGame.size() > 0)
					playerScoresPointsGame.clear();
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(rows != null)
					playerScoresPointsGame = rows;
				if(pointsGame.getTag().equals("1"))
					fillPointsGame();
			}

			@Override
			protected String doInBackground(Void... params) {
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_avg_points, "GET", null, Common.accessToken);
				if(jsonStats != null) {
					try {
						JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
						
						rows = new ArrayList<PlayerScore>();
						for(int i=0; i < scoreArray.length(); i++) {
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
	 * A new adapter is built around the cached list object itself, so switching back to a tab
	 * shows it without a new request.
	 */
	public void fillGamesWon() {
		adapter = new ScoreAdapter(context, playerScoresWonGames);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Same as fillGamesWon, for the correct-answers list.
	 */
	public void fillCorrectAnswers() {
		adapter = new ScoreAdapter(context, playerScoresCorrectAnswers);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Same as fillGamesWon, for the points list.
	 */
	public void fillPointsGame() {
		adapter = new ScoreAdapter(context, playerScoresPointsGame);
		listView.setAdapter(adapter);
	}

	/**
	 * Binds PlayerScore rows to the player_score_adapter layout. It reads the outer activity's
	 * context and resources for colours and for starting the profile activity.
	 */
	public class ScoreAdapter extends BaseAdapter {
		private ArrayList<PlayerScore> playerScores = new ArrayList<PlayerScore>();
		private Context mContext;
		private LayoutInflater l_Inflater;

		public ScoreAdapter(Context c, ArrayList<PlayerScore> playerScores) {
			mContext = c;
			this.playerScores = playerScores;
			l_Inflater = LayoutInflater.from(c);
		}

		public int getCount() {
			// the list stays null when the request failed
			return playerScores == null ? 0 : playerScores.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			View v = convertView;
			// Uses the view-holder pattern: a new row is inflated and its two TextViews are looked
			// up once, while a recycled row takes them from its tag.
			if (v == null) {
				v = l_Inflater.inflate(R.layout.player_score_adapter, null);
				holder = new ViewHolder();
				
				holder.rank_name = (TextView) v.findViewById(R.id.rank_name);
				holder.score = (TextView) v.findViewById(R.id.score);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// The ListView only asks for positions below getCount, so this get stays in range
			// whenever the list is non-null.
			final PlayerScore currPlayerScore = playerScores.get(position);
			
			// For example, rank 3 and user name "player1" give "3. player1".
			holder.rank_name.setText(String.format("%d. %s", currPlayerScore.playerRank, currPlayerScore.userName));
			holder.score.setText(currPlayerScore.score);
			
			// Both branches set a colour because a recycled row would otherwise keep the green of
			// an earlier row.
			if(currPlayerScore.userName.equals(Common.userName)) {
				holder.rank_name.setTextColor(getResources().getColor(R.color.kickquiz_green));
				holder.score.setTextColor(getResources().getColor(R.color.kickquiz_green));
			}
			else {
				holder.rank_name.setTextColor(getResources().getColor(R.color.black));
				holder.score.setTextColor(getResources().getColor(R.color.black));
			}
			
			// The listener is set again on every bind so that it captures this row's PlayerScore
			// and not the row the view showed before. Tapping your own row does nothing.
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!currPlayerScore.userName.equals(Common.userName)) {
						Intent intent = new Intent(context, UserProfileActivity.class);
						intent.putExtra("userName", currPlayerScore.userName);
						startActivity(intent);
					}
				}
			});

			return v;
		}

		class ViewHolder {
			TextView rank_name;
			TextView score;
		}
	}
}
