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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Shown after a question was answered correctly. Player can review the score and stop or continue
 * this is the highscore mode activity
 */
public class HighscoreRightAnswer extends Activity {

    /**
     * calling context
     */
    Context context;

    /**
     * used to show progress
     */
    Dialog dialog;

    /**
     * list of players and their scores in the race
     */
    ListView listHighScoreRace;

    /**
     * global used race id which is for example used in intent calls
     */
    int raceID = 0;
    /**
     * high score race object
     */
    HighScoreRace highScoreRace = null;

    /**
     * The only interesting element here is in the ui. List of friends and their score. Also basic buttons
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are only looked up in the task's onPostExecute, so the layout must be set here
        // before the status load starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.highscore_splash_right);

        // Kept so the inner tasks and click listeners can build dialogs and intents from this
        // activity.
        context = this;
        /***
         * GET INTENTS
         */
        raceID = getIntent().getExtras().getInt("RaceID");

        /***
         * INITIALIZE UI
         */
        getCurrentStatus();
    }

    /**
     * A progress dialog still showing (e.g. the screen turned while loading) closes with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog.dismiss();
    }

    /***
     * show the current status of friends in race on display
     */
    public void getCurrentStatus(){

        // doInBackground runs off the UI thread and only fills highScoreRace. All view binding
        // happens in onPostExecute on the UI thread, after the request has returned.
        class MyAsyncTask extends AsyncTask<Void, Void, String> {

            /***
             * before the task start
             */
            @Override
            protected void onPreExecute() {

                dialog = ProgressDialog.show(context,null,"Lädt...",true);
                // Reset before the request so only the race returned by this load is rendered.
                highScoreRace = null;

            }

            /***
             * after the task ends
             * @param result
             */
            @Override
            protected void onPostExecute(String result) {

                // Without a race (failed or malformed reply) there is nothing to show: the screen closes.
                if (highScoreRace == null) { dialog.dismiss(); finish(); return; }

                /***
                 * get the listview
                 */
                listHighScoreRace = (ListView)findViewById(R.id.listView);
                // The adapter reads highScoreRace.highScores on every call, so it is attached only
                // once the race has been loaded.
                listHighScoreRace.setAdapter(new ListAdapterScorer(context));

                /***
                 * show current score
                 */
                TextView score = (TextView)findViewById(R.id.score);
                score.setText(String.format("Dein SCORE: %s",highScoreRace.scoreUnsaved));

                /***
                 * get best score
                 */
                TextView bestScore = (TextView)findViewById(R.id.bestScore);
                // The scores arrive as strings. Both the text "null" and "0" mean there is no
                // previous best race, and the best-score line is then hidden.
                if(!highScoreRace.scoreSaved.equals("null") && !highScoreRace.scoreSaved.equals("0")){
                    bestScore.setText(String.format("Dein bestes Rennen bisher: %s",highScoreRace.scoreSaved));
                    bestScore.setVisibility(View.VISIBLE);
                }else{
                    // INVISIBLE rather than GONE keeps the line's space, so the surrounding layout
                    // does not shift.
                    bestScore.setVisibility(View.INVISIBLE);
                }

                /***
                 * listen to stop ui
                 */
                RelativeLayout stop = (RelativeLayout)findViewById(R.id.stop);
                // Stop only saves, and closes through saveRace, when the current score beats the
                // stored best. Otherwise the screen stays open.
                stop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        /***
                         * ONLY IF SCORE IS HIGHER THAN THE OLD SCORE OR OLD SCORE IS UNDEFINED save score
                         */
                        if (!highScoreRace.scoreUnsaved.equals("null")){
                            // With no stored best ("null" or "0"), any current score is saved.
                            if(highScoreRace.scoreSaved.equals("null") || highScoreRace.scoreSaved.equals("0")){
                                saveRace();
                            }else{
                                // Saving needs a strictly higher score: unsaved "7" against saved
                                // "5" saves, "5" against "5" does not. Both strings must be
                                // decimal integers, or Integer.valueOf throws
                                // NumberFormatException.
                                if(Integer.valueOf(highScoreRace.scoreUnsaved) > Integer.valueOf(highScoreRace.scoreSaved)){
                                    saveRace();
                                }
                            }
                        }

                    }
                });

                /***
                 * listen to pause ui
                 */
                RelativeLayout pause = (RelativeLayout) findViewById(R.id.pause);
                // Pause leaves without saving the current score.
                pause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /***
                         * analytics
                         */
                        ElrarelAPI.track("view.pause_race");

                        /***
                         * finish activity
                         */
                        finish();
                    }
                });

                /***
                 * listener to continue ui
                 */
                RelativeLayout next = (RelativeLayout)findViewById(R.id.next);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        /***
                         * analytics
                         */
                        ElrarelAPI.track("view.resume_race");

                        /***
                         * call next question
                         */
                        Intent intent = new Intent(context, HighScoreQuestionActivity.class);
                        // Uses the id of the loaded race, not the raceID extra. The unsaved score
                        // goes along as "currScore" so the next screens can show it.
                        intent.putExtra("RaceID",highScoreRace.id);
                        intent.putExtra("currScore",highScoreRace.scoreUnsaved);
                        // This screen finishes after starting the next question, so Back from the
                        // question does not return here.
                        startActivity(intent);

                        /***
                         * finish this
                         */
                        finish();

                    }
                });

                // Dismissed last, after every view is bound.
                dialog.dismiss();
            }

            /***
             * back end
             * @param arg0
             * @return
             */
            @Override
            protected String doInBackground(Void... arg0) {

                // The status URL is the base URL plus "/" and the race id, e.g. raceID 42 gives
                // ".../42".
                JSONParser jParser = new JSONParser();

                /***
                 * DO REQUEST
                 */
                JSONObject json = jParser.makeHttpRequestWithBearer(String.format("%s/%d",Common.url_get_high_race_status,raceID), "GET", null, Common.accessToken);

                /***
                 * CHECK RESPONSE
                 */
                if (json != null){
                    try{
                        // On a parse failure the exception is only logged and highScoreRace stays
                        // null.
                        highScoreRace = new HighScoreRace(json.getJSONObject("HiRace"));
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }

                // The return value is not used; onPostExecute reads the highScoreRace field.
                return null;
            }

        }

        MyAsyncTask task = new MyAsyncTask();
        task.execute();
    }

    /***
     * save the players score
     */
    public void saveRace(){

        class MyAsyncTask extends AsyncTask<Void, Void, String> {


            /***
             * before the task start
             */
            @Override
            protected void onPreExecute() {

                // Shown on the UI thread before the POST starts.
                dialog = ProgressDialog.show(context,null,"Punkte werden gesichert...",true);

                /***
                 * analytics
                 */
                ElrarelAPI.track("view.stop_race");

            }

            /***
             * after the task ends
             * @param result
             */
            @Override
            protected void onPostExecute(String result) {
                // The POST response is not read, so the screen closes once the request returns,
                // whatever its outcome.
                dialog.dismiss();

                finish();
            }

            /***
             * back end
             * @param arg0
             * @return
             */
            @Override
            protected String doInBackground(Void... arg0) {

                // Only the race id is posted; the score value itself is not part of this request.
                List<NameValuePair> parameterList = new ArrayList<NameValuePair>();

                /***
                 * PARAMETER ALL OF KEY -> VALUE
                 */
                parameterList.add(new BasicNameValuePair("HiRaceId", String.valueOf(highScoreRace.id)));

                JSONParser jParser = new JSONParser();

                /***
                 * DO REQUEST
                 */
                jParser.makeHttpRequestWithBearer(Common.url_save_points_high_race, "POST", parameterList, Common.accessToken);

                return null;
            }

        }

        MyAsyncTask task = new MyAsyncTask();
        task.execute();
    }

    /***
     * custom list adapter
     * showing the players name and the actual score
     * we have 3 textviews which we are going to show the data in
     * 1. for the players name
     * 2. for the players score
     * 3. for the players rank
     * 4. image
     */
    public class ListAdapterScorer extends BaseAdapter {
        private LayoutInflater l_Inflater;

        /**
         * Renders the race's player list. It reads the activity's highScoreRace on every call.
         */
        public ListAdapterScorer(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return highScoreRace.highScores.size();
        }

        @Override
        public Object getItem(int position) {
            return highScoreRace.highScores.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; there are no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Recycled rows reuse the views cached in the tag, so findViewById runs once per
            // inflated row.
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.high_score_scorer_transparent_adapter, null);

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

            // A trailing "*" marks a score that is not yet saved, and "1" gets the singular
            // wording. For example, an unsaved "3" gives "mit 3 korrekten Antworten in Folge!*".
            if (currScore.isSaved){
                if(!currScore.playerScore.equals("1")){
                    holder.points.setText(String.format("mit %s korrekten Antworten in Folge!",currScore.playerScore));
                }else{
                    holder.points.setText(String.format("mit %s korrekten Antwort!",currScore.playerScore));
                }
            }else{
                if(!currScore.playerScore.equals("1")){
                    holder.points.setText(String.format("mit %s korrekten Antworten in Folge!*",currScore.playerScore));
                }else{
                    holder.points.setText(String.format("mit %s korrekten Antwort!*",currScore.playerScore));
                }
            }

            // The rank is shown with a trailing dot, e.g. 2 becomes "2.".
            holder.rank.setText(String.format("%d.",currScore.playerRank));

            return convertView;
        }


        /***
         * holds the views of one list row
         */
        class ViewHolder {
            TextView name;
            TextView points;
            TextView rank;
            ImageView imageView;
        }
    }
}
