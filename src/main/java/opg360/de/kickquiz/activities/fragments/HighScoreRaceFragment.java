/*
 * Shows one high-score race, chosen by the "RaceID" argument: it loads the race from the server,
 * fills the title, image, prizes, end time, current score and scorer list, and wires the start and
 * save buttons. Two background tasks start when the view is made: one stores the player's coin
 * balance in coins, the other replaces highScoreRace and then, on the main thread, either fills
 * the views or pops the back stack. The button handlers read highScoreRace and coins only when
 * clicked. Saving posts to the server and then reloads the race. After a race is played, the
 * loaded flag makes onResume load everything again.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.GetCoinsActivity;
import opg360.de.kickquiz.activities.highscorequestions.HighScoreQuestionActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.HighScoreRace;
import opg360.de.kickquiz.object.HighScores;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScoreRaceFragment extends Fragment {


    ImageLoader imageLoader;
    ImageView imageView;

    /**
     * Race to show, taken from the "RaceID" argument and left at 0 when the fragment has no
     * arguments; used in the status URL and handed on to the full scorer list.
     */
    int raceID;

    /**
     * True means onResume does not reload, so the first resume does not repeat the loads started
     * in onCreateView. The start handlers set it to false just before the question screen opens.
     */
    private boolean loaded = true;

    TextView yourPlace, prices, endRace, title, description, fullList, currentScore,tvCoins;
    Button cancelCurrRace, saveCurrRace, startRace;

    Context context;

    Dialog dialog;

    ListView listHighScoreRace;


    /**
     * Coin balance, -1 until the player request succeeds; with -1 every paid race leads to the
     * get-coins screen.
     */
    int coins = -1;

    /**
     * Null from the start of each status load until a reply parses; the adapter, fillViews and
     * every button handler read it and assume it is set.
     */
    HighScoreRace highScoreRace= null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.highscorerace_activity,container,false);

        context = getActivity();

        listHighScoreRace = (ListView) view.findViewById(R.id.listHighScoreRace);

        imageLoader = ImageLoader.getInstance();

        Bundle bundle = this.getArguments();

        if(bundle!=null) {
            raceID = bundle.getInt("RaceID");
        }

        startRace = (Button)view.findViewById(R.id.startRace);
        saveCurrRace = (Button)view.findViewById(R.id.saveCurrRace);
        cancelCurrRace = (Button)view.findViewById(R.id.cancelCurrRace);

        currentScore = (TextView)view.findViewById(R.id.currentScore);

        tvCoins = (TextView) view.findViewById(R.id.tvCoins);

        prices = (TextView)view.findViewById(R.id.prices);
        fullList = (TextView)view.findViewById(R.id.fullList);
        title = (TextView)view.findViewById(R.id.title);
        description = (TextView)view.findViewById(R.id.description);
        endRace = (TextView)view.findViewById(R.id.endRace);


        yourPlace = (TextView)view.findViewById(R.id.yourPlace);


        imageView = (ImageView) view.findViewById(R.id.imageView);

        // Both requests run in the background. The balance is read only when the start button is
        // clicked, so it may arrive after the views are filled.
        getNumberOfCoins();


        getHighScoreRaceStatus();

            ((MainActivity)getActivity()).inMainFragment = false;

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // True only after a race was started from here, so returning from the question screen
        // reloads the balance and the race. Nothing sets loaded back to true, so every later
        // resume reloads as well.
        if(loaded== false) {
            getNumberOfCoins();
            getHighScoreRaceStatus();
        }
        ((MainActivity)getActivity()).inMainFragment = false;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A progress dialog still showing (e.g. the screen turned while loading) closes with the view.
        dialog.dismiss();
    }

    public void getHighScoreRaceStatus(){
        new AsyncTask<Void, Void, String>() {

            /**
             * Before starting background thread Show Progress Dialog
             */
            @Override
            protected void onPreExecute() {

                // Clearing the race means a failed or unparsable reply leaves it null, which
                // onPostExecute treats as nothing to show.
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
                highScoreRace= null;
            }

            protected void onPostExecute(String result) {

                // The user left (e.g. the screen turned): the dialog closed with the view.
                if (getActivity() == null) return;
                dialog.dismiss();
                // Without a race (failed or malformed reply) there is nothing to show: back to the list,
                // if the screen is in front (after its state is saved the back stack can't change).
                if (highScoreRace == null) { if (isResumed()) getActivity().getSupportFragmentManager().popBackStack(); return; }
                // The adapter is created only here, once highScoreRace is set, because its methods
                // read the race's score list directly.
                listHighScoreRace.setAdapter(new ListAdapterScorer(context));
                fillViews();
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                // The race id is appended to the status base URL, so raceID 7 requests "<base>/7",
                // sent with the stored bearer token.
                JSONObject jsonResponse=jsonParser.makeHttpRequestWithBearer(String.format("%s/%d",Common.url_get_high_race_status, raceID), "GET",null, Common.accessToken);



                if (jsonResponse!= null) {

                    try {

                            System.out.println(jsonResponse);
                            // Only the "HiRace" object is kept; a reply without it throws
                            // JSONException, which leaves highScoreRace null.
                            highScoreRace = new HighScoreRace(jsonResponse.getJSONObject("HiRace"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }



    /**
     * Runs only from the status task, after it has checked that the activity is attached and
     * highScoreRace is set. It sets listeners afresh on each reload.
     */
    public void fillViews(){



        ((MainActivity)getActivity()).toolbar.setTitle(highScoreRace.title);


        // The full list opens only when there is at least one scorer; otherwise the label is
        // greyed and gets no listener here.
        if(highScoreRace.highScores.size()>0) {

            fullList.setTextColor(getResources().getColor(R.color.kickquiz_green));
            fullList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), HighscoreRaceScorerOverview.class);
                    intent.putExtra("RaceID", raceID);
                    getActivity().startActivity(intent);
                }
            });
        }else{
            fullList.setTextColor(getResources().getColor(R.color.dark_grey));
        }


        imageLoader.displayImage(highScoreRace.imageURL,imageView);


        // The cost per game, e.g. 5 shows "5 Coin(s)"; 0 means the race is free.
        tvCoins.setText(String.format("%d Coin(s)", highScoreRace.numberOfCoinsPerGame));


        prices.setText(highScoreRace.prizes);


        // An open race gets a start or continue action; an expired one only explains that it has
        // ended.
        if(!isExpired(highScoreRace.expireDate)) {

            // An unsaved score other than empty, "null" or "0" means a game is in progress.
            // Continuing passes that score on and charges no coins.
            if (!highScoreRace.scoreUnsaved.isEmpty() && !highScoreRace.scoreUnsaved.equals("null") && !highScoreRace.scoreUnsaved.equals("0")) {
                startRace.setText("RACE\nFORTSETZEN");
                startRace.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, HighScoreQuestionActivity.class);
                        intent.putExtra("RaceID", highScoreRace.id);
                        intent.putExtra("currScore", highScoreRace.scoreUnsaved);
                        startActivity(intent);
                        loaded = false;
                    }
                });

            } else {
                startRace.setText("RACE\nSTARTEN");
                startRace.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (highScoreRace.numberOfCoinsPerGame > 0) {
                            // The balance must exceed the cost: with a cost of 5, 6 coins open the
                            // confirmation, but 5 coins (or the unloaded -1) open the get-coins
                            // screen.
                            if (coins > highScoreRace.numberOfCoinsPerGame) {
                                // Create dialog builder
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                // Set dialog title
                                alertDialogBuilder.setTitle("Kosten: " + highScoreRace.numberOfCoinsPerGame + " Coins");
                                // Set dialog message
                                alertDialogBuilder
                                        .setMessage(String.format("Bist Du dir sicher, dass Du an diesem Race teilnehmen möchtest? Dir werden %d Coins von deinem Spielerkonto abgezogen.", highScoreRace.numberOfCoinsPerGame))
                                        .setCancelable(false)
                                        .setPositiveButton("Fortfahren", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                ElrarelAPI.track("view.start_race");
                                                Intent intent = new Intent(context, HighScoreQuestionActivity.class);
                                                intent.putExtra("RaceID", highScoreRace.id);
                                                intent.putExtra("currScore", highScoreRace.scoreUnsaved);
                                                startActivity(intent);
                                                loaded = false;
                                            }
                                        })
                                        .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                // Create alert dialog
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                // Show it
                                alertDialog.show();

                            } else {
                                startActivity(new Intent(context, GetCoinsActivity.class));
                            }
                        } else {
                            // Free races skip both the coin check and the confirmation.
                            ElrarelAPI.track("view.start_race");
                            Intent intent = new Intent(context, HighScoreQuestionActivity.class);
                            intent.putExtra("RaceID", highScoreRace.id);
                            intent.putExtra("currScore", highScoreRace.scoreUnsaved);
                            startActivity(intent);
                            loaded = false;
                        }
                    }
                });
            }
        }else{
            // The button keeps the text from its layout, and a click only shows an alert saying
            // the race has ended.
            startRace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Highscore Race beendet");
                    alertDialog.setMessage("Das Highscore Race ist bereits beendet.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            });
        }


            // The save button is wired whether or not the race has expired.
            saveCurrRace.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty score or the literal string "null" stands for no unsaved score, so
                    // there is nothing to save.
                    if(!highScoreRace.scoreUnsaved.isEmpty() && !highScoreRace.scoreUnsaved.equals("null")) {
                        // With no saved score ("null" or "0") any unsaved score is saved.
                        if (highScoreRace.scoreSaved.equals("null") || highScoreRace.scoreSaved.equals("0") ) {

                            savePoints();
                        } else {
                            // Otherwise only an improvement is saved: saved 120 and unsaved 150
                            // saves, while unsaved 100 does nothing.
                            if (Integer.valueOf(highScoreRace.scoreUnsaved) > Integer.valueOf(highScoreRace.scoreSaved)) {
                                savePoints();
                            }
                        }
                    }
                }
            });

        // Only the literal "null" hides the score line; an empty string still shows the label with
        // an empty bold value.
        if(highScoreRace.scoreUnsaved.equals("null")){
            currentScore.setVisibility(View.GONE);
        }else{
            currentScore.setText(Html.fromHtml("Dein aktueller Score: <b>" + highScoreRace.scoreUnsaved  + "</b>"));
            currentScore.setVisibility(View.VISIBLE);
        }

        getActivity().setTitle(highScoreRace.title.toUpperCase());
        description.setText(highScoreRace.description);
        // Shows the expiry as "DD.MM.YYYY, HH:MM Uhr", built by the two formatting helpers below.
        endRace.setText(Html.fromHtml(getDateFormatted(highScoreRace.expireDate) + ", " + getTimeFormatted(highScoreRace.expireDate)));



    }




    /**
     * Lists every entry of highScoreRace.highScores in order. It reads the race field on each
     * call, so it must only be attached once highScoreRace is set.
     */
    public class ListAdapterScorer extends BaseAdapter
    {

        private LayoutInflater l_Inflater;

        public ListAdapterScorer(Context context)
        {

            l_Inflater = LayoutInflater.from(context);

        }
        public int getCount()
        {

            return highScoreRace.highScores.size();
        }
        public Object getItem(int position)
        {
            return highScoreRace.highScores.get(position);
        }
        public long getItemId(int position)
        {

            // The position doubles as the id, because entries have no stable key here.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder holder;

            // Rows are recycled: a new row is inflated and its views are looked up once, then kept
            // in the tag for reuse.
            if(convertView == null){
                convertView = l_Inflater.inflate(R.layout.high_score_scorer_adapter, null);
                holder = new ViewHolder();


                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.points = (TextView) convertView.findViewById(R.id.points);
                holder.rank = (TextView) convertView.findViewById(R.id.rank);
                holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);


                     convertView.setTag(holder);

            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }




            HighScores currScore = highScoreRace.highScores.get(position);


            imageLoader.displayImage(currScore.imageURL, holder.imageView);

                holder.name.setText(currScore.userName);
                holder.points.setText(String.format("%s",currScore.playerScore));
            // The rank is prefixed with "#", e.g. rank 4 shows "#4".
            holder.rank.setText(String.format("#%d",currScore.playerRank));



            return convertView;
        }


        class ViewHolder
        {
            TextView name,points,rank;
            ImageView imageView;
        }

    }


    /**
     * Posts the race id to the save endpoint and then reloads the race, so the saved score and the
     * ranking shown come from the server.
     */
    public void savePoints(){


        new AsyncTask<Void, Void, String>() {

            /**
             * Before starting background thread Show Progress Dialog
             */
            @Override
            protected void onPreExecute() {

                dialog = ProgressDialog.show(context, null, "Punkte werden gesichert...", true);
                // The tracked event name carries the unsaved rank, e.g. rank 3 gives "view.pos3".
                ElrarelAPI.track("view.pos"+ String.valueOf(highScoreRace.rankUnsaved));
            }

            protected void onPostExecute(String result) {

                dialog.dismiss();
                // The reload opens its own progress dialog, replacing the one closed just before.
                getHighScoreRaceStatus();
            }

            @Override
            protected String doInBackground(Void... params) {

                List<NameValuePair> paramss = new ArrayList<NameValuePair>();
                paramss.add(new BasicNameValuePair("HiRaceId", String.valueOf(highScoreRace.id)));

                JSONParser jsonParser = new JSONParser();
                // The reply is not inspected; the reload in onPostExecute shows whatever the
                // server then holds.
                jsonParser.makeHttpRequestWithBearer(Common.url_save_points_high_race, "POST", paramss, Common.accessToken);

                return null;
            }
        }.execute();
    }


    /**
     * Parses the server timestamp pattern "yyyy-MM-dd'T'HH:mm:ss". If parsing fails, the calendar
     * keeps the current time, so today's date is shown.
     */
    public String getDateFormatted(String date){

        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.GERMANY);
            cal.setTime(sdf.parse(date));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Calendar months count from 0, hence the +1. The year has more than two digits, so %02d
        // prints it in full.
        return String.format("%02d.%02d.%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR));
    }
    /**
     * Same parsing as getDateFormatted, giving hour of day and minute, e.g. 14 and 5 become "14:05
     * Uhr".
     */
    public String getTimeFormatted(String time){

        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.GERMANY);
            cal.setTime(sdf.parse(time));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format("%02d:%02d Uhr", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

}

    /**
     * Expired means the parsed expiry lies strictly before a calendar taken for the current
     * moment.
     */
    public boolean isExpired(String expiryDate){
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.GERMANY);
            cal.setTime(sdf.parse(expiryDate));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar currCal = Calendar.getInstance();

        if(cal.before(currCal)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Fetches the player's details only to store the coin balance. onPostExecute is empty, so no
     * view changes when it arrives.
     */
    public void getNumberOfCoins(){


        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

            }

            protected void onPostExecute(String result) {

            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();

                JSONObject jsonResponse = jsonParser.makeHttpRequestWithBearer(Common.url_get_player_details, "GET", null, Common.accessToken);

                if (jsonResponse != null) {

                    try {

                        // The balance changes only when the reply reports no error; otherwise
                        // coins keeps its previous value, -1 at first.
                        if (!jsonResponse.getBoolean("IsError")) {
                            coins = jsonResponse.getInt("Coins");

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
