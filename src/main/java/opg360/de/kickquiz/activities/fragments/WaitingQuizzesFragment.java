/*
 * Lists the signed-in player's running quizzes and opens one when it is tapped. onCreateView binds
 * the views and calls getWaitingQuizzes, which also runs on each swipe-to-refresh. Its task
 * fetches the list with the bearer token and builds WaitingQuiz items in the background. On the UI
 * thread it swaps them into waitingQuizzesArr and calls fillListView. ListAdapterWaitingQuizzes
 * reads waitingQuizzesArr directly, so each change to that list needs a new adapter or
 * notifyDataSetChanged, as cancelQuiz does after removing a quiz. The loading and cancelling tasks
 * share the single dialog field, and onDestroy dismisses it.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

public class WaitingQuizzesFragment extends Fragment {

    ListView listWaitingGames;
    LinearLayout llIntent;
    TextView waitingGamesHeader,waitingGamesHeader2;

    ArrayList<WaitingQuiz> waitingQuizzesArr = new ArrayList<>();

    Context context;
    Dialog dialog;

    ImageLoader imageLoader;
    ListAdapterWaitingQuizzes adapter;
    ImageView search, back;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.waiting_quizzes_activity, container, false);

        context = getActivity();
        imageLoader = ImageLoader.getInstance();

        waitingGamesHeader=(TextView)view.findViewById(R.id.waitingGamesHeader);
        waitingGamesHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        waitingGamesHeader2=(TextView)view.findViewById(R.id.waitingGamesHeader2);
        waitingGamesHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        llIntent = (LinearLayout) view.findViewById(R.id.llIntent);
        listWaitingGames = (ListView) view.findViewById(R.id.listWaitingGames);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        // One colour repeated so every stage of the refresh spinner shows the same green.
        int res=getActivity().getResources().getColor(R.color.kickquiz_green);
        mSwipeRefreshLayout.setColorSchemeColors(res, res, res, res);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getWaitingQuizzes();
                    }
                }
        );

        getWaitingQuizzes();

        getActivity().setTitle("LAUFENDE SPIELE");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again here so the title returns when the fragment comes back into view.
        getActivity().setTitle("LAUFENDE SPIELE");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load still running when the screen goes must not leave its progress dialog behind.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void getWaitingQuizzes(){
        new AsyncTask<Void, Void, String>() {
            // This load's quizzes; onPostExecute puts them in place of the shown ones, so a
            // refresh does not append duplicates to the previous entries.
            ArrayList<WaitingQuiz> loadedQuizzes = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                // Hidden while loading; fillListView shows it again only if quizzes arrived.
                llIntent.setVisibility(View.INVISIBLE);
                // Kept in the shared field so that onPostExecute and onDestroy can dismiss it.
                dialog = ProgressDialog.show(context, null,
                        "Lädt...", true);
            }
            @Override
            protected void onPostExecute(String result) {
                // If the fragment is detached by now, its views and dialog are left alone and the
                // result is dropped.
                if (getActivity() == null) return;
                // Ends the spinner whether the load came from a swipe or from onCreateView.
                mSwipeRefreshLayout.setRefreshing(false);
                dialog.dismiss();
                waitingQuizzesArr = loadedQuizzes;
                fillListView();
            }
            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonWaitingGames = jsonParser.makeHttpRequestWithBearer(Common.url_waiting_quizzes, "GET", null, Common.accessToken);
                if (jsonWaitingGames != null) {
                    try {
                        // A missing WaitingQuizzes array or a malformed entry throws and ends the
                        // loop; entries added before that point are still shown.
                        JSONArray waitingQuizzes = jsonWaitingGames.getJSONArray("WaitingQuizzes");
                        for(int i=0; i<waitingQuizzes.length();i++){
                            JSONObject currQuiz = waitingQuizzes.getJSONObject(i);
                            // playerOne receives OpponentUsername and playerTwo receives
                            // OriginatorUsername; getView relies on this order to pick the other
                            // player.
                            loadedQuizzes.add(new WaitingQuiz(currQuiz.getString("OpponentUsername"), currQuiz.getString("OriginatorUsername"), currQuiz.getInt("QuizID"), currQuiz.getInt("QuizType"), currQuiz.getString("QuizPictureURL"), currQuiz.getString("CreationDate"), currQuiz.getString("ExpiryDate"), currQuiz.getString("OpponentPictureURL")));
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    public void fillListView(){
        // A fresh adapter for each load; it reads waitingQuizzesArr on every call, so it sees the
        // list just assigned.
        adapter = new ListAdapterWaitingQuizzes(context);
        listWaitingGames.setAdapter(adapter);
        if(waitingQuizzesArr.size()>0)
            llIntent.setVisibility(View.VISIBLE);
    }

    public class ListAdapterWaitingQuizzes extends BaseAdapter {
        private LayoutInflater l_Inflater;

        public ListAdapterWaitingQuizzes(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return waitingQuizzesArr.size();
        }

        public Object getItem(int position) {
            return waitingQuizzesArr.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag once,
         * and a reused convertView takes its views from that tag instead of looking them up again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.waiting_quizzes_adapter, null);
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
            // Final so the click listener below captures this row's quiz.
            final WaitingQuiz currQuiz = waitingQuizzesArr.get(position);
            // The row names the other player, as the turn label below does.
            holder.name.setText(currQuiz.playerOne.equals(Common.userName) ? currQuiz.playerTwo : currQuiz.playerOne);
            holder.expiryDate.setText(String.format("Abpfiff: %s", getDateFormatted(currQuiz.expiryDate)));
            // Falls back to the placeholder avatar when the URL is null, empty or the literal text
            // "null".
            if (currQuiz.opponentPicture != null && !currQuiz.opponentPicture.isEmpty() && !currQuiz.opponentPicture.equals("null")) {
                imageLoader.displayImage(currQuiz.opponentPicture, holder.imageView);
            } else {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }
            // Names whichever player is not Common.userName: when the opponent field holds my name
            // the originator is shown, otherwise the opponent.
            if(currQuiz.playerOne.equals(Common.userName))
                holder.yourTurn.setText(String.format("%s ist dran!", currQuiz.playerTwo));
            else
                holder.yourTurn.setText(String.format("%s ist dran!", currQuiz.playerOne));

            // The last row hides its divider; e.g. with 3 quizzes, position 2 gives 3 == 3.
            if (position + 1 == waitingQuizzesArr.size())
                holder.line.setVisibility(View.INVISIBLE);
            else
                holder.line.setVisibility(View.VISIBLE);

            // A new listener is set on each bind, so a recycled row opens the quiz it now shows,
            // passing its quizID as the "quizID" extra.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ResultActivity.class);
                    intent.putExtra("quizID", currQuiz.quizID);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView name, expiryDate, yourTurn;
            ImageView imageView;
            LinearLayout line;
        }
    }

    /**
     * Parses the server's timestamp pattern and formats it as day.month.year, hour:minute Uhr.
     * Calendar months count from 0, hence the +1, and %02d leaves a four-digit year as it is.
     */
    public String getDateFormatted(String date){
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(sdf.parse(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format("%02d.%02d.%02d, %02d:%02d Uhr", cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * One entry of the WaitingQuizzes array, with the fields named after the JSON keys they are
     * filled from.
     */
    public class WaitingQuiz{
        public String playerOne, playerTwo, quizPicture, creationDate, expiryDate, opponentPicture;
        public int quizID, quizType;
        public WaitingQuiz(String playerOne, String playerTwo, int quizID, int quizType, String quizPicture, String creationDate, String expiryDate, String opponentPicture){
            this.playerOne=playerOne;
            this.playerTwo=playerTwo;
            this.quizID=quizID;
            this.quizType=quizType;
            this.quizPicture=quizPicture;
            this.creationDate=creationDate;
            this.expiryDate=expiryDate;
            this.opponentPicture=opponentPicture;
        }
    }

    /**
     * Asks the server to give up quizID, then removes the matching entry from the shown list. The
     * adapter must already exist, so this only works after a load has reached fillListView.
     */
    public void cancelQuiz(final int quizID) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null,
                        "Aufgeben...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() == null) return;
                dialog.dismiss();
                // Removes only the first entry whose quizID matches, then notifyDataSetChanged
                // redraws the list from waitingQuizzesArr.
                for(int i=0; i<waitingQuizzesArr.size();i++){
                    int currID=waitingQuizzesArr.get(i).quizID;
                    if(currID==quizID){
                        waitingQuizzesArr.remove(i);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                // The quiz id is appended as a path segment, e.g. 42 gives the cancel URL followed
                // by /42.
                jsonParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_cancel_quiz, quizID), "GET", null, Common.accessToken);
                return null;
            }
        }.execute();
    }
}
