/*
 * Lists the high score races the server returns and opens the detail screen for a tapped race.
 * onCreate starts one background load that appends each element of the reply's "HiRaces" array to
 * highScoreRaceList, and onPostExecute then attaches ListAdapterRaces, which reads that list for
 * every row. Each row shows the title, description, leader, the player's better rank and the end
 * day. A click passes the race id as "RaceID" to HighScoreRaceActivity.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.HighScoreRace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScoreRaceOverviewActivity extends Activity 
{
	Dialog dialog;
	Context context;
	
	ListView highscoreList;
	ImageView thumb;
	/**
	 * Only appended to, by the load that onCreate starts.
	 */
	ArrayList<HighScoreRace> highScoreRaceList = new ArrayList<HighScoreRace>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscorerace_overview_activity);
		
		ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
            	finish();
            }
        });
        
		context = this;

		highscoreList = (ListView) findViewById(R.id.listHighScoreRace);

		getHighScoreOverView();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A progress dialog still showing (e.g. the screen turned while loading) closes with the screen.
		dialog.dismiss();
	}

	public void getHighScoreOverView()
	{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {

				dialog = ProgressDialog.show(context, null, "Lädt...", true);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();

				// The adapter is attached even after a failed request, which gives an empty list;
				// races parsed before a JSONException stay in the list.
				highscoreList.setAdapter(new ListAdapterRaces(context));
			}
			
			@Override
			protected String doInBackground(Void... v1) {

				JSONParser jsonParser = new JSONParser();
				JSONObject json = jsonParser.makeHttpRequestWithBearer(
						Common.url_get_high_race_overview, "GET", null, Common.accessToken);

				if (json != null) {
					try {
						// A missing "HiRaces" key or a bad element ends the loop with a logged
						// JSONException.
						JSONArray raceArray = json.getJSONArray("HiRaces");

						for (int i = 0; i < raceArray.length(); i++) {
							JSONObject currRace = raceArray.getJSONObject(i);
							highScoreRaceList.add(new HighScoreRace(currRace));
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
	 * Shows only "(day.month.)", both padded to two digits; a string that fails to parse shows the
	 * current day.
	 */
	public String getDateFormatted(String date)
	{
		Calendar cal = Calendar.getInstance();
		
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
					Locale.GERMANY);
			cal.setTime(sdf.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return String.format("(%02d.%02d.)", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1);
	}
	
	/**
	 * Rows of highScoreRaceList; every getView call sets a new click listener, because a recycled
	 * row can show a different race.
	 */
	public class ListAdapterRaces extends BaseAdapter {
		private LayoutInflater l_Inflater;

		public ListAdapterRaces(Context context) {
			l_Inflater = LayoutInflater.from(context);
		}

		// How many items are in the data set represented by this Adapter.
		@Override
		public int getCount() {
			return highScoreRaceList.size();
		}

		// Get the data item associated with the specified position in the data
		// set.
		@Override
		public Object getItem(int position) {
			return highScoreRaceList.get(position);
		}

		// Get the row id associated with the specified position in the list.
		@Override
		public long getItemId(int position) {
			return position;
		}

		// Get a View that displays the data at the specified position in the
		// data set.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = l_Inflater.inflate(R.layout.high_score_race_adapter, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.leader = (TextView) convertView.findViewById(R.id.leader);
				holder.yourPlace = (TextView) convertView.findViewById(R.id.yourPlace);
				holder.expiryDate = (TextView) convertView.findViewById(R.id.expiryDate);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Declared final so the click listener below captures this row's race.
			final HighScoreRace currRace = highScoreRaceList.get(position);

			holder.name.setText(currRace.title);
			holder.description.setText(currRace.description);
			
			// The first entry of highScores is shown as the leader; a race without scores has none.
			if (currRace.highScores != null && currRace.highScores.size() > 0)
				holder.leader.setText(String.format("1.: %s", currRace.highScores.get(0).userName));
			else
				holder.leader.setText("");
			
			String currentRank = "";
			boolean isSaved = false;
			
			// Same rank choice as on the detail screen: the smaller positive rank wins, the saved
			// one on a tie, and an asterisk marks an unsaved rank. For example, saved 4 and
			// unsaved 2 show "Du bist 2.!*".
			if (currRace.rankSaved > 0 && currRace.rankUnsaved > 0)
			{
				if (currRace.rankSaved <= currRace.rankUnsaved)
				{
					currentRank = String.valueOf(currRace.rankSaved);
					isSaved = true;
				}
				else
				{
					currentRank = String.valueOf(currRace.rankUnsaved);
					isSaved = false;
				}
			}
			else if (currRace.rankSaved > 0)
			{
				currentRank = String.valueOf(currRace.rankSaved);
				isSaved = true;
			}
			else if (currRace.rankUnsaved > 0)
			{
				currentRank = String.valueOf(currRace.rankUnsaved);
				isSaved = false;
			}
			
			if (!currentRank.isEmpty())
			{
				if (isSaved)
					holder.yourPlace.setText(String.format("Du bist %s.!", currentRank));
				else
					holder.yourPlace.setText(String.format("Du bist %s.!*", currentRank));
				
			}
			else
			{
				holder.yourPlace.setText("Du nimmst nicht teil.");
			}
			
			holder.expiryDate.setText(getDateFormatted(currRace.expireDate));

			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View paramView)
				{
					Intent intent = new Intent(context, HighScoreRaceActivity.class);
					// HighScoreRaceActivity reads this extra with getInt in its onCreate.
					intent.putExtra("RaceID", currRace.id);
					startActivity(intent);
				}
			});
			
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView description;
			TextView leader;
			TextView yourPlace;
			TextView expiryDate;
			ImageView imageView;
			LinearLayout line;
		}
	}
}
