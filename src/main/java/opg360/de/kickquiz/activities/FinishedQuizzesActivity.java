/*
 * Loads the finished quizzes for the account behind Common.accessToken and shows them in a list.
 * onCreate wires the header buttons and starts getFinishedQuizzes, whose background step fills the
 * shared finishedQuizzesArr from the FinishedQuizzes JSON array. When that step ends, fillListView
 * attaches a ListAdapterFinishedQuizzes that reads the same list on every call. Tapping a row
 * opens ResultActivity for that quiz ID. A long press asks for confirmation and then runs
 * cancelQuiz, which sends the request, removes the entry from the list and refreshes the adapter.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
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
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishedQuizzesActivity extends Activity {

	/**
	 * Holds the activity itself and is used for dialogs, intents and the row inflater.
	 */
	Context context;

	ImageView back, search;
	TextView finishedGamesHeader, finishedGamesHeader2;
	LinearLayout llIntent;
	ListView listFinishedGames;
	/**
	 * Set by the onPreExecute of each load or delete task, so it always refers to the progress
	 * dialog shown last; onDestroy closes it.
	 */
	Dialog dialog;

	/**
	 * The adapter's only data source: it is emptied before each load, filled by the load task and
	 * shrunk by cancelQuiz.
	 */
	ArrayList<FinishedQuiz> finishedQuizzesArr = new ArrayList<>();
	ListAdapterFinishedQuizzes adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.finished_quizzes_activity);

		context = this;

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		search = (ImageView) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context, SearchActivity.class));
			}
		});

		finishedGamesHeader = (TextView) findViewById(R.id.finishedGamesHeader);
		finishedGamesHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		finishedGamesHeader2 = (TextView) findViewById(R.id.finishedGamesHeader2);
		finishedGamesHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		llIntent = (LinearLayout) findViewById(R.id.llIntent);

		listFinishedGames = (ListView) findViewById(R.id.listFinishedGames);

		// Runs on every creation of the activity, so a recreated activity loads the list again.
		getFinishedQuizzes();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running when the screen goes must not leave its progress dialog behind.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void getFinishedQuizzes() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// Emptying the list first keeps a repeated load from appending a second copy of
				// every quiz.
				if (finishedQuizzesArr != null && finishedQuizzesArr.size() > 0) {
					finishedQuizzesArr.clear();
				}

				// Stays hidden until fillListView knows that at least one entry exists.
				llIntent.setVisibility(View.INVISIBLE);

				dialog = ProgressDialog.show(context, null, "Lädt...", true);
			}

			@Override
			protected void onPostExecute(String result) {
				// A finishing activity skips the list fill here and leaves the progress dialog to
				// onDestroy.
				if (isFinishing()) {
					return;
				}
				dialog.dismiss();

				fillListView();
			}

			@Override
			protected String doInBackground(Void... params) {
				JSONParser jsonParser = new JSONParser();
				// A null response skips parsing, so the list stays empty and an empty list is
				// shown.
				JSONObject jsonFinishedGames = jsonParser.makeHttpRequestWithBearer(Common.url_finished_quizzes, "GET", null, Common.accessToken);

				if (jsonFinishedGames != null) {
					try {
						// A missing key or a wrong type throws JSONException, which ends the loop;
						// entries parsed before the bad one stay in the list.
						JSONArray finishedQuizzes = jsonFinishedGames.getJSONArray("FinishedQuizzes");

						for (int i = 0; i < finishedQuizzes.length(); i++) {
							JSONObject currQuiz = finishedQuizzes.getJSONObject(i);

							// The opponent name goes into playerOne and the originator name into
							// playerTwo; only playerOne is shown in a row.
							finishedQuizzesArr.add(new FinishedQuiz(currQuiz.getString("OpponentUsername"), currQuiz.getString("OriginatorUsername"), currQuiz.getInt("QuizID"),
									currQuiz.getInt("QuizType"), currQuiz.getString("QuizPicture"), currQuiz.getString("CreationDate"), currQuiz.getString("FinishedDate"),
									currQuiz.getString("OpponentPicture"), currQuiz.getString("WinnerUsername")));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The result is not used; the data reaches onPostExecute through
				// finishedQuizzesArr.
				return null;
			}
		}.execute();
	}

	public void fillListView() {
		// A new adapter is built on each load and reads the field directly, so later changes to
		// the list show after notifyDataSetChanged.
		adapter = new ListAdapterFinishedQuizzes(context);
		listFinishedGames.setAdapter(adapter);

		if (finishedQuizzesArr.size() > 0) {
			llIntent.setVisibility(View.VISIBLE);
		}
	}

	public class ListAdapterFinishedQuizzes extends BaseAdapter {
		private LayoutInflater l_Inflater;

		public ListAdapterFinishedQuizzes(Context context) {
			l_Inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return finishedQuizzesArr.size();
		}

		public Object getItem(int position) {
			return finishedQuizzesArr.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates a row only when no recycled view is given, and caches its child views in a
			// ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = l_Inflater.inflate(R.layout.finished_quizzes_adapter, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.finishedDate = (TextView) convertView.findViewById(R.id.finishedDate);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				holder.winlose = (TextView) convertView.findViewById(R.id.winlose);
				holder.line = (LinearLayout) convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Final so the listeners below capture this row's quiz; they are set again on each
			// bind, so a recycled row never keeps the handlers of an earlier quiz.
			final FinishedQuiz currQuiz = finishedQuizzesArr.get(position);

			holder.name.setText(currQuiz.playerOne);

			holder.finishedDate.setText(String.format("Abpfiff: %s", getDateFormatted(currQuiz.finishedDate)));

			// A picture is decoded only when it is non-empty and not the literal text "null";
			// otherwise the placeholder avatar is shown.
			if (currQuiz.opponentPicture != null && !currQuiz.opponentPicture.isEmpty() && !currQuiz.opponentPicture.equals("null")) {
				holder.imageView.setImageBitmap(stringToBitMap(currQuiz.opponentPicture));
			} else {
				holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
			}

			// Hides the separator on the last row: with 3 entries, position 2 gives 2 + 1 == 3.
			if (position + 1 == finishedQuizzesArr.size()) {
				holder.line.setVisibility(View.INVISIBLE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}

			// The literal text "null" means a draw, the current user name means a win with the
			// green tint, and any other name means a loss. Each branch sets the background because
			// a recycled row keeps its earlier color.
			if (currQuiz.winner.equals("null")) {
				holder.winlose.setText("Unentschieden!");
				convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
			} else if (currQuiz.winner.equals(Common.userName)) {
				holder.winlose.setText("Du hast gewonnen!");
				convertView.setBackgroundColor(getResources().getColor(R.color.kickquiz_green_transparent2));
			} else {
				holder.winlose.setText("Du hast verloren!");
				convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
			}

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ResultActivity.class);
					intent.putExtra("quizID", currQuiz.quizID);
					startActivity(intent);
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// setCancelable(false) leaves only the two buttons to close the dialog, and
					// cancelQuiz runs only after "Ja".
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

					// set title
					alertDialogBuilder.setTitle("Löschen");

					// set dialog message
					alertDialogBuilder.setMessage("Dieses Spiel entfernen?").setCancelable(false).setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

							cancelQuiz(currQuiz.quizID);
						}
					}).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
					// Returning true consumes the long press, so the row's click listener does not
					// also open the result.
					return true;
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView finishedDate;
			TextView winlose;
			ImageView imageView;
			LinearLayout line;
		}
	}

	/**
	 * Parses the server timestamp and formats it as day.month.year, hour:minute. Calendar.MONTH is
	 * zero-based, so month index 2 prints as 03, and the seconds are dropped. On a ParseException
	 * the calendar keeps the current time from getInstance, so the current moment is shown
	 * instead.
	 */
	public String getDateFormatted(String date) {
		Calendar cal = Calendar.getInstance();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
			cal.setTime(sdf.parse(date));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return String.format("%02d.%02d.%02d, %02d:%02d Uhr", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE));
	}

	/**
	 * Malformed Base64 makes decode throw, and the catch returns null. Bytes that are not an image
	 * make BitmapFactory return null. In both cases the row's image is set to null.
	 */
	public Bitmap stringToBitMap(String encodedString) {
		try {
			byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
			return bitmap;
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	/**
	 * Sends GET to url_cancel_quiz with the ID appended as a path segment, for example ID 42 gives
	 * "<url_cancel_quiz>/42". The response is not read, and the entry is removed from the list
	 * whatever the server answered.
	 */
	public void cancelQuiz(final int quizID) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, null, "Löschen...", true);
			}

			@Override
			protected void onPostExecute(String result) {
				if (isFinishing()) {
					return;
				}
				dialog.dismiss();

				// Removes only the first entry with a matching ID and stops there.
				for (int i = 0; i < finishedQuizzesArr.size(); i++) {
					int currID = finishedQuizzesArr.get(i).quizID;
					if (currID == quizID) {
						finishedQuizzesArr.remove(i);
						break;
					}
				}

				// adapter is set, because the long press that starts this task only exists on rows
				// created after fillListView.
				adapter.notifyDataSetChanged();
			}

			@Override
			protected String doInBackground(Void... params) {
				JSONParser jsonParser = new JSONParser();
				@SuppressWarnings("unused")
				JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_cancel_quiz, quizID), "GET", null, Common.accessToken);

				return null;
			}
		}.execute();
	}

	/**
	 * Holds one parsed quiz entry. winner keeps the server's text as it is, including the literal
	 * "null" that marks a draw.
	 */
	public class FinishedQuiz {
		public String playerOne, playerTwo, quizPicture, creationDate, finishedDate, opponentPicture, winner;
		public int quizID, quizType;

		public FinishedQuiz(String p1, String p2, int qID, int qt, String qPic, String crD, String fiD, String oppPic, String winner) {
			playerOne = p1;
			playerTwo = p2;
			quizID = qID;
			quizType = qt;
			quizPicture = qPic;
			creationDate = crD;
			finishedDate = fiD;
			opponentPicture = oppPic;
			this.winner = winner;
		}
	}
}
