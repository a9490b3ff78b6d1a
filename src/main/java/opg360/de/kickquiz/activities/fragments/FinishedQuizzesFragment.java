/*
 * Shows the user's finished, cancelled and expired quizzes in a list that can be refreshed by a
 * pull gesture. onCreateView wires the views and starts two background tasks: one loads the
 * quizzes over HTTP with the bearer token, and one posts a reset of the unread-finished marker.
 * The load task parses the JSON array into FinishedQuiz objects off the main thread and then puts
 * them in finishedQuizzesArr on the main thread. fillListView then builds a fresh adapter that
 * reads that shared list by field. A long press can delete a quiz through cancelQuiz, which
 * removes it from the same list and notifies the adapter, and tapping a status-3 row opens
 * ResultActivity.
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
import android.support.v4.app.Fragment;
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
import opg360.de.kickquiz.activities.ResultActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishedQuizzesFragment  extends Fragment {

    /**
     * Set from getActivity() in onCreateView and used afterwards for progress dialogs, the
     * adapter's inflater, the result intent and the delete prompt.
     */
    Context context;

    ListView listFinishedGames;
    TextView finishedGamesHeader,finishedGamesHeader2;
    LinearLayout llIntent;

    /**
     * The list the adapter shows. Each load replaces the whole reference and cancelQuiz removes
     * from it, so the adapter must read this field rather than keep its own copy.
     */
    ArrayList<FinishedQuiz> finishedQuizzesArr = new ArrayList();

    /**
     * Holds the progress dialog shown most recently, either by getFinishedQuizzes or by
     * cancelQuiz. Each task's onPostExecute dismisses it, and so does onDestroy.
     */
    Dialog dialog;

    /**
     * Rebuilt by every fillListView. cancelQuiz notifies it, and rows can only be long-pressed
     * once it has been set.
     */
    ListAdapterFinishedQuizzes adapter;

    /**
     * Shared loader instance used to fetch opponent avatars into rows.
     */
    ImageLoader imageLoader;

    /**
     * Its spinner is started by the pull gesture and stopped only in the load task's
     * onPostExecute.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // inflate layout
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.finished_quizzes_activity, container, false);

        // set context
        context = getActivity();

        imageLoader = ImageLoader.getInstance();

        // set header
        finishedGamesHeader = (TextView)view.findViewById(R.id.finishedGamesHeader);
        finishedGamesHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        // set headline 2
        finishedGamesHeader2 = (TextView)view.findViewById(R.id.finishedGamesHeader2);
        finishedGamesHeader2.setTypeface(Helper.getTypefacePTSans(context,Typeface.BOLD));

        // set linear layout
        llIntent = (LinearLayout)view.findViewById(R.id.llIntent);

        // set listview finished games
        listFinishedGames = (ListView)view.findViewById(R.id.listFinishedGames);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.activity_main_swipe_refresh_layout);
        // The same colour is passed four times, so the refresh spinner never cycles through other
        // colours.
        int res = getActivity().getResources().getColor(R.color.kickquiz_green);
        mSwipeRefreshLayout.setColorSchemeColors(res,res,res,res);

        // Each pull starts a full new load. The listener does not stop the spinner itself; the
        // load does that when it finishes.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getFinishedQuizzes();
                    }
                }
        );

        // fill with data
        getFinishedQuizzes();
        // Started just after the load as a separate background task. Its outcome is not waited for
        // or checked.
        resetUnreadFinishedQuizzes();
        // set title
        getActivity().setTitle("BEENDETE SPIELE");

        return view;
    }

    @Override
    public void onResume(){
        // Sets the title again on every resume and not only when the view is created, so the title
        // is back whenever this fragment returns to the foreground.
        super.onResume();
        // set title
        getActivity().setTitle("BEENDETE SPIELE");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load still running when the screen goes must not leave its progress dialog behind.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Sends a POST with no parameters and the access token. The response and any failure are
     * ignored, which is why the pre and post hooks are empty.
     */
    public void resetUnreadFinishedQuizzes(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected void onPostExecute(String result) {
            }
            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                jsonParser.makeHttpRequestWithBearer(Common.url_quiz_reset_unread_finished_quizzes, "POST", null, Common.accessToken);
                return null;
            }
        }.execute();
    }

    // get all finished quizzes
    public void getFinishedQuizzes(){
        // Loads all quizzes in the background, then replaces the shown list and rebuilds the
        // adapter on the main thread.
        new AsyncTask<Void, Void, String>() {
            // This load's quizzes; onPostExecute puts them in place of the shown ones, so a
            // refresh does not append the same quizzes again.
            ArrayList<FinishedQuiz> loadedQuizzes = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                // Hides llIntent while loading. fillListView shows it again only if the new list
                // has at least one quiz.
                llIntent.setVisibility(LinearLayout.INVISIBLE);
                // init progress dialog
                dialog = ProgressDialog.show(FinishedQuizzesFragment.this.context, null, "Lädt...", true);
            }
            @Override
            protected void onPostExecute(String result) {
                // If the fragment has lost its activity by then, the task stops before touching
                // any views.
                if (getActivity() == null) return;
                mSwipeRefreshLayout.setRefreshing(false);
                dialog.dismiss();
                // A null response leaves loadedQuizzes empty, so the list is cleared. A JSON error
                // midway keeps the items parsed before it: if item 2 of 5 fails, quizzes 0 and 1
                // are shown.
                finishedQuizzesArr = loadedQuizzes;
                fillListView();
            }
            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonFinishedGames = jsonParser.makeHttpRequestWithBearer(Common.url_finished_quizzes, "GET", null, Common.accessToken);

                // No response at all is treated like an empty result, not as an error.
                if(jsonFinishedGames != null){
                    try{
                        // A missing array key throws JSONException, so no quizzes are added and
                        // the list becomes empty.
                        JSONArray finishedQuizzes = jsonFinishedGames.getJSONArray("FinishedExpiredCancelledQuizzes");
                        for(int i = 0; i < finishedQuizzes.length(); i++){
                            JSONObject currQuiz = finishedQuizzes.getJSONObject(i);
                            // OpponentUsername goes into playerOne, which is the name the row
                            // displays. A JSON null value comes back from getString as the text
                            // "null", which is why getView compares the winner and the picture URL
                            // with "null".
                            loadedQuizzes.add(new FinishedQuiz(
                                    currQuiz.getString("OpponentUsername"),
                                    currQuiz.getString("OriginatorUsername"),
                                    currQuiz.getInt("QuizID"),
                                    currQuiz.getInt("QuizType"),
                                    currQuiz.getString("QuizPictureURL"),
                                    currQuiz.getString("CreationDate"),
                                    currQuiz.getString("CloseDate"),
                                    currQuiz.getString("OpponentPictureURL"),
                                    currQuiz.getString("WinnerUsername"),
                                    currQuiz.getInt("Status")));
                        }
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    // fill lv
    public void fillListView(){
        // A new adapter is made for every load. It reads finishedQuizzesArr through the outer
        // field on each call.
        adapter = new ListAdapterFinishedQuizzes(context);
        listFinishedGames.setAdapter(adapter);
        // An empty list leaves llIntent invisible, as set when loading started.
        if(finishedQuizzesArr.size() > 0){
            llIntent.setVisibility(LinearLayout.VISIBLE);
        }
    }

    // adapter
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

        /**
         * The id is the row position, not the quiz ID.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. New ones get a ViewHolder stored as a tag, and reused ones fetch
            // it again, so the findViewById calls run once per inflated row.
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.finished_quizzes_adapter, null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.finishedDate = (TextView) convertView.findViewById(R.id.finishedDate);
                holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
                holder.winlose = (TextView)convertView.findViewById(R.id.winlose);
                holder.line = (LinearLayout)convertView.findViewById(R.id.line);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            final FinishedQuiz currQuiz = finishedQuizzesArr.get(position);
            holder.name.setText(currQuiz.playerOne);

            // getDateFormatted turns "yyyy-MM-ddTHH:mm:ss" into "dd.MM.yyyy, HH:mm Uhr" after the
            // "Abpfiff:" prefix.
            holder.finishedDate.setText(String.format("Abpfiff: %s", getDateFormatted(currQuiz.finishedDate)));

            // set picture
            if(currQuiz.opponentPicture != null && !currQuiz.opponentPicture.isEmpty() && !currQuiz.opponentPicture.equals("null")){
                imageLoader.displayImage(currQuiz.opponentPicture, holder.imageView);
            } else {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }

            // set divider line
            if(position + 1 == finishedQuizzesArr.size()){
                holder.line.setVisibility(LinearLayout.INVISIBLE);
            } else {
                holder.line.setVisibility(LinearLayout.VISIBLE);
            }

            // set win or lose
            switch(currQuiz.status){
                case 3:{
                    // finished in time
                    if(currQuiz.winner.equals("null")){
                        holder.winlose.setText("Unentschieden!");
                        convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        convertView.setAlpha(1.0f);
                    } else if(currQuiz.winner.equals(Common.userName)){
                        holder.winlose.setText("Du hast gewonnen!");
                        convertView.setBackgroundColor(getResources().getColor(R.color.kickquiz_green_transparent2));
                        convertView.setAlpha(1.0f);
                    } else {
                        holder.winlose.setText("Du hast verloren!");
                        convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        convertView.setAlpha(1.0f);
                    }
                    break;
                }
                case 22:{
                    // game was cancelled by opponent
                    holder.winlose.setText("Dein Gegner hat das Spiel abgebrochen!");
                    convertView.setAlpha(0.5f);
                    break;
                }
                case 21:{
                    // game was cancelled by user
                    holder.winlose.setText("Du hast das Spiel abgebrochen!");
                    convertView.setAlpha(0.5f);
                    break;
                }
                case 42:{
                    // game was not in time finished by opponent
                    holder.winlose.setText("Dein Gegner hat das Spiel nicht rechtzeitig beendet!");
                    convertView.setAlpha(0.5f);
                    break;
                }
                case 41:{
                    // game was not in time finished by user
                    holder.winlose.setText("Du hast das Spiel nicht rechtzeitig beendet!");
                    convertView.setAlpha(0.5f);
                    break;
                }
                case 43:{
                    // game expired
                    holder.winlose.setText("Das Spiel ist abgelaufen!");
                    convertView.setAlpha(0.5f);
                    break;
                }
                default:{
                    holder.winlose.setText("Unbekannter Spielstatus");
                    convertView.setAlpha(0.5f);
                    break;
                }
            }

            // A new listener is attached on each bind so that it holds this position's quiz, not
            // the quiz a recycled view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // only in status finished show results
                    if(currQuiz.status == 3){
                        Intent intent = new Intent(context, ResultActivity.class);
                        intent.putExtra("quizID", currQuiz.quizID);
                        startActivity(intent);
                    }
                }
            });

            // show option to delete records
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Löschen");
                    // Because the prompt cannot be cancelled, it can only be closed with "Ja" or
                    // "Nein".
                    alertDialogBuilder.setMessage("Dieses Spiel entfernen?")
                            .setCancelable(false)
                            .setPositiveButton("Ja",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                    // This dialog is the alert, a parameter that hides the
                                    // progress-dialog field. Deletion then goes by quiz ID, not by
                                    // position.
                                    cancelQuiz(currQuiz.quizID);
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    // Returning true consumes the long press, so the click listener does not also
                    // open the results.
                    return true;
                }
            });

            return convertView;
        }
        class ViewHolder {
            TextView name, winlose;
            TextView finishedDate;
            ImageView imageView;
            LinearLayout line;
        }
    }

    /**
     * One row's data. The default status of 3 is always overwritten by the constructor.
     */
    public class FinishedQuiz{
        public String playerOne,playerTwo,creationDate,finishedDate,quizPicture,opponentPicture,winner;
        public int quizID,quizType;
        public int status = 3;

        public FinishedQuiz(String playerOne, String playerTwo, int quizID, int quizType, String quizPicture, String creationDate, String finishedDate, String opponentPicture, String winner, int status){
            this.playerOne = playerOne;
            this.playerTwo = playerTwo;
            this.quizID = quizID;
            this.quizType = quizType;
            this.quizPicture = quizPicture;
            this.creationDate = creationDate;
            this.finishedDate = finishedDate;
            this.opponentPicture = opponentPicture;
            this.winner = winner;
            this.status = status;
        }

    }

    // deleted game
    public void cancelQuiz(final int quizID){
        // Sends the delete request in the background, then drops the quiz from the local list. The
        // server's response is not checked.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // init progress dialog
                dialog = ProgressDialog.show(FinishedQuizzesFragment.this.context, null, "Löschen...", true);
            }
            @Override
            protected void onPostExecute(String result) {
                // Leaves the list untouched if the fragment has lost its activity.
                if (getActivity() == null) return;
                dialog.dismiss();
                // Removes only the first entry with a matching ID, then stops. If the list was
                // replaced by a refresh in the meantime and no longer holds that ID, nothing is
                // removed.
                for(int i = 0; i < finishedQuizzesArr.size(); i++){
                    int currID = finishedQuizzesArr.get(i).quizID;
                    if(currID == quizID){
                        finishedQuizzesArr.remove(i);
                        break;
                    }
                }
                // Update adapter
                adapter.notifyDataSetChanged();
            }
            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                // cancel quiz using GET method
                jsonParser.makeHttpRequestWithBearer(String.format("%s/%d",Common.url_cancel_quiz,quizID), "GET", null, Common.accessToken);
                return null;
            }
        }.execute();
    }

    // get formatted date
    public String getDateFormatted(String date){
        // If parsing fails, cal still holds the current time, so the row shows the moment it was
        // drawn.
        Calendar cal = Calendar.getInstance();
        try {
            // No time zone is set, so the text is read in the device's default zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar months count from zero, so the +1 makes month value 2 print as "03". %02d pads
        // the day, hour and minute, while the year keeps all four digits.
        return String.format("%02d.%02d.%02d, %02d:%02d Uhr",cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
    }
}
