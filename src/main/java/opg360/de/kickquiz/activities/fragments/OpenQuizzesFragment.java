/*
 * Shows the user's open quizzes in a swipe-to-refresh list and lets the user open or give up each
 * one. Both loaders parse the bearer-token GET response on a background thread into a fresh list.
 * Only on the main thread do they swap that list into openQuizzesArr, which the inner adapter
 * reads directly, and rebuild the adapter through fillListView. The loaded flag ties loading to
 * the lifecycle: onCreateView loads with a progress dialog, while onPause clears the list and a
 * later onResume reloads it silently. The dialog field is shared by the loading task and the
 * give-up task.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenQuizzesFragment extends android.support.v4.app.Fragment {

    Context context;

    TextView openGamesHeader, openGamesHeader2;
    ListView listOpenGames;
    LinearLayout llIntent;
    SwipeRefreshLayout mSwipeRefreshLayout;
    Dialog dialog;

    ImageLoader imageLoader;

    /**
     * Recreated by every fillListView, so it is null until the first load finishes, which is why
     * onPause checks it; cancelQuiz is reached only from a row, so an adapter exists by then.
     */
    ListAdapterOpenQuizzes adapter;
    /**
     * Starts true so the first onResume does not reload what onCreateView already loads. Opening a
     * quiz or pausing sets it to false, so every later onResume reloads the list without the
     * progress dialog.
     */
    private boolean loaded = true;

    /**
     * Changed only on the main thread: the load tasks never add to it but replace it whole in
     * onPostExecute, and cancelQuiz removes from it there too.
     */
    ArrayList<OpenQuiz> openQuizzesArr = new ArrayList<OpenQuiz>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.open_quizzes_activity, container, false);

        context = getActivity();

        imageLoader = ImageLoader.getInstance();

        openGamesHeader = (TextView) view.findViewById(R.id.openGamesHeader);
        openGamesHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        openGamesHeader2 = (TextView) view.findViewById(R.id.openGamesHeader2);
        openGamesHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        llIntent = (LinearLayout) view.findViewById(R.id.llIntent);

        listOpenGames = (ListView) view.findViewById(R.id.listOpenGames);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        // All four spinner colours use the same green, so the refresh indicator does not cycle
        // colours.
        int res = getActivity().getResources().getColor(R.color.kickquiz_green);
        mSwipeRefreshLayout.setColorSchemeColors(res, res, res, res);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull runs the full load, including the progress dialog; its onPostExecute
                // stops the refresh spinner.
                getOpenQuizzes();
            }
        });

        // Initial load; because loaded starts true, the onResume that follows does not start a
        // second one.
        getOpenQuizzes();

        getActivity().setTitle("OFFENE SPIELE");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("OFFENE SPIELE");

        if (!loaded)
            getOpenQuizzesAgain();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter reads this field on every call, so until the next load the list reports zero
        // rows; the next onResume loads it again.
        openQuizzesArr = new ArrayList<OpenQuiz>();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        loaded = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load still running when the screen goes must not leave its progress dialog behind.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Lade alle offenen Spiele des Nutzers
     */
    public void getOpenQuizzes() {
        // Network and parsing run in doInBackground, while the list, the dialog and the views are
        // touched only in onPreExecute and onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {
            // This load's quizzes; onPostExecute puts them in place of the shown ones.
            ArrayList<OpenQuiz> loadedQuizzes = new ArrayList<OpenQuiz>();

            @Override
            protected void onPreExecute() {
                // Hides the list container until results arrive; fillListView shows it again only
                // when at least one quiz came back.
                llIntent.setVisibility(View.INVISIBLE);

                // Kept in the shared dialog field so onPostExecute and onDestroy can dismiss it.
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                // When the fragment is detached, getActivity returns null and the result is
                // dropped without touching the views or the dialog.
                if (getActivity() == null) return;
                mSwipeRefreshLayout.setRefreshing(false);

                dialog.dismiss();
                // Replacing the field instead of appending to it means a refresh does not
                // duplicate rows.
                openQuizzesArr = loadedQuizzes;
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();
                // A null response skips parsing, so the swap afterwards yields an empty list and a
                // hidden list container.
                JSONObject jsonOpenGames = jsonParser.makeHttpRequestWithBearer(Common.url_open_quizzes, "GET", null, Common.accessToken);

                if (jsonOpenGames != null) {
                    try {
                        JSONArray openQuizzes = jsonOpenGames.getJSONArray("OpenQuizzes");

                        // Each array entry becomes one OpenQuiz. If an entry lacks a key, the
                        // JSONException ends the loop, and the quizzes parsed before it are still
                        // shown.
                        for (int i=0;i<openQuizzes.length();i++) {
                            JSONObject currQuiz = openQuizzes.getJSONObject(i);

                            // OpponentUsername goes into playerOne and OriginatorUsername into
                            // playerTwo; the row displays playerOne as its name.
                            loadedQuizzes.add(new OpenQuiz(currQuiz.getString("OpponentUsername"), currQuiz.getString("OriginatorUsername"),
                                    currQuiz.getInt("QuizID"), currQuiz.getInt("QuizType"), currQuiz.getString("QuizPictureURL"),
                                    currQuiz.getString("CreationDate"), currQuiz.getString("ExpiryDate"), currQuiz.getString("OpponentPictureURL")));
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
     * Lade alle offenen Spiele des Nutzers (ohne rotierendes Dialog)
     */
    public void getOpenQuizzesAgain() {
        // Same request and parsing as getOpenQuizzes, but it shows no progress dialog, resets no
        // spinner and does not hide the container first, so the reload after returning from a quiz
        // or a pause stays silent.
        new AsyncTask<Void, Void, String>() {
            ArrayList<OpenQuiz> loadedQuizzes = new ArrayList<OpenQuiz>();

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                openQuizzesArr = loadedQuizzes;
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonOpenGames = jsonParser.makeHttpRequestWithBearer(Common.url_open_quizzes, "GET", null, Common.accessToken);

                if (jsonOpenGames != null) {
                    try {
                        JSONArray openQuizzes = jsonOpenGames.getJSONArray("OpenQuizzes");

                        for (int i=0;i<openQuizzes.length();i++) {
                            JSONObject currQuiz = openQuizzes.getJSONObject(i);

                            loadedQuizzes.add(new OpenQuiz(currQuiz.getString("OpponentUsername"), currQuiz.getString("OriginatorUsername"),
                                    currQuiz.getInt("QuizID"), currQuiz.getInt("QuizType"), currQuiz.getString("QuizPictureURL"),
                                    currQuiz.getString("CreationDate"), currQuiz.getString("ExpiryDate"), currQuiz.getString("OpponentPictureURL")));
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
     * Makes a new adapter each time instead of notifying the old one; since the adapter reads
     * openQuizzesArr itself, it sees the list just swapped in.
     */
    public void fillListView() {
        adapter = new ListAdapterOpenQuizzes(context);
        listOpenGames.setAdapter(adapter);

        if (openQuizzesArr.size() > 0) {
            llIntent.setVisibility(View.VISIBLE);
        }
        else {
            llIntent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Parses a server timestamp of the form yyyy-MM-dd'T'HH:mm:ss in the device's default time
     * zone and formats it as day.month.year, hour:minute Uhr. Calendar months are zero-based, so a
     * parsed month 03 is stored as 2 and printed as 03 after the +1. %02d pads but does not cut,
     * so a four-digit year stays four digits. If parsing fails, the Calendar keeps the current
     * time, and that time is shown instead.
     */
    public String getDateFormatted(String date) {

        Calendar cal = Calendar.getInstance();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format("%02d.%02d.%02d, %02d:%02d Uhr", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Sends the give-up request as a GET to the cancel URL with the ID appended; for example,
     * quizID 42 gives url_cancel_quiz + "/42". The response is not read: once the request returns,
     * the row with that ID is removed locally and the adapter is refreshed.
     */
    public void cancelQuiz(final int quizID) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // Uses the shared dialog field, so onDestroy can dismiss this dialog as well.
                dialog = ProgressDialog.show(context, null, "Aufgeben...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() == null) return;
                dialog.dismiss();

                // Stops at the first matching ID; removing by index inside the loop is harmless
                // only because the loop ends right after.
                for (int i=0;i<openQuizzesArr.size();i++) {
                    int currID = openQuizzesArr.get(i).quizID;
                    if (currID == quizID) {
                        openQuizzesArr.remove(i);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();
                jsonParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_cancel_quiz, quizID), "GET", null, Common.accessToken);

                return null;
            }
        }.execute();
    }

    /**
     * Data for one row, as parsed from the server; the fields are public and set by the
     * constructor.
     */
    public class OpenQuiz {

        public String playerOne;
        public String playerTwo;
        public int quizID;
        public int quizType;
        public String quizPicture;
        public String creationDate;
        public String expiryDate;
        public String opponentPicture;

        public OpenQuiz(String playerOne, String playerTwo, int quizID, int quizType,
                        String quizPicture, String creationDate, String expiryDate, String opponentPicture) {

            this.playerOne = playerOne;
            this.playerTwo = playerTwo;
            this.quizID = quizID;
            this.quizType = quizType;
            this.quizPicture = quizPicture;
            this.creationDate = creationDate;
            this.expiryDate = expiryDate;
            this.opponentPicture = opponentPicture;
        }
    }

    /**
     * Keeps no copy of its own: getCount, getItem and getView read the fragment's current
     * openQuizzesArr, so replacing that field or removing from it and then notifying is enough to
     * change the rows.
     */
    public class ListAdapterOpenQuizzes extends BaseAdapter {

        private LayoutInflater l_Inflater;

        public ListAdapterOpenQuizzes(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return openQuizzesArr.size();
        }

        public Object getItem(int position) {
            return openQuizzesArr.get(position);
        }

        /**
         * The position serves as the ID, so IDs shift whenever a row is removed or the list is
         * reloaded.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // A row is inflated and its child views are cached in a ViewHolder tag only when there
            // is no view to recycle; recycled views reuse the cached lookups.
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.open_quizzes_adapter, null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.expiryDate = (TextView) convertView.findViewById(R.id.expiryDate);
                holder.yourTurn = (TextView) convertView.findViewById(R.id.yourTurn);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.line = (LinearLayout) convertView.findViewById(R.id.line);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            final OpenQuiz currQuiz = openQuizzesArr.get(position);

            holder.name.setText(currQuiz.playerOne);
            holder.expiryDate.setText(String.format("Abpfiff: %s", getDateFormatted(currQuiz.expiryDate)));

            // The literal string "null" is treated like a missing picture, as are null and empty;
            // those rows get the placeholder avatar. Setting an image in both branches also
            // replaces a picture left on a recycled view.
            if (currQuiz.opponentPicture != null && !currQuiz.opponentPicture.isEmpty() && !currQuiz.opponentPicture.equals("null"))
                imageLoader.displayImage(currQuiz.opponentPicture, holder.imageView);
            else
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));

            // Hides the divider on the last row only: with 3 quizzes, position 2 gives 2 + 1 == 3.
            // The else branch is needed because a recycled view may arrive with its divider
            // hidden.
            if (position + 1 == openQuizzesArr.size())
                holder.line.setVisibility(View.INVISIBLE);
            else
                holder.line.setVisibility(View.VISIBLE);

            // The listener is set again on every bind, so it captures this row's quiz. It opens
            // the quiz by ID with random false and sets loaded to false so the list reloads when
            // this screen resumes.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActivityQuestion.class);
                    intent.putExtra("opponentUser", "");
                    intent.putExtra("quizID", currQuiz.quizID);
                    intent.putExtra("random", false);
                    startActivity(intent);
                    loaded = false;
                }
            });

            // Asks for confirmation before giving up. Returning true consumes the long press, so
            // the click listener does not also open the quiz.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Aufgeben");

                    // Setze Nachricht
                    alertDialogBuilder.setMessage("Dieses Spiel aufgeben?")
                            .setCancelable(false)
                            .setPositiveButton("Ja",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();

                                    // The give-up request is sent only after the Ja button is
                                    // pressed.
                                    cancelQuiz(currQuiz.quizID);
                                }
                            })
                            .setNegativeButton("Nein",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    return true;
                }
            });

            return convertView;
        }

        /**
         * Child views cached per row view, so getView avoids repeated findViewById calls when a
         * view is recycled.
         */
        class ViewHolder {
            TextView name;
            TextView expiryDate;
            TextView yourTurn;
            ImageView imageView;
            LinearLayout line;
        }
    }
}
