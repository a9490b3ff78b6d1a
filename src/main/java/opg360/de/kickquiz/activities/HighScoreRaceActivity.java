/*
 * Shows one high score race, chosen by the "RaceID" extra: it loads the race from the server,
 * lists its scorers and lets the player start, continue or save a run. onCreate starts two
 * independent background loads, the player's coin balance into coins and the race status into
 * highScoreRace. The status load runs again on every onRestart and after each save, and its
 * onPostExecute builds a new list adapter and calls fillViews. fillViews, the adapter and every
 * click handler read the shared highScoreRace, so none of them may run before a status load has
 * set it.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.highscorequestions.HighScoreQuestionActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.HighScoreRace;
import opg360.de.kickquiz.object.HighScores;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScoreRaceActivity extends Activity {

	/**
	 * Progress dialog of the latest status or save load; each load overwrites it when it starts.
	 */
	Dialog dialog;
	Context context;

	ListView listHighScoreRace;
	
	/**
	 * Race from the last status request; null while a status load runs and after a failed one.
	 */
	HighScoreRace highScoreRace = null;
	/**
	 * Race id from the launching intent, used as the last segment of the status URL.
	 */
	int raceID;
	Button startRace;
	Button saveCurrRace;
	TextView currentScore;
	
	Button cancelCurrRace;
	
	/**
	 * Player's coin balance; stays -1 until the coin request succeeds, so a click before then
	 * counts as too few coins whenever the race costs coins.
	 */
	int coins = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscorerace_activity);

		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		context = this;
		
		listHighScoreRace = (ListView) findViewById(R.id.listHighScoreRace);
		// Assumes the caller put an int "RaceID" extra, as the overview list does; getExtras()
		// returns null when the intent has no extras.
		raceID = getIntent().getExtras().getInt("RaceID");
		
		startRace = (Button) findViewById(R.id.startRace);
		saveCurrRace = (Button) findViewById(R.id.saveCurrRace);
		cancelCurrRace = (Button) findViewById(R.id.cancelCurrRace);
		
		// Both requests run in parallel; coins is read only when the start button is clicked, so
		// the coin reply need not arrive first.
		this.getNumberOfCoins();
		this.getHighScoreRaceStatus();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning from the question or coin screen reloads the race, so the scores and button
		// labels match the server.
		this.getHighScoreRaceStatus();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A progress dialog still showing (e.g. the screen turned while loading) closes with the screen.
		dialog.dismiss();
	}
	
	public void getHighScoreRaceStatus()
	{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {

				dialog = ProgressDialog.show(context, null, "Lädt...", true);
				
				// Cleared before the request so that a failed reload closes the screen instead of
				// showing the previous race.
				highScoreRace = null;
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();

				// Without a race (failed or malformed reply) there is nothing to show: the screen closes.
				if (highScoreRace == null) { finish(); return; }

				// A new adapter on each load, because the adapter reads highScoreRace and each
				// load replaces it.
				listHighScoreRace.setAdapter(new ListAdapterScorer(context));
				
				fillViews();
			}
			
			@Override
			protected String doInBackground(Void... v1) {

				JSONParser jsonParser = new JSONParser();
				// For example, raceID 12 appends "/12" to Common.url_get_high_race_status.
				JSONObject json = jsonParser.makeHttpRequestWithBearer(
						String.format("%s/%d", Common.url_get_high_race_status, raceID), "GET", null, Common.accessToken);

				if (json != null) {
					try {
						// Only the "HiRace" object of the reply is parsed; a missing key throws
						// JSONException, which is logged and leaves highScoreRace null.
						highScoreRace = new HighScoreRace(json
								.getJSONObject("HiRace"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The result string is not used; the outcome travels through highScoreRace.
				return null;
			}
		}.execute();
	}
	
	/**
	 * Sets the start button by expiry and unsaved score, wires the save rule, and fills the score,
	 * title, end time and rank texts; requires highScoreRace to be non-null.
	 */
	public void fillViews()
	{		
		if (!isExpired(highScoreRace.expireDate))
		{
			// An unsaved score that is empty, "null" or "0" means no run is in progress, so the
			// button starts a new race, which may cost coins; any other value continues the
			// current run for free.
			if (highScoreRace.scoreUnsaved.isEmpty() || highScoreRace.scoreUnsaved.equals("null") || highScoreRace.scoreUnsaved.equals("0"))
			{
				startRace.setText("RACE\nSTARTEN");
				startRace.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View paramView)
					{
						// For a paid race the player must hold strictly more coins than the price:
						// at price 10, 11 coins ask for confirmation, while 10 coins, or -1 before
						// the balance arrives, open the coin screen.
						if (highScoreRace.numberOfCoinsPerGame > 0) {
							if (coins > highScoreRace.numberOfCoinsPerGame) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					 
								alertDialogBuilder.setTitle("Kosten: " + highScoreRace.numberOfCoinsPerGame + " Coins");

								alertDialogBuilder
									.setMessage(String.format("Bist Du dir sicher, dass Du an diesem Race teilnehmen möchtest? Dir werden %d Coins von deinem Spielerkonto abgezogen.",
							 														highScoreRace.numberOfCoinsPerGame))
									.setCancelable(false)
									.setPositiveButton("Fortfahren",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {										
											// The question screen receives the race id and the
											// current unsaved score string.
											Intent intent = new Intent(context, HighScoreQuestionActivity.class);
											intent.putExtra("RaceID", highScoreRace.id);
											intent.putExtra("currScore", highScoreRace.scoreUnsaved);
											startActivity(intent);
										}
									  })
									.setNegativeButton("Abbrechen",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									});
								
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show();
								
							} else {
								Intent intent = new Intent(context, GetCoinsActivity.class);
								startActivity(intent);
							}
						}
						else {
							// A price of 0 or below starts the race without a confirmation dialog.
							Intent intent = new Intent(context, HighScoreQuestionActivity.class);
							intent.putExtra("RaceID", highScoreRace.id);
							intent.putExtra("currScore", highScoreRace.scoreUnsaved);
							startActivity(intent);
						}
					}
				});
			}
			else
			{
				startRace.setText("RACE\nFORTSETZEN");
				startRace.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View paramView)
					{
						Intent intent = new Intent(context, HighScoreQuestionActivity.class);
						intent.putExtra("RaceID", highScoreRace.id);
						intent.putExtra("currScore", highScoreRace.scoreUnsaved);
						startActivity(intent);
					}
				});
			}
		}
		else
		{
			// Expired race: the button keeps the label from the layout and only shows a notice,
			// while the score texts below are still filled.
			startRace.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View paramView)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
							
					alertDialog.setTitle("Highscore Race beendet");
					alertDialog.setMessage("Das Highscore Race ist bereits beendet.");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{							
						}
					});
					alertDialog.show();
				}
			});
		}
		
		saveCurrRace.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				// Saves only when an unsaved score exists (not empty or "null") and either no saved
				// score exists or the unsaved one is higher. An unsaved 7 against a saved 5 is saved,
				// and 5 against 7 is not.
				if (!highScoreRace.scoreUnsaved.isEmpty() && !highScoreRace.scoreUnsaved.equals("null"))
				{
					// A saved score of "null" or "0" means nothing is kept yet, so any unsaved
					// score is sent without a numeric comparison.
					if (highScoreRace.scoreSaved.equals("null") || highScoreRace.scoreSaved.equals("0"))
					{
						savePoints();
					}
					else
					{
						// Both strings must hold decimal integers here, otherwise Integer.valueOf
						// throws NumberFormatException.
						int currScore = Integer.valueOf(highScoreRace.scoreUnsaved);
						int savedScore = Integer.valueOf(highScoreRace.scoreSaved);
						
						if (currScore > savedScore)
						{
							savePoints();
						}
					}
				}
			}
		});
		
		// Only an unsaved score of "null" hides the line; an empty string or "0" is still shown.
		currentScore = (TextView) findViewById(R.id.currentScore);
		
		if (highScoreRace.scoreUnsaved.equals("null"))
		{
			currentScore.setVisibility(View.GONE);
		}
		else
		{
			currentScore.setText(Html.fromHtml("Dein aktueller Score: <b>" + highScoreRace.scoreUnsaved + "</b>"));
			currentScore.setVisibility(View.VISIBLE);
		}
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(highScoreRace.title);

		TextView description = (TextView) findViewById(R.id.description);
		description.setText(highScoreRace.description);
		
		TextView endRace = (TextView) findViewById(R.id.endRace);
		// Date and time both come from the same expireDate string, in the pattern that
		// getDateFormatted and getTimeFormatted parse.
		endRace.setText(Html.fromHtml("Das Race endet am <b>" + getDateFormatted(highScoreRace.expireDate) + "</b>, um <b>" + getTimeFormatted(highScoreRace.expireDate) + "</b>"));

		TextView yourPlace = (TextView) findViewById(R.id.yourPlace);
		
		String currentRank = "";
		// This local String hides the currentScore TextView field for the rest of the method.
		String currentScore = "";
		boolean isSaved = false;
		
		// Picks the better rank, the smaller positive number; 0 or below means no rank. For
		// example, saved rank 3 and unsaved rank 5 show 3 with the saved score, and on a tie the
		// saved rank wins.
		if (highScoreRace.rankSaved > 0 && highScoreRace.rankUnsaved > 0)
		{
			if (highScoreRace.rankSaved <= highScoreRace.rankUnsaved)
			{
				currentRank = String.valueOf(highScoreRace.rankSaved);
				currentScore = highScoreRace.scoreSaved;
				isSaved = true;
			}
			else
			{
				currentRank = String.valueOf(highScoreRace.rankUnsaved);
				currentScore = highScoreRace.scoreUnsaved;
				isSaved = false;
			}
		}
		else if (highScoreRace.rankSaved > 0)
		{
			currentRank = String.valueOf(highScoreRace.rankSaved);
			currentScore = highScoreRace.scoreSaved;
			isSaved = true;
		}
		else if (highScoreRace.rankUnsaved > 0)
		{
			currentRank = String.valueOf(highScoreRace.rankUnsaved);
			currentScore = highScoreRace.scoreUnsaved;
			isSaved = false;
		}
			
		// A trailing asterisk marks a rank from an unsaved score, and a score of exactly "1" uses
		// the singular "Antwort".
		if (!currentRank.isEmpty())
		{
			if (isSaved) {
				if (!currentScore.equals("1"))
				{
					yourPlace.setText(Html.fromHtml("Du bist derzeit <b>" + currentRank + ".</b> mit <b>" + currentScore + " korrekten Antworten!</b>"));
				}
				else
				{
					yourPlace.setText(Html.fromHtml("Du bist derzeit <b>" + currentRank + ".</b> mit <b>" + currentScore + " korrekten Antwort!</b>"));
				}
			}
			else
			{
				if (!currentScore.equals("1"))
				{
					yourPlace.setText(Html.fromHtml("Du bist derzeit <b>" + currentRank + ".</b> mit <b>" + currentScore + " korrekten Antworten!*</b>"));
				}
				else
				{
					yourPlace.setText(Html.fromHtml("Du bist derzeit <b>" + currentRank + ".</b> mit <b>" + currentScore + " korrekten Antwort!*</b>"));
				}
			}
		}
		else
			yourPlace.setText("Du hast noch keine gültige Platzierung in diesem Race!");
	}

	/**
	 * Asks the server to save the race's unsaved score, sending only the race id; the reply is
	 * ignored, and a status reload then shows the result.
	 */
	public void savePoints()
	{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {

				dialog = ProgressDialog.show(context, null, "Punkte werden gesichert...", true);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();

				// The reload opens its own progress dialog in onPreExecute, reusing the shared
				// dialog field after this one is dismissed.
				getHighScoreRaceStatus();
			}
			
			@Override
			protected String doInBackground(Void... v1) {

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("HiRaceId", String.valueOf(highScoreRace.id)));

				JSONParser jsonParser = new JSONParser();
				jsonParser.makeHttpRequestWithBearer(
						Common.url_save_points_high_race, "POST", params, Common.accessToken);

				return null;
			}
		}.execute();
	}

	/**
	 * Parses the numeric timestamp pattern, with 'T' as a literal separator, into day.month.year,
	 * with day and month padded to two digits; when parsing fails cal keeps the current time, so
	 * today's date is shown.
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

		return String.format("%02d.%02d.%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR));
	}
	
	/**
	 * Same parsing as getDateFormatted, returning the 24-hour hour and the minute followed by "
	 * Uhr"; a string that does not parse gives the current time.
	 */
	public String getTimeFormatted(String time)
	{
		Calendar cal = Calendar.getInstance();
		
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
					Locale.GERMANY);
			cal.setTime(sdf.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return String.format("%02d:%02d Uhr", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
	
	/**
	 * True when the parsed expiry instant lies before now; both Calendars use the device's default
	 * time zone.
	 */
	public boolean isExpired(String expiryDate)
	{
		Calendar cal = Calendar.getInstance();
		
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
					Locale.GERMANY);
			cal.setTime(sdf.parse(expiryDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar currCal = Calendar.getInstance();
		
		return cal.before(currCal);
	}
	
	/**
	 * Rows of highScoreRace.highScores, read from the field on every call, so that list must be
	 * non-null while the adapter is attached.
	 */
	public class ListAdapterScorer extends BaseAdapter {
		private LayoutInflater l_Inflater;

		public ListAdapterScorer(Context context) {
			l_Inflater = LayoutInflater.from(context);
		}

		// How many items are in the data set represented by this Adapter.
		@Override
		public int getCount() {
			return highScoreRace.highScores.size();
		}

		// Get the data item associated with the specified position in the data
		// set.
		@Override
		public Object getItem(int position) {
			return highScoreRace.highScores.get(position);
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
			// A recycled row keeps its looked-up views in the tag, so findViewById runs only once
			// for each inflated row.
			if (convertView == null) {
				convertView = l_Inflater.inflate(R.layout.high_score_scorer_adapter, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.points = (TextView) convertView.findViewById(R.id.points);
				holder.rank = (TextView) convertView.findViewById(R.id.rank);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HighScores currScore = highScoreRace.highScores.get(position);

			holder.name.setText(currScore.userName);

			// Saved entries have no asterisk and unsaved ones end in "*", as on the rank line; a
			// score of "1" takes the singular text.
			if (currScore.isSaved)
				if (!currScore.playerScore.equals("1"))
				
					holder.points.setText(String.format("mit %s korrekten Antworten in Folge!", currScore.playerScore));
				else
					holder.points.setText(String.format("mit %s korrekten Antwort!", currScore.playerScore));
			else
				if (!currScore.playerScore.equals("1"))
					
				holder.points.setText(String.format("mit %s korrekten Antworten in Folge!*", currScore.playerScore));
				else
					holder.points.setText(String.format("mit %s korrekten Antwort!*", currScore.playerScore));				

			// Formatted with %d, so playerRank must be an integer type.
			holder.rank.setText(String.format("%d.", currScore.playerRank));

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView points;
			TextView rank;
			ImageView imageView;
		}
	}
	
	/**
	 * Fetches player details and stores "Coins" when "IsError" is false; after an error flag, a
	 * null reply or a parse failure coins keeps its previous value, and nothing runs on the UI
	 * thread.
	 */
	public void getNumberOfCoins() {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(String result) {
			}

			@Override
			protected String doInBackground(Void... v1) {

				JSONParser jsonParser = new JSONParser();
				JSONObject json = jsonParser.makeHttpRequestWithBearer(
						Common.url_get_player_details, "GET", null, Common.accessToken);

				if (json != null) {
					try {
						if (!json.getBoolean("IsError")) {
							// Written on the background thread and read later by the start
							// button's click handler.
							coins = json.getInt("Coins");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				return null;
			}
		}.execute();
	}
}
