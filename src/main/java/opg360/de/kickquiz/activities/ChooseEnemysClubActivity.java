/*
 * Lets the player pick an opposing club in two steps: first a country, then one of that country's
 * clubs. onCreate fetches all countries with their teams once, in an AsyncTask behind a progress
 * dialog, and then fills the country list with logos. Tapping a country makes it the only selected
 * one and points the shared selectedClubs field at that country's own club list. The club adapter
 * reads that list on every call. Tapping a club starts the question screen with that club's team
 * ID and closes this screen. Selection lives in the checked flags of the Country and Club objects,
 * and every row's background is drawn from them.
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

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseEnemysClubActivity extends Activity{

    TextView searchHeader, searchHeader2;
    ListView listCountry, listClub;
    EditText search;
    LinearLayout llIntent;
    ImageView back;
    Dialog dialog;
    Context context;
    CountDownTimer countDownTimer;
    ImageLoader imageLoader;

    /**
     * Filled only by the background load and read live by ListAdapterCountry; each Country holds
     * its own clubs list.
     */
    ArrayList<Country> countries = new ArrayList<Country>();
    /**
     * After a country tap this is the same list object as that country's clubs, not a copy, so
     * club flags set here stay on that Country and show again when it is reselected.
     */
    ArrayList<Club> selectedClubs = new ArrayList<Club>();
    ListAdapterCountry adapterCountry = null;
    /**
     * Stays null until the first country tap; refreshClubList uses that null to choose between
     * creating the adapter and notifying it.
     */
    ListAdapterClub adapterClub = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_enemys_club_activity);
        context = ChooseEnemysClubActivity.this;
        imageLoader = ImageLoader.getInstance();

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchHeader = (TextView) findViewById(R.id.searchHeader);
        searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        searchHeader2 = (TextView) findViewById(R.id.searchHeader2);
        searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        llIntent = (LinearLayout) findViewById(R.id.llIntent);

        listCountry = (ListView) findViewById(R.id.listCountry);
        listClub = (ListView) findViewById(R.id.listClub);

        // This is the only load; nothing reloads the data when the screen is shown again.
        getTeamsOfCountries();
    }

    public void getTeamsOfCountries() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // The list is cleared on the UI thread before the request starts, so a repeated
                // call begins from empty instead of appending duplicate countries.
                if(countries != null && countries.size() > 0) {
                    countries.clear();
                }
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs after every load, even a failed one, so the dialog always
                // closes and fillListView then shows whatever countries were parsed, possibly
                // none.
                dialog.dismiss();
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonResponse = jsonParser.makeHttpRequestWithBearer(Common.url_get_teams_of_countries, "GET", null, Common.accessToken);

                // A null response skips parsing; the returned string is always null and carries no
                // information.
                if(jsonResponse != null) {
                    try {
                        // Expected shape: IsError, then TeamsOfCountry, an array of objects with
                        // CountryCode, CountryLogoURL and Teams, each team holding TeamID,
                        // TeamName and TeamLogoURL.
                        if (!jsonResponse.getBoolean("IsError")) {
                            JSONArray countriesArray = jsonResponse.getJSONArray("TeamsOfCountry");
                            for(int i = 0; i < countriesArray.length(); i++){
                                JSONObject currCountryObj = countriesArray.getJSONObject(i);
                                JSONArray teamArray = currCountryObj.getJSONArray("Teams");
                                ArrayList<Club> clubArray = new ArrayList<Club>();
                                for (int j = 0; j < teamArray.length(); j++) {
                                    JSONObject currTeamObj = teamArray.getJSONObject(j);
                                    clubArray.add(new Club(currTeamObj.getInt("TeamID"), currTeamObj.getString("TeamName"), currTeamObj.getString("TeamLogoURL"), false));
                                }
                                // A country is added only after all its teams parse. If a
                                // JSONException hits inside the third country's teams, the first
                                // two countries are kept and the third is dropped whole.
                                countries.add(new Country(currCountryObj.getString("CountryCode"), currCountryObj.getString("CountryLogoURL"), false, clubArray));
                            }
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
        // A fresh adapter is created each time; it holds no copy and reads the countries field on
        // every call.
        adapterCountry = new ListAdapterCountry(context);
        listCountry.setAdapter(adapterCountry);
    }

    /**
     * Because the club adapter reads selectedClubs on each getCount and getView, notifying is
     * enough after that field is reassigned. Only the first call has to create and attach the
     * adapter.
     */
    public void refreshClubList() {
        if(adapterClub != null) {
            adapterClub.notifyDataSetChanged();
        }
        else {
            adapterClub = new ListAdapterClub(context);
            listClub.setAdapter(adapterClub);
        }
    }

    public class ListAdapterCountry extends BaseAdapter {

        private LayoutInflater l_Inflater;

        /* class der Inhalte hält */

        class ViewHolder {
            ImageView country;
            CheckBox check;
        }

        public ListAdapterCountry(Context context) {
            // inflate Layout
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



        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // wenn die listView neu geladen wird
            if (convertView == null) {
                // hole dir layout
                convertView = l_Inflater.inflate(R.layout.country_adapter, null);
                // erstelle button und view
                holder = new ViewHolder();
                holder.country = (ImageView) convertView.findViewById(R.id.country);
                // wenn die Liste aktualisiert wird
                convertView.setTag(holder);
            } else {
                // hole den view aus der liste
                holder = (ViewHolder) convertView.getTag();
            }

            final View finalConvertView = convertView;
            final Country currCountry = countries.get(position);

            // The logo loads asynchronously by URL into the recycled ImageView held by the view
            // holder.
            imageLoader.displayImage(currCountry.countryLogoURL, holder.country);

            // The background is set in both branches because row views are reused; a row recycled
            // from a selected country would otherwise stay white.
            if(currCountry.checked) {
                finalConvertView.setBackgroundColor(getResources().getColor(R.color.white));
            }
            else {
                finalConvertView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the country that is already selected does nothing, so the club list
                    // is not swapped or redrawn.
                    if (!currCountry.checked) {
                        // Keeps a single selection: with three countries, tapping the second
                        // leaves the flags false, true, false.
                        for(int i = 0; i < countries.size(); i++) {
                            countries.get(i).checked = false;
                        }
                        currCountry.checked = true;
                        // This row is painted at once; notifyDataSetChanged below then redraws the
                        // other rows from their cleared flags.
                        finalConvertView.setBackgroundColor(getResources().getColor(R.color.white));
                        selectedClubs = currCountry.clubs;
                        refreshClubList();
                        adapterCountry.notifyDataSetChanged();
                    }
                }
            });

            return convertView;
        }
    }

    public class ListAdapterClub extends BaseAdapter {

        private LayoutInflater l_Inflater;

        /* class der Inhalte hält */

        class ViewHolder {
            TextView club;
        }

        public ListAdapterClub(Context context) {
            // inflate Layout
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



        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // wenn die listView neu geladen wird
            if (convertView == null) {
                // hole dir layout
                convertView = l_Inflater.inflate(R.layout.club_adapter, null);
                // erstelle button und view
                holder = new ViewHolder();
                holder.club = (TextView) convertView.findViewById(R.id.club);
                // wenn die Liste aktualisiert wird
                convertView.setTag(holder);
            } else {
                // hole den view aus der liste
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row reads from whatever list selectedClubs points to at draw time, that is, the
            // currently selected country's clubs.
            final Club currClub = selectedClubs.get(position);
            holder.club.setText(currClub.teamName);

            final View finalConvertView = convertView;

            if(currClub.checked) {
                finalConvertView.setBackgroundColor(getResources().getColor(R.color.white));
            }
            else {
                finalConvertView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only clubs in the current country's list are cleared; clubs of other
                    // countries keep their flags.
                    if (!currClub.checked) {
                        for(int i = 0; i < selectedClubs.size(); i++) {
                            selectedClubs.get(i).checked = false;
                        }
                        currClub.checked = true;
                        finalConvertView.setBackgroundColor(getResources().getColor(R.color.white));
                        adapterClub.notifyDataSetChanged();
                        // The team ID goes to the question screen as the int extra "club". finish
                        // then removes this screen from the back stack, so leaving the questions
                        // does not return here.
                        int enemyTeamID = currClub.teamID;
                        Intent intent = new Intent(context, ActivityQuestion.class);
                        intent.putExtra("club", enemyTeamID);
                        startActivity(intent);
                        finish();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * One team from the response; checked drives its row background in ListAdapterClub.
     */
    public class Club {
        public int teamID;
        public String teamName, teamLogoURL;
        public boolean checked;

        public Club(int teamID, String teamName, String teamLogoURL, boolean checked) {
            this.teamID = teamID;
            this.teamName = teamName;
            this.teamLogoURL = teamLogoURL;
            this.checked = checked;
        }
    }

    /**
     * One country from the response; checked marks the single selected country, and clubs becomes
     * selectedClubs when the country is tapped.
     */
    public class Country {
        public String countryCode, countryLogoURL;
        public boolean checked;
        public ArrayList<Club> clubs = new ArrayList<Club>();

        public Country(String countryCode, String countryLogoURL, boolean checked, ArrayList<Club> clubs) {
            this.countryCode = countryCode;
            this.countryLogoURL = countryLogoURL;
            this.checked = checked;
            this.clubs = clubs;
        }
    }
}
