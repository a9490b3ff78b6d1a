/*
 * Lets the user pick a favourite club and saves that choice to the server. getTeamsOfCountries
 * loads every country with its teams on a background thread into countries, then fillListView
 * shows the country logos. Tapping a country points selectedClubs at that country's clubs and
 * fills the second list. Tapping an unchecked club stores its ID in favouriteTeamID and
 * changePlayerDetails posts it, after which the screen closes or moves on depending on
 * fromProfile. The progress dialog is one shared field, replaced by each request in turn.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubActivity extends Activity {
    Context context;
    ImageView back;
    ImageLoader imageLoader;
    /**
     * Filled on the background thread by getTeamsOfCountries and read by ListAdapterCountry;
     * emptied before each load so entries are not duplicated.
     */
    ArrayList<Country> countries = new ArrayList<>();
    /**
     * Not a copy: after a country tap this is the same list object as that country's clubs, so
     * checked flags set through the club list change the Country's own Club objects. Empty until a
     * country is tapped.
     */
    ArrayList<Club> selectedClubs = new ArrayList<>();
    ListView listCountry;
    ListView listClub;
    /**
     * Picks the exit path after a save: true just finishes, false also opens
     * ChooseEnemysClubActivity. True when the intent does not set it.
     */
    boolean fromProfile = true;
    /**
     * Both adapters read the activity's lists on every call, so reassigning a list and notifying
     * is enough to redraw.
     */
    ListAdapterCountry adapterCountry = null;
    ListAdapterClub adapterClub = null;
    /**
     * One country row; checked marks the single highlighted country and starts false for every
     * loaded country.
     */
    public class Country {
        public String countryCode;
        public String countryLogoURL;
        public boolean checked;
        public ArrayList<Club> clubs = new ArrayList<>();
        public Country(String countryCode, String countryLogoURL, boolean checked,ArrayList<Club> clubs) {
            this.countryCode = countryCode;
            this.countryLogoURL = countryLogoURL;
            this.checked = checked;
            this.clubs = clubs;
        }
    }
    /**
     * One club row; checked is true only for the club whose TeamID matched favouriteTeamID at load
     * time or that the user last tapped.
     */
    public class Club {
        public String teamName;
        public String teamLogoURL;
        public boolean checked;
        public int teamID;
        public Club(int teamID,String teamName, String teamLogoURL,boolean checked) {
            this.teamID = teamID;
            this.teamName = teamName;
            this.teamLogoURL = teamLogoURL;
            this.checked = checked;
        }
    }
    Dialog dialog;
    CountDownTimer countDownTimer;
    EditText search;
    TextView searchHeader;
    TextView searchHeader2;

    /**
     * Read from the starting intent, compared with each TeamID while parsing, replaced on a club
     * tap and sent to the server as a form value.
     */
    int favouriteTeamID = -1;
    LinearLayout llIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_activity);
        context = this;

        imageLoader = ImageLoader.getInstance();
        back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Needs the starting intent to carry an extras bundle; if the key is absent, Bundle.getInt
        // yields 0, so a team with ID 0 would be marked.
        favouriteTeamID = getIntent().getExtras().getInt("favouriteTeamID");

        searchHeader = (TextView)findViewById(R.id.searchHeader);
        searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        searchHeader2 = (TextView)findViewById(R.id.searchHeader2);
        searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        llIntent = (LinearLayout)findViewById(R.id.llIntent);
        listCountry = (ListView)findViewById(R.id.listCountry);
        listClub = (ListView)findViewById(R.id.listClub);
        fromProfile = getIntent().getBooleanExtra("fromProfile",true);
        // Starts the load; the lists stay empty until its onPostExecute runs.
        getTeamsOfCountries();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A loading dialog still showing when the screen goes (e.g. turned) goes with it, so the
        // late onPostExecute only dismisses a closed dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Loads countries and teams with a GET using the bearer token, then builds the country list on
     * the UI thread.
     */
    public void getTeamsOfCountries(){
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                if (countries != null && countries.size() > 0) {
                    countries.clear();
                }
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread once parsing ends. If the response was null, reported
                // IsError, or failed to parse at the first country, countries is empty and the
                // list shows no rows.
                dialog.dismiss();
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonResponse = jsonParser.makeHttpRequestWithBearer(
                        Common.url_get_teams_of_countries, "GET",
                        null,Common.accessToken);
                if (jsonResponse != null) {
                    JSONArray countriesArray;
                    try {
                        // A missing IsError or TeamsOfCountry key throws JSONException, which the
                        // catch below absorbs.
                        if (!jsonResponse.getBoolean("IsError")) {
                            countriesArray = jsonResponse
                                    .getJSONArray("TeamsOfCountry");
                            for (int i = 0; i < countriesArray.length(); i++) {
                                JSONObject currCountryObj = countriesArray.getJSONObject(i);
                                JSONArray teamArray = currCountryObj.getJSONArray("Teams");
                                ArrayList<Club> clubArray = new ArrayList<>();
                                for(int j = 0;j<teamArray.length();j++){
                                    JSONObject currTeamObj = teamArray.getJSONObject(j);
                                    int currTeamID = currTeamObj.getInt("TeamID");
                                    // Example: with favouriteTeamID 12, the team with TeamID 12
                                    // gets checked true and all other teams false, so its row is
                                    // highlighted once its country is tapped.
                                    if(favouriteTeamID == currTeamID) {
                                        clubArray.add(new Club(currTeamObj.getInt("TeamID"), currTeamObj.getString("TeamName"), currTeamObj.getString("TeamLogoURL"),true));
                                    }else{
                                        clubArray.add(new Club(currTeamObj.getInt("TeamID"), currTeamObj.getString("TeamName"), currTeamObj.getString("TeamLogoURL"),false));
                                    }
                                }
                                // A country is added only after all its teams parsed, so one bad
                                // team entry drops that whole country and every country after it,
                                // while earlier ones stay.
                                countries.add(new Country(currCountryObj.getString("CountryCode"), currCountryObj.getString("CountryLogoURL"),false,clubArray));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The result is always null; onPostExecute works only from the shared countries
                // list.
                return null;
            }
        }.execute();
    }

    /**
     * Builds a fresh adapter on each call; rows come straight from countries.
     */
    public void fillListView(){
        adapterCountry = new ListAdapterCountry(context);
        listCountry.setAdapter(adapterCountry);
    }

    /**
     * Creates the club adapter on the first country tap and only notifies afterwards, which works
     * because getCount and getView read the current selectedClubs field.
     */
    public void refreshClubList(){
        if(adapterClub != null){
            adapterClub.notifyDataSetChanged();
        }else {
            adapterClub = new ListAdapterClub(context);
            listClub.setAdapter(adapterClub);
        }
    }

    /**
     * Posts favouriteTeamID with the bearer token; the response is ignored and the screen leaves
     * in onPostExecute whether or not the request succeeded.
     */
    public void changePlayerDetails(){
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {

                dialog.dismiss();
                // Finishing after startActivity removes this screen from the back stack, so
                // pressing back from the next screen does not return here.
                if(fromProfile){
                    //from profile
                    finish();
                }else{
                    //start ChooseEnemysClubActivity,
                    startActivity(new Intent(context,ChooseEnemysClubActivity.class));
                    finish();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
                // Sent as a string form value, e.g. ID 12 becomes "12".
                searchParams.add(new BasicNameValuePair("FavouriteTeamID", String.valueOf(favouriteTeamID)));

                JSONParser jsonParser = new JSONParser();
                jsonParser.makeHttpRequestWithBearer(
                        Common.url_change_player_details, "POST", searchParams,Common.accessToken);
                return null;
            }
        }.execute();
    }

    /**
     * Lists the clubs of the tapped country and saves the tapped club as favourite.
     */
    public class ListAdapterClub extends BaseAdapter {
        private LayoutInflater l_Inflater;
        public ListAdapterClub(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return selectedClubs.size();
        }

        public Object getItem(int position) {
            return selectedClubs.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when none is recycled; the holder keeps the TextView lookup so
            // reused rows skip findViewById.
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.club_adapter, null);
                holder = new ViewHolder();
                holder.club = (TextView)convertView.findViewById(R.id.club);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Club currClub = selectedClubs.get(position);
            holder.club.setText(currClub.teamName);
            final View finalConvertView = convertView;
            // Both branches set the colour because a recycled row still carries the background of
            // the club it showed before.
            if(currClub.checked){
                finalConvertView.setBackgroundColor(getResources().getColor(R.color.white));
            }else{
                finalConvertView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //all false;
                    if(!currClub.checked) {
                        // Clears the flags only in the current country's club list; clubs of other
                        // countries keep theirs.
                        for (int i = 0; i < selectedClubs.size(); i++) {
                            selectedClubs.get(i).checked = false;
                        }
                        //curr true
                        currClub.checked = true;
                        // Highlights at once; the notify that follows redraws the other rows to
                        // drop their highlight.
                        finalConvertView.setBackgroundColor(getResources().getColor(R.color.white));
                        adapterClub.notifyDataSetChanged();
                        favouriteTeamID = currClub.teamID;
                        // Saving starts straight away, and the screen closes when it completes.
                        changePlayerDetails();
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView club;
            CheckBox check;
        }
    }

    //adapter showing the country logos; selecting a country shows its clubs
    public class ListAdapterCountry extends BaseAdapter {
        private LayoutInflater l_Inflater;
        public ListAdapterCountry(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return countries.size();
        }

        public Object getItem(int position) {
            return countries.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Same recycling pattern as the club rows, showing the country logo instead of a name.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.country_adapter, null);
                holder = new ViewHolder();
                holder.country = (ImageView)convertView.findViewById(R.id.country);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final View finalConvertView = convertView;
            final Country currCountry = countries.get(position);

            // Universal Image Loader fetches the logo asynchronously into the reused ImageView, so
            // a recycled row gets the new country's logo rather than the old one.
            imageLoader.displayImage(currCountry.countryLogoURL, holder.country);
            // Colour set in both branches for the same recycled-row reason as the club list.
            if(currCountry.checked){
                finalConvertView.setBackgroundColor(getResources().getColor(R.color.white));
            }else{
                finalConvertView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //all false;
                    if(!currCountry.checked) {
                        for (int i = 0; i < countries.size(); i++) {
                            countries.get(i).checked = false;
                        }
                        //curr true
                        currCountry.checked = true;
                        finalConvertView.setBackgroundColor(getResources().getColor(R.color.white));
                        // Shares the country's list rather than copying it, so club checks persist
                        // when switching countries and back.
                        selectedClubs = currCountry.clubs;
                        refreshClubList();
                        // Redraws the country rows so the previously highlighted country loses its
                        // white background.
                        adapterCountry.notifyDataSetChanged();

                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView country;
            CheckBox check;
        }
    }
}
