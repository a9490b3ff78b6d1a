/*
 * Shows the full scorer ranking for one race. onCreate reads the race id from the launching
 * intent, sets up the toolbar and starts getHighScoreOverView. That method shows a progress dialog
 * and fetches the race's highscore list with the bearer token on a background thread, turning each
 * JSON entry into a Scorer in highScoreList. It then dismisses the dialog and attaches a
 * ListAdapterScorer, which reads highScoreList directly for its count and rows. Pressing the up
 * button finishes the activity.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighscoreRaceScorerOverview extends AppCompatActivity {
    Dialog dialog;
    ListView listScorer;
    Context context;
    ImageLoader imageLoader;
    int raceID;
    ArrayList<Scorer> highScoreList = new ArrayList<Scorer>();
    /**
     * One ranking row. savedScore and playerRank are -1 when the response holds null for them, and
     * playerScore keeps the server's value as text.
     */
    public class Scorer {
        boolean isSaved = true;
        int savedScore = -1;
        int playerRank = -1;
        String userName = "";
        String playerScore = "0";
        String imageURL = "";
        public Scorer(boolean isSaved, int savedScore, int playerRank, String userName, String playerScore, String imageURL) {
            this.isSaved = isSaved;
            this.savedScore = savedScore;
            this.playerRank = playerRank;
            this.userName = userName;
            this.playerScore = playerScore;
            this.imageURL = imageURL;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.highscorerace_overview_activity_scorer_list);

        this.context = this;
        this.imageLoader = ImageLoader.getInstance();

        this.listScorer = (ListView) findViewById(R.id.listScorer);

        // The launching intent must carry extras. Bundle.getInt returns 0 when "RaceID" is absent.
        this.raceID = this.getIntent().getExtras().getInt("RaceID");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("GESAMTÜBERSICHT");
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.getHighScoreOverView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void getHighScoreOverView(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
                // A fresh list is made before each fetch, so calling this again doesn't append to
                // the entries of an earlier load.
                highScoreList = new ArrayList<Scorer>();
            }
            @Override
            protected void onPostExecute(final String result) {
                dialog.dismiss();
                fillListView();
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                // The race id becomes the last path segment: for race 42 the request goes to
                // Common.url_get_high_scores + "/42".
                JSONObject json = jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", Common.url_get_high_scores, String.valueOf(raceID)), "GET", null, Common.accessToken);
                if (json!=null) {
                    System.out.println(json);
                    try {
                        JSONArray race = json.getJSONArray("HighscoreList");
                        // If a JSONException is thrown partway, the entries parsed so far stay in
                        // the list and the rest are dropped. A null response leaves the list
                        // empty, and the list view shows no rows.
                        for (int i = 0; i < race.length(); i++) {
                            JSONObject currScorer = race.getJSONObject(i);
                            highScoreList.add(new Scorer(
                                    currScorer.getBoolean("IsSaved"),
                                    (!currScorer.isNull("SavedScore"))?currScorer.getInt("SavedScore"):-1,
                                    (!currScorer.isNull("PlayerRank"))?currScorer.getInt("PlayerRank"):-1,
                                    currScorer.getString("Username"),
                                    currScorer.getString("PlayerScore"),
                                    currScorer.getString("PlayerLogoURL")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The result is always null and onPostExecute doesn't read it, because the data
                // travels through highScoreList.
                return null;
            }
        }.execute();
    }

    public void fillListView(){
        // A new adapter is attached on every load. It reads highScoreList at display time, so it
        // always shows the list the latest fetch filled.
        listScorer.setAdapter(new ListAdapterScorer(context));
    }
    public class ListAdapterScorer extends BaseAdapter {
        private LayoutInflater l_Inflater;
        public ListAdapterScorer(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return highScoreList.size();
        }

        @Override
        public Object getItem(int position) {
            return highScoreList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ListAdapterScorer.ViewHolder holder;
            // Recycled rows keep their ViewHolder as a tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.high_score_scorer_adapter_full_list, null);
                holder = new ListAdapterScorer.ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.points = (TextView) convertView.findViewById(R.id.points);
                holder.rank = (TextView) convertView.findViewById(R.id.rank);
                holder.open = (TextView) convertView.findViewById(R.id.open);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(holder);
            } else {
                holder = (ListAdapterScorer.ViewHolder) convertView.getTag();
            }
            Scorer currScore = highScoreList.get(position);
            imageLoader.displayImage(currScore.imageURL, holder.imageView);
            holder.name.setText(currScore.userName);
            // The singular text is used only when the score is exactly the string "1". "3" gives
            // "mit 3 korrekten Antworten in Folge!".
            if(!currScore.playerScore.equals("1")) {
                holder.points.setText(String.format("mit %s korrekten Antworten in Folge!", currScore.playerScore));
            } else {
                holder.points.setText(String.format("mit %s korrekten Antwort!", currScore.playerScore));
            }
            // A missing rank, stored as -1, is shown as "#-1".
            holder.rank.setText(String.format("#%d", (currScore.playerRank)));
            // Both branches set the visibility because recycled rows carry over the state of the
            // row they last showed.
            if(currScore.isSaved) {
                holder.open.setVisibility(View.INVISIBLE);
            } else {
                holder.open.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
        class ViewHolder {
            TextView name;
            TextView points;
            TextView rank;
            TextView open;
            ImageView imageView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // android.R.id.home is the up arrow enabled in onCreate. Every other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        }
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }
}
