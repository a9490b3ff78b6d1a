/*
 * Shows three highscore lists of the user's friends (won games, correct answers, points per game)
 * and lets the user switch between them with three tab-like text views. Each tab keeps its
 * selection in its view tag, "1" for selected and "0" otherwise, and a click sets its own tag to
 * "1" and the other two to "0". Each list is fetched by a background task with the stored access
 * token, cached in its own field, and shown by building a new ScoreAdapter over it. Tapping a row
 * other than the current user's opens that player's profile.
 */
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
import android.widget.ImageView;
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

public class GeneralFriendsStatisticsFragment extends Fragment
{
	ImageView back;
	TextView searchHeader, searchHeader2, wonGames, rightAnswers, pointsGame;
	ListView listView;
	Context context;
	Dialog dialog;
	ImageLoader imageLoader;
	ScoreAdapter adapter;
	
	/**
	 * One cached list per tab. Null means not loaded yet, so the tab's click handler starts a
	 * fetch instead of just showing the list.
	 */
	ArrayList<PlayerScore> playerScoresWonGames = null, playerScoresCorrectAnswers = null, playerScoresPointsGame = null;

	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.general_statistics_activity, container, false);
		
		context = getActivity();
		imageLoader = ImageLoader.getInstance(); 
		
		searchHeader = (TextView)view.findViewById(R.id.generally);
		searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		searchHeader.setText("Favoriten - ");
		
		searchHeader2 = (TextView)view.findViewById(R.id.statistic);
		searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		
		listView = (ListView) view.findViewById(R.id.listView);
		
		wonGames = (TextView) view.findViewById(R.id.wonGames);
		// Won games starts as the selected tab, which matches the fetch started at the end of this
		// method.
		wonGames.setTag("1");
		wonGames.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A click on the already selected tab does nothing. Otherwise this tab is painted
				// as selected and the other two as unselected, then its list is shown from the
				// cache or fetched.
				if(!wonGames.getTag().equals("1"))
				{
					wonGames.setTextColor(getResources().getColor(R.color.white));
					wonGames.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green));
					wonGames.setTag("1");
					
					rightAnswers.setTextColor(getResources().getColor(R.color.kickquiz_green));
					rightAnswers.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					rightAnswers.setTag("0");
					
					pointsGame.setTextColor(getResources().getColor(R.color.kickquiz_green));
					pointsGame.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_border_green_solid_white));
					pointsGame.setTag("0");
					
					if(playerScoresWonGames == null)
					{ getWonGamesList();	}
					else
					{ fillGamesWon(); }
				}
			}
		});
		
		// The won games listener above uses this field and pointsGame. That works because clicks
		// only arrive after onCreateView has assigned all three views.
		rightAnswers = (TextView) view.findViewById(R.id.rightAnswers);
		rightAnswers.setTag("0");
		rightAnswers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!rightAnswers.getTag().equals("1"))
				{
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
					{ getCorrectAnswersList(); }
					else
					{ fillCorrectAnswers(); }
				}
			}
		});
		
		pointsGame = (TextView) view.findViewById(R.id.pointsGame);
		pointsGame.setTag("0");
		pointsGame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!pointsGame.getTag().equals("1"))
				{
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
					{ getPointsGameList(); }
					else
					{ fillPointsGame(); }
				}
			}
		});
		
		// Loads the list of the tab selected at start. The other two lists load on their tab's
		// first click.
		getWonGamesList();
		
		return view;
	}
	
	/**
	 * Fetches the friends' highscores by won games on a background thread. Back on the main thread
	 * it stores the rows in playerScoresWonGames and shows them if that tab is selected.
	 */
	public void getWonGamesList()
	{
		new AsyncTask<Void, Void, String>()
		{
			ArrayList<PlayerScore> rows;
			@Override
			protected void onPreExecute()
			{
				// Empties the cached list in place before the request. The field itself is only
				// replaced when new rows arrive.
				if (playerScoresWonGames != null && playerScoresWonGames.size() > 0)
				{ playerScoresWonGames.clear(); }
			}
			
			@Override
		    protected void onPostExecute(String result)
			{
				// rows is null when the response was null or lacked the list, and then the field
				// keeps its current value.
				if(rows != null)
				{ playerScoresWonGames = rows; }
				// Shows the list only if this tab is still selected. A late response therefore
				// does not replace the list of a tab the user has switched to since.
				if(wonGames.getTag().equals("1"))
				{ fillGamesWon(); }
			}
			
			@Override
			protected String doInBackground(Void... params)
			{
				JSONParser jsonParser = new JSONParser();
				// Sends a GET with the bearer token from Common. A null response skips parsing, so
				// rows stays null.
				JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_won_quizzes_friends, "GET", null, Common.accessToken);
				if(jsonStats != null)
				{
					try
					{
						// A response without "HighscoreList" throws here, before rows is set. The
						// list then keeps its earlier value, either null or emptied.
						JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
						rows = new ArrayList<PlayerScore>();
						
						for(int i=0; i<scoreArray.length(); i++)
						{
							JSONObject scoreObj = scoreArray.getJSONObject(i);
							// Each entry needs Username, PlayerRank as an int, and PlayerScore
							// read as a string. A missing key throws and ends the loop, leaving
							// rows with the entries parsed so far, which are then stored and
							// shown.
							rows.add(new PlayerScore(scoreObj.getString("Username"), 
																	 scoreObj.getInt("PlayerRank"), 
																	 scoreObj.getString("PlayerScore")));
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				// The result is unused. onPostExecute puts rows into the field instead, which may
				// still be null, and the adapter shows null as an empty list.
				return null;
			}
		}.execute();
	}
	
	/**
	 * Same flow as getWonGamesList, but for the correct answers list, its field and the
	 * rightAnswers tab.
	 */
	public void getCorrectAnswersList()
	{
		new AsyncTask<Void, Void, String>()
		{
			ArrayList<PlayerScore> rows;
			@Override
			protected void onPreExecute()
			{
				if (playerScoresCorrectAnswers != null && playerScoresCorrectAnswers.size() > 0)
				{ playerScoresCorrectAnswers.clear(); }
			}
			
			@Override
		    protected void onPostExecute(String result)
			{
				if(rows != null)
				{ playerScoresCorrectAnswers = rows; }
				if(rightAnswers.getTag().equals("1"))
				{ fillCorrectAnswers(); }
			}
			
			@Override
			protected String doInBackground(Void... params)
			{
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_correct_answers_friends, "GET", null, Common.accessToken);
				if(jsonStats != null)
				{
					try
					{
						JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
						rows = new ArrayList<PlayerScore>();
						
						for(int i=0; i<scoreArray.length(); i++)
						{
							JSONObject scoreObj = scoreArray.getJSONObject(i);
							rows.add(new PlayerScore(scoreObj.getString("Username"), 
																		   scoreObj.getInt("PlayerRank"), 
																		   scoreObj.getString("PlayerScore")));
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Same flow as getWonGamesList, but for the points per game list, its field and the pointsGame
	 * tab.
	 */
	public void getPointsGameList()
	{
		new AsyncTask<Void, Void, String>()
		{
			ArrayList<PlayerScore> rows;
			@Override
			protected void onPreExecute()
			{
				if (playerScoresPointsGame != null && playerScoresPointsGame.size() > 0)
				{ playerScoresPointsGame.clear(); }
			}
			
			@Override
		    protected void onPostExecute(String result)
			{
				if(rows != null)
				{ playerScoresPointsGame = rows; }
				if(pointsGame.getTag().equals("1"))
				{ fillPointsGame(); }
			}
			
			@Override
			protected String doInBackground(Void... params)
			{
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonStats = jsonParser.makeHttpRequestWithBearer(Common.url_stats_highscores_by_avg_points_friends, "GET", null, Common.accessToken);
				if(jsonStats != null)
				{
					try
					{
						JSONArray scoreArray = jsonStats.getJSONArray("HighscoreList");
						rows = new ArrayList<PlayerScore>();
						
						for(int i=0; i<scoreArray.length(); i++)
						{
							JSONObject scoreObj = scoreArray.getJSONObject(i);
							rows.add(new PlayerScore(scoreObj.getString("Username"), 
																	   scoreObj.getInt("PlayerRank"), 
																	   scoreObj.getString("PlayerScore")));
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Builds a fresh adapter on each call rather than updating the old one. The list view then
	 * shows whatever list object the field holds now, including null, which shows as empty.
	 */
	public void fillGamesWon()
	{
		adapter = new ScoreAdapter(context, playerScoresWonGames);
		listView.setAdapter(adapter);
	}
	
	public void fillCorrectAnswers()
	{
		adapter = new ScoreAdapter(context, playerScoresCorrectAnswers);
		listView.setAdapter(adapter);
	}
	
	public void fillPointsGame()
	{
		adapter = new ScoreAdapter(context, playerScoresPointsGame);
		listView.setAdapter(adapter);
	}

	/**
	 * Turns a list of PlayerScore into rows with rank and name on one side and the score text on
	 * the other.
	 */
	public class ScoreAdapter extends BaseAdapter 
    {
		private Context mContext;
		private LayoutInflater l_Inflater;
		private ArrayList<PlayerScore> playerScores = new ArrayList<PlayerScore>();
	    	      
		public ScoreAdapter(Context c, ArrayList<PlayerScore> playerScores )
		{
			mContext = c;
			// Keeps the caller's list object itself. Later changes made to that list through the
			// fragment's field, such as clearing it, affect this adapter too.
			this.playerScores = playerScores;
			l_Inflater = LayoutInflater.from(c);
		}
	        
		public int getCount() 
		{
			// the list stays null when the request failed
			return playerScores == null ? 0 : playerScores.size();
		}
		
	    public Object getItem(int position) 
	    { return null; }
	    
	    public long getItemId(int position) 
	    { return position; }
	      
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	ViewHolder holder;
	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        if (convertView == null) 
	        {
	        	convertView = l_Inflater.inflate(R.layout.player_score_adapter, null);
	        	
	            holder = new ViewHolder();
	            holder.rank_name = (TextView)convertView.findViewById(R.id.rank_name);
	            holder.score = (TextView)convertView.findViewById(R.id.score);
	            
	            convertView.setTag(holder);
	        }
	        else
	        { holder = (ViewHolder) convertView.getTag(); }
	        
	        final PlayerScore currPlayerScore = playerScores.get(position);
	        // For rank 3 and user name kicker, the left text reads "3. kicker". The score string
	        // is shown exactly as it was parsed from the response.
	        holder.rank_name.setText(String.format("%d. %s", currPlayerScore.playerRank,currPlayerScore.userName));
	        holder.score.setText(currPlayerScore.score);
	        
	        // The current user's row is green and every other row is black. Both branches set the
	        // color because a recycled row would otherwise keep the color of its last use.
	        if(currPlayerScore.userName.equals(Common.userName))
	        {
	        	holder.rank_name.setTextColor(getResources().getColor(R.color.kickquiz_green));
	        	holder.score.setTextColor(getResources().getColor(R.color.kickquiz_green));
	        }
	        else
	        {
	        	holder.rank_name.setTextColor(getResources().getColor(R.color.black));
	        	holder.score.setTextColor(getResources().getColor(R.color.black));
	        }
	        
	        // The listener is set again on each bind, so a recycled row opens the player it shows
	        // now and not the one it showed before. The current user's own row ignores clicks.
	        convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!currPlayerScore.userName.equals(Common.userName))
					{
						// The profile screen receives the tapped player's name under the extra key
						// "userName".
						Intent intent = new Intent(context, UserProfileActivity.class);
						intent.putExtra("userName", currPlayerScore.userName);
						startActivity(intent);
					}
				}
			});
	        
	        return convertView;
	    }
	    
	    /**
	     * Holds the two text views of one row. It is stored as the row view's tag so it can be
	     * recovered when the row is reused.
	     */
	    class ViewHolder
	    {
	    	TextView rank_name;
	    	TextView score;
	    }
    }
	
	/**
	 * One parsed highscore entry. The score stays a string, so the adapter prints it without any
	 * number formatting.
	 */
	public class PlayerScore
	{
		public String userName;
		public int playerRank;
		public String score;
		
		public PlayerScore(String userName, int playerRank, String score)
		{
			this.userName = userName;
			this.playerRank = playerRank;
			this.score = score;
		}
	}
}
