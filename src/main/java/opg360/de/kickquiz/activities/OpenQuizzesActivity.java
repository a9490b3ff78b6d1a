/*
 * Lists the user's open quiz games fetched from the server and lets the user open or give up each
 * one. onCreate wires the header and calls getOpenQuizzes, which shows a progress dialog while a
 * background task sends a request with the bearer access token and parses each JSON entry into an
 * OpenQuiz. onRestart reloads without a dialog through getOpenQuizzes2. Both loads replace
 * openQuizzesArr on the UI thread and call fillListView, which binds a fresh
 * ListAdapterOpenQuizzes that reads that shared list directly. A long press asks for confirmation
 * and calls cancelQuiz, which tells the server, removes the entry locally and refreshes the
 * adapter.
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

public class OpenQuizzesActivity extends Activity {

    /**
     * The activity itself, kept so listeners and task callbacks can pass it wherever a Context is
     * needed.
     */
    Context context;
    ImageView back, search;
    TextView openGamesHeader, openGamesHeader2;
    /**
     * Progress dialog shared by getOpenQuizzes and cancelQuiz. Each of them replaces the
     * reference, and onDestroy dismisses whichever dialog is current.
     */
    Dialog dialog;
    /**
     * Shown only while at least one open quiz exists. fillListView toggles it, and getOpenQuizzes
     * hides it while loading.
     */
    LinearLayout llIntent;
    /**
     * Read by the adapter. Each load fills its own list on the background thread and puts it here
     * in onPostExecute, so a reload replaces entries instead of appending to them.
     */
    ArrayList<OpenQuiz> openQuizzesArr = new ArrayList<>();
    ListView listOpenGames;
    /**
     * Rebuilt by every fillListView call. cancelQuiz calls notifyDataSetChanged on it, which
     * relies on a list having been bound before a row can be long-pressed.
     */
    ListAdapterOpenQuizzes adapter;
    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_quizzes_activity);
        context = this;

        imageLoader = ImageLoader.getInstance();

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
            public void onClick(View v) {
                startActivity(new Intent(context,SearchActivity.class));
            }
        });
        openGamesHeader = (TextView) findViewById(R.id.openGamesHeader);
        openGamesHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        openGamesHeader2 = (TextView) findViewById(R.id.openGamesHeader2);
        openGamesHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        llIntent = (LinearLayout) findViewById(R.id.llIntent);
        listOpenGames = (ListView) findViewById(R.id.listOpenGames);
        // Only this first load shows a progress dialog. Later refreshes come from onRestart
        // through getOpenQuizzes2.
        getOpenQuizzes();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs when the user comes back from an activity this screen started, such as
        // the question or search screen, so the list picks up games that changed there.
        getOpenQuizzes2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running when the screen goes must not leave its progress dialog behind.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }


    // Reloads the open quizzes without showing a progress dialog
    public void getOpenQuizzes2() {
        new AsyncTask<Void, Void, String>() {
            // This load's quizzes, so entries are not duplicated by a reload.
            ArrayList<OpenQuiz> loadedQuizzes = new ArrayList<>();

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                // Swapping in the new list, rather than adding to the old one, keeps a refresh
                // from duplicating rows.
                openQuizzesArr = loadedQuizzes;
                fillListView();
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                // Runs off the UI thread. A null response leaves loadedQuizzes empty, so
                // onPostExecute binds an empty list and hides llIntent.
                JSONObject jsonOpenGames = jsonParser.makeHttpRequestWithBearer(Common.url_open_quizzes, "GET",null, Common.accessToken);
                if (jsonOpenGames != null) {
                    try {
                        JSONArray openQuizzes = jsonOpenGames.getJSONArray("OpenQuizzes");
                        for (int i = 0; i < openQuizzes.length(); i++) {
                            JSONObject currQuiz = openQuizzes.getJSONObject(i);
                            // OpponentUsername becomes playerOne, which the row shows as the name,
                            // and OriginatorUsername becomes playerTwo. A missing key throws
                            // JSONException, which ends the loop and keeps only the quizzes parsed
                            // before that entry.
                            loadedQuizzes.add(new OpenQuiz(currQuiz.getString("OpponentUsername"), currQuiz.getString("OriginatorUsername"),
                                    currQuiz.getInt("QuizID"), currQuiz.getInt("QuizType"), currQuiz.getString("QuizPicture"),
                                    currQuiz.getString("CreationDate"), currQuiz.getString("ExpiryDate"), currQuiz.getString("OpponentPicture")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The parsed quizzes reach onPostExecute through loadedQuizzes, so the task
                // returns no result.
                return null;
            }
        }.execute();
    }

    public void getOpenQuizzes() {
        new AsyncTask<Void, Void, String>() {
            ArrayList<OpenQuiz> loadedQuizzes = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                // Hidden until fillListView knows whether any quiz arrived.
                llIntent.setVisibility(View.INVISIBLE);
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                // If the activity is already finishing, the list is left alone and onDestroy
                // dismisses the dialog.
                if (isFinishing()) return;
                dialog.dismiss();
                openQuizzesArr = loadedQuizzes;
                fillListView();
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonOpenGames = jsonParser.makeHttpRequestWithBearer(Common.url_open_quizzes, "GET", null, Common.accessToken);
                if (jsonOpenGames != null) {
                    try {
                        JSONArray openQuizzes = jsonOpenGames.getJSONArray("OpenQuizzes");
                        for (int i = 0; i < openQuizzes.length(); i++) {
                            JSONObject currQuiz = openQuizzes.getJSONObject(i);
                            loadedQuizzes.add(new OpenQuiz(currQuiz.getString("OpponentUsername"), currQuiz.getString("OriginatorUsername"),
                                    currQuiz.getInt("QuizID"), currQuiz.getInt("QuizType"), currQuiz.getString("QuizPicture"),
                                    currQuiz.getString("CreationDate"), currQuiz.getString("ExpiryDate"), currQuiz.getString("OpponentPicture")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    public void fillListView() {
        // A new adapter on each call makes the ListView read openQuizzesArr again after the field
        // was pointed at a new list.
        adapter = new ListAdapterOpenQuizzes(context);
        listOpenGames.setAdapter(adapter);
        if (openQuizzesArr.size() > 0) {
            llIntent.setVisibility(View.VISIBLE);
        } else {
            llIntent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns the server timestamp into the German display form "DD.MM.YYYY, HH:MM Uhr", using the
     * device's default time zone. Calendar.MONTH counts from zero, hence the +1, and the year
     * prints all its digits because %02d only pads to at least two. parse reads from the start of
     * the string, so any text after the seconds is ignored. On a ParseException the calendar keeps
     * the current time, and that time is what gets formatted.
     */
    public String getDateFormatted(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format("%02d.%02d.%02d, %02d:%02d Uhr", cal.get(Calendar.DAY_OF_MONTH),
                (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
    }

    /**
     * Decodes Base64 picture text into a Bitmap. It returns null when decoding throws, and
     * BitmapFactory also returns null for bytes that are not an image, so callers can get null
     * either way.
     */
    public Bitmap stringToBitMap(String encodedString){
        try {
            byte [] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch(Exception e) {
            e.getMessage();
            return null;
        }
    }

    public void cancelQuiz(final int quizID) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // Reuses the shared dialog field, so onDestroy dismisses this dialog too if the
                // screen closes mid-request.
                dialog = ProgressDialog.show(context, null, "Aufgeben...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                if (isFinishing()) return;
                dialog.dismiss();
                // Removes only the first entry with a matching ID and then stops. If no entry
                // matches, for example after a reload, nothing changes. The server's response is
                // not read, so the row is removed either way.
                for (int i=0;i<openQuizzesArr.size();i++) {
                    int currID = openQuizzesArr.get(i).quizID;
                    if (currID == quizID) {
                        openQuizzesArr.remove(i);
                        break;
                    }
                }
                // The adapter reads openQuizzesArr directly, so a notification is enough and no
                // new adapter is needed.
                adapter.notifyDataSetChanged();
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                // The quiz ID becomes the last path segment, so ID 42 gives url_cancel_quiz
                // followed by "/42".
                String url = String.format("%s/%d", Common.url_cancel_quiz, quizID);
                jsonParser.makeHttpRequestWithBearer(url, "GET", null, Common.accessToken);
                return null;
            }
        }.execute();
    }

    /**
     * One open game as parsed from the server. Pictures and dates stay as raw strings and are
     * converted only when a row is drawn.
     */
    public class OpenQuiz{
        public String playerOne, playerTwo, creationDate, expiryDate, quizPicture, opponentPicture;
        public int quizID, quizType;

        public OpenQuiz(String playerOne, String playerTwo, int quizID, int quizType, String quizPicture, String creationDate, String expiryDate, String opponentPicture)
        {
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
     * An inner class, so every call reads the activity's current openQuizzesArr. Item IDs are
     * simply row positions.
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

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Only fresh rows are inflated and their child views looked up. Recycled rows reuse
            // the ViewHolder stored in their tag.
            if (convertView == null) {

                convertView = l_Inflater.inflate(R.layout.open_quizzes_adapter, null);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.expiryDate = (TextView) convertView.findViewById(R.id.expiryDate);
                holder.yourTurn = (TextView) convertView.findViewById(R.id.yourTurn);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.line = (LinearLayout) convertView.findViewById(R.id.line);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field, picture and listener is set again on each call, because a recycled row
            // still carries the values of the quiz it showed before.
            final OpenQuiz currQuiz = openQuizzesArr.get(position);
            holder.name.setText(currQuiz.playerOne);
            holder.expiryDate.setText(String.format("Abpfiff: %s", getDateFormatted(currQuiz.expiryDate)));
            // org.json's getString returns the text "null" for a JSON null, so that literal is
            // treated like a missing picture and the placeholder avatar is shown.
            if (currQuiz.opponentPicture != null && !currQuiz.opponentPicture.isEmpty() && !currQuiz.opponentPicture.equals("null")) {
                holder.imageView.setImageBitmap(stringToBitMap(currQuiz.opponentPicture));
            }
            else {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }
            // Hide the separator line below the last entry
            if (position+1 == openQuizzesArr.size()) {
                holder.line.setVisibility(View.INVISIBLE);
            }
            else {
                holder.line.setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the question screen for this quiz, passing its ID with random set to
                    // false and an empty opponentUser.
                    Intent intent = new Intent(context, ActivityQuestion.class);
                    intent.putExtra("opponentUser", "");
                    intent.putExtra("quizID", currQuiz.quizID);
                    intent.putExtra("random",false);
                    startActivity(intent);
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only "Ja" calls cancelQuiz. Returning true consumes the long press, so the
                    // click listener does not also start the quiz.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Aufgeben");
                    alertDialogBuilder
                            .setMessage("Dieses Spiel aufgeben?")
                            .setCancelable(false)
                            .setPositiveButton("Ja",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // This dialog parameter hides the activity's dialog field;
                                    // cancel closes only the confirmation.
                                    dialog.cancel();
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
        class ViewHolder {
            TextView name, expiryDate, yourTurn;
            LinearLayout line;
            ImageView imageView;
        }

    }
}
