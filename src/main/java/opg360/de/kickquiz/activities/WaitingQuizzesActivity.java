/*
 * Shows the user's waiting quizzes, loaded from the server with a bearer token, and lets the user
 * open one or give it up. onCreate sets up the header views and buttons, then starts
 * getWaitingQuizzes. Its background task fills the shared waitingQuizzesArr, and then, on the UI
 * thread, fillListView binds a new adapter over that same list. Each row opens ResultActivity with
 * its quiz id on tap; a long press confirms and then calls cancelQuiz, which sends the cancel
 * request and removes the matching entry from the list. The dialog field is shared by both tasks
 * and by onDestroy.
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

public class WaitingQuizzesActivity extends Activity
{
    Context context;
    ListView listWaitingGames;
    ListAdapterWaitingQuizzes adapter;
    /**
     * Progress dialog of whichever task started last; both tasks overwrite it, and onDestroy
     * dismisses it if it is still showing.
     */
    Dialog dialog;
    ImageView back, search;
    LinearLayout llIntent;
    TextView waitingGamesHeader, waitingGamesHeader2;
    /**
     * Single list shared by the loader, the adapter and the cancel task; rows always read it
     * directly, so any change needs adapter.notifyDataSetChanged or a new adapter.
     */
    ArrayList<WaitingQuiz> waitingQuizzesArr = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_quizzes_activity);
        context = this;

        back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {finish();}
        });

        search = (ImageView)findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {startActivity(new Intent(context, SearchActivity.class));}
        });

        waitingGamesHeader = (TextView)findViewById(R.id.waitingGamesHeader);
        waitingGamesHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        waitingGamesHeader2 = (TextView)findViewById(R.id.waitingGamesHeader2);
        waitingGamesHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        llIntent = (LinearLayout)findViewById(R.id.llIntent);
        listWaitingGames = (ListView)findViewById(R.id.listWaitingGames);

        // Loading starts only here, so the list is fetched once per creation of the screen.
        getWaitingQuizzes();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A load still running when the screen goes must not leave its progress dialog behind.
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Runs the request off the UI thread and touches views only in onPreExecute and onPostExecute,
     * which run on the UI thread.
     */
    public void getWaitingQuizzes()
    {
        AsyncTask<Void, Void, String> fetchWaitingGamesTask = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected void onPreExecute()
            {
                // Clearing first keeps a repeated load from adding the same quizzes twice.
                if(waitingQuizzesArr != null && waitingQuizzesArr.size() > 0)
                    waitingQuizzesArr.clear();
                // llIntent stays hidden until fillListView finds at least one quiz.
                llIntent.setVisibility(View.INVISIBLE);
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result)
            {
                // When the screen is closing, the view work is skipped and onDestroy dismisses the
                // dialog instead.
                if(isFinishing()) return;
                dialog.dismiss();
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params)
            {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonWaitingGames =
                        jsonParser.makeHttpRequestWithBearer(Common.url_waiting_quizzes, "GET", null, Common.accessToken);

                // A null response leaves the list empty, so the screen shows an empty list with
                // llIntent hidden.
                if(jsonWaitingGames != null)
                {
                    try
                    {
                        // A missing key or a bad field throws JSONException, ending the loop;
                        // quizzes parsed before the failure stay in the list.
                        JSONArray waitingQuizzes = jsonWaitingGames.getJSONArray("WaitingQuizzes");

                        for(int i = 0; i < waitingQuizzes.length(); i++)
                        {
                            JSONObject currQuiz = waitingQuizzes.getJSONObject(i);
                            // OpponentUsername becomes playerOne and OriginatorUsername becomes
                            // playerTwo; getView compares playerOne with Common.userName to pick
                            // whose name to show.
                            waitingQuizzesArr.add(new WaitingQuiz(currQuiz.getString("OpponentUsername"),
                                    currQuiz.getString("OriginatorUsername"),
                                    currQuiz.getInt("QuizID"),
                                    currQuiz.getInt("QuizType"),
                                    currQuiz.getString("QuizPicture"),
                                    currQuiz.getString("CreationDate"),
                                    currQuiz.getString("ExpiryDate"),
                                    currQuiz.getString("OpponentPicture")));
                        }
                    }
                    catch (JSONException e)
                    {e.printStackTrace();}
                }

                // The result is unused; the task's only output is the filled list.
                return null;
            }
        };
        fetchWaitingGamesTask.execute();
    }

    public void fillListView()
    {
        // A new adapter is built on each load, and it reads waitingQuizzesArr directly rather than
        // a copy.
        adapter = new ListAdapterWaitingQuizzes(context);
        listWaitingGames.setAdapter(adapter);
        if(waitingQuizzesArr.size() > 0)
            llIntent.setVisibility(View.VISIBLE);
    }

    public class ListAdapterWaitingQuizzes extends BaseAdapter
    {
        private LayoutInflater l_Inflater;
        public ListAdapterWaitingQuizzes(Context context)
        {l_Inflater = LayoutInflater.from(context);}

        @Override
        public int getCount()
        {return waitingQuizzesArr.size();}

        @Override
        public Object getItem(int position)
        {return waitingQuizzesArr.get(position);}

        @Override
        public long getItemId(int position)
        {return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so the findViewById lookups happen
            // only when a row is first inflated.
            if (convertView == null)
            {
                convertView = l_Inflater.inflate(R.layout.waiting_quizzes_adapter, null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.expiryDate = (TextView)convertView.findViewById(R.id.expiryDate);
                holder.yourTurn = (TextView)convertView.findViewById(R.id.yourTurn);
                holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
                holder.line = (LinearLayout)convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            }
            else{holder = (ViewHolder) convertView.getTag();}

            WaitingQuiz currQuiz = waitingQuizzesArr.get(position);
            // The row names the other player, as the turn label below does.
            holder.name.setText(currQuiz.playerOne.equals(Common.userName) ? currQuiz.playerTwo : currQuiz.playerOne);
            holder.expiryDate.setText(String.format("Abpfiff: %s", getDateFormatted(currQuiz.expiryDate)));

            // Falls back to the placeholder avatar when the picture is null, empty or the literal
            // text null.
            if(currQuiz.opponentPicture == null || currQuiz.opponentPicture.isEmpty() || currQuiz.opponentPicture.equals("null"))
            {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }
            else
                holder.imageView.setImageBitmap(stringToBitMap(currQuiz.opponentPicture));

            if(currQuiz.playerOne.equals(Common.userName))
                holder.yourTurn.setText(String.format("%s ist dran!", currQuiz.playerTwo));
            else
                holder.yourTurn.setText(String.format("%s ist dran!", currQuiz.playerOne));

            // Hides the separator only on the last row: with 3 quizzes, position 2 gives 2+1 == 3,
            // so that line is made invisible.
            if(position+1 == waitingQuizzesArr.size())
                holder.line.setVisibility(View.INVISIBLE);
            else
                holder.line.setVisibility(View.VISIBLE);

            // Listeners are set again on every bind because recycled rows would otherwise keep the
            // quiz of the row they last showed.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, ResultActivity.class);
                    intent.putExtra("quizID", currQuiz.quizID);
                    startActivity(intent);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Aufgeben");
                    alertDialogBuilder.setMessage("Dieses Spiel aufgeben?").setCancelable(false)
                            .setPositiveButton("Ja",new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                    // Runs after the confirmation dialog closes, and it starts its
                                    // own progress dialog.
                                    cancelQuiz(currQuiz.quizID);
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,int id)
                                {dialog.cancel();}
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return true;
                }
            });

            return convertView;
        }

        class ViewHolder
        {
            TextView name, expiryDate, yourTurn;
            ImageView imageView;
            LinearLayout line;
        }
    }

    /**
     * Turns an ISO-style timestamp such as yyyy-MM-ddTHH:mm:ss into day.month.year, hour:minute
     * Uhr. Hour 9 and minute 5 come out as 09:05 Uhr. Because %02d only pads values below two
     * digits, a four-digit year prints in full.
     */
    public String getDateFormatted(String date)
    {
        Calendar cal = Calendar.getInstance();
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            // On a parse failure cal keeps the current time, so the row shows the time of display
            // rather than the expiry.
            cal.setTime(sdf.parse(date));
        }
        catch (ParseException e)
        {e.printStackTrace();}
        return String.format("%02d.%02d.%02d, %02d:%02d Uhr",
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }

    /**
     * Decodes a Base64 string into image bytes; on a decoding exception it returns null, and
     * BitmapFactory also returns null for bytes it cannot read as an image.
     */
    public Bitmap stringToBitMap(String encodedString)
    {
        try
        {
            byte [] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }
        catch(Exception e){e.getMessage();return null;}
    }

    /**
     * Plain holder for one parsed quiz. Only playerOne, playerTwo, quizID, expiryDate and
     * opponentPicture are read in this activity.
     */
    public class WaitingQuiz
    {
        public String playerOne, playerTwo, quizPicture, creationDate, expiryDate, opponentPicture;
        public int quizID, quizType;

        public WaitingQuiz(String playerOne, String playerTwo, int quizID, int quizType, String quizPicture, String creationDate, String expiryDate, String opponentPicture)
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
     * Sends the cancel request and then removes the quiz locally; the response is not read, so the
     * row disappears whatever the server returned.
     */
    public void cancelQuiz(int quizID)
    {
        // Copied into a final local so the anonymous task can use it.
        final int id = quizID;
        AsyncTask<Void, Void, String> cancelQuizTask = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected void onPreExecute()
            {
                dialog = ProgressDialog.show(context, null, "Aufgeben...", true);
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Skips the list update if the screen is finishing, leaving the dialog to
                // onDestroy.
                if(isFinishing()) return;
                dialog.dismiss();
                // Removes only the first entry with this id and stops there.
                for(int i = 0; i < waitingQuizzesArr.size(); i++)
                {
                    int currID = waitingQuizzesArr.get(i).quizID;
                    if(currID == id)
                    {
                        waitingQuizzesArr.remove(i);
                        break;
                    }
                }
                // adapter is set by fillListView, and the rows that lead here exist only after
                // that, so it is not null at this point.
                adapter.notifyDataSetChanged();
            }

            @Override
            protected String doInBackground(Void... params)
            {
                JSONParser jsonParser = new JSONParser();
                // The quiz id is appended as a path segment: id 42 gives url_cancel_quiz followed
                // by /42.
                final String url = String.format("%s/%d", Common.url_cancel_quiz, id);
                jsonParser.makeHttpRequestWithBearer(url, "GET", null, Common.accessToken);
                return null;
            }
        };
        cancelQuizTask.execute();
    }
}
