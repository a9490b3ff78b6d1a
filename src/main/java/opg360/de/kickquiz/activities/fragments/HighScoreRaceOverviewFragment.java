/*
 * Shows the highscore race list. getHighScoreOverView fetches every race, private ones included,
 * from the server in an AsyncTask. When that finishes, fillListView keeps the public races and the
 * private races whose key is in Common.privateHighRaces, then hands one combined list to
 * ListAdapterRaces: unlocked private races first, then a placeholder for the add-by-code row, then
 * public races. Tapping that row reveals layoutCode, where an entered code is checked against the
 * loaded races, stored, and followed by a reload. Tapping a race replaces the content frame with
 * HighScoreRaceFragment for its id.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;
import opg360.de.kickquiz.object.HighScoreRace;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for Highscore Races. Displays all public highscore races
 * and the private races whose codes the user has entered.
 * This is shown in a listview.
 */
public class HighScoreRaceOverviewFragment extends Fragment {
    /**
     * onActivityResult compares the result code with this field, not with the framework constant,
     * to decide which branch to take.
     */
    public int RESULT_OK = 123; // Result code, which the pin activity returns on success.
    Button button, cancelButton;
    EditText code;
    /**
     * Code entry panel: the add-private-race row makes it visible, and the cancel button or an
     * accepted code hides it again.
     */
    LinearLayout layoutCode;
    // List view, which displays all users running races.
    ListView listPrivate,listOpen;
    Context context;
    Dialog dialog;
    ImageLoader imageLoader;
    ImageView thumb;
    // ArrayList which includes all HighScore races (public and private)
    ArrayList<HighScoreRace> highScoreRaceList = new ArrayList<>();
    // ArrayList which includes all public races
    ArrayList<HighScoreRace> highScoreRaceListOpen = new ArrayList<>();
    // ArrayList which includes all private HighScore races, which the user entered a code for.
    ArrayList<HighScoreRace> highScoreRaceListPrivate = new ArrayList<>();
    // ArrayList including the races from both lists above.
    ArrayList<HighScoreRace> highScoreRaceFullList = new ArrayList<>();
    // Current code is used to add private highrace to users list.
    String currCode = "";
    // Element, which the user clicks to add a private highscorerace.
    RelativeLayout addPrivateRace;


    /**
     * Wires the code entry buttons, starts the first server load and marks MainActivity as showing
     * a main fragment; the list itself is only filled once that load completes.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup
            container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.highscorerace_overview_activity_copy, container, false);

        context = this.getActivity();

        imageLoader = ImageLoader.getInstance();
        listOpen =(ListView) view.findViewById(R.id.listOpen);
        addPrivateRace = (RelativeLayout) view.findViewById(R.id.addPrivateRace);
        layoutCode = (LinearLayout) view.findViewById(R.id.layoutCode);


        code =(EditText) view.findViewById(R.id.code);

        button = (Button) view.findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored without any message.
                if (!code.getText().toString().isEmpty()) {
                    // CodeIsRight only knows the races from the last completed load, so a code is
                    // accepted only after the overview has loaded and that race is among the
                    // results.
                    if (CodeIsRight(code.getText().toString())) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(code.getWindowToken(), 0);
                        // Adding the code to the shared collection is what lets fillListView keep
                        // this private race; the reload below then rebuilds the list so it
                        // appears.
                        Common.privateHighRaces.add(code.getText().toString());
                        Helper.SetHighscoreRacePins(context, false);
                        layoutCode.setVisibility(View.GONE);
                        getHighScoreOverView();
                    } else {
                        // An unknown code shows an alert whose OK button only closes it; the typed
                        // text stays in the field.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Code ungültig");
                        alertDialog.setMessage("Der angegebene Code ist ungültig.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });


        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the panel; the typed code is kept in the field.
                layoutCode.setVisibility(View.GONE);
            }
        });
        getHighScoreOverView();
        (( MainActivity) this.getActivity()).toolbar.setTitle("HIGHSCORE RACES");
        Helper.GetHighscoreRacePins(context);
        ((MainActivity) getActivity()).inMainFragment=true;



        return view;

    }

    public void onResume()
    {
        super.onResume();
        this.getActivity().setTitle("HIGHSCORE RACES");
        ((MainActivity) this.getActivity()).inMainFragment=true;
    }

    @Override
    public void onPause () {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A progress dialog still showing (e.g. the screen turned while loading) closes with the view.
        dialog.dismiss();
    }

    /**
     * Loads the highscore race overview from the server in the background.
     */
    public void getHighScoreOverView() {
        // doInBackground runs on a worker thread while onPreExecute and onPostExecute run on the
        // UI thread, so the request stays off the UI thread and views are only touched after it
        // returns.
        new AsyncTask<Void, Void, String>() {

            /**
             * Shows a progress dialog during retreiving users races
             */
            @Override
            protected void onPreExecute() {
                // Show progress dialog
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
                // All four lists are replaced before each load so a reload does not add the new
                // races to the earlier ones; fillListView only appends to highScoreRaceFullList
                // and relies on this reset.
                highScoreRaceList=new ArrayList<HighScoreRace>();
                highScoreRaceListOpen =new ArrayList<HighScoreRace>();
                highScoreRaceListPrivate =new ArrayList<HighScoreRace>();
                highScoreRaceFullList =new ArrayList<HighScoreRace>();
            }

            @Override
            protected void onPostExecute(String result) {
                // Writes each race's private key to standard output; the result argument is always
                // null and is not used.
                for (int i = 0; i < highScoreRaceList.size(); i++) {
                    System.out.println(highScoreRaceList.get(i).privateRaceKey);
                }
                // The dialog closes and the adapter is built even when nothing was loaded, in
                // which case the list holds only the add-by-code row.
                dialog.dismiss();
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Building Parameters
                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                // Asks the server for private races as well; limiting them to the user's stored
                // keys happens locally in fillListView.
                params1.add(new BasicNameValuePair("IncludePrivateRaces", String.valueOf(true)));


                JSONParser jsonParser = new JSONParser();
                // Sent as GET with Common.accessToken as bearer token; a null response skips
                // parsing and leaves highScoreRaceList empty.
                JSONObject json = jsonParser.makeHttpRequestWithBearer(Common.url_get_high_race_overview, "GET", params1, Common.accessToken);
                if (json != null) {
                    try {
                        // A JSONException ends the loop but keeps the races already added, so a
                        // bad entry at index 3 leaves races 0 to 2 in the list.
                        JSONArray races = json.getJSONArray("HiRaces");

                        // looping through all races
                        for (int i = 0; i < races.length(); i++) {
                            JSONObject race = races.getJSONObject(i);
                            HighScoreRace highScoreRace = new HighScoreRace(race);
                            highScoreRaceList.add(highScoreRace);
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
     * This method fills the listview with items and a placeholder for adding a race by code.
     */
    public void fillListView()
    {
        // Example: races A (public), B (private, key stored) and C (private, key not stored)
        // produce the full list B, placeholder, A.
        highScoreRaceListOpen=new ArrayList<HighScoreRace>();
        highScoreRaceListPrivate=new ArrayList<HighScoreRace>();
        for (int i =0; i < highScoreRaceList.size();i++)
        {
            HighScoreRace currRace= highScoreRaceList.get(i);
            if (!currRace.isPrivate)
                highScoreRaceListOpen.add(currRace);
            else
            {
                if (Common.privateHighRaces.contains(currRace.privateRaceKey))
                    highScoreRaceListPrivate.add(currRace);
            }


        }
        for (int i =0; i < highScoreRaceListPrivate.size();i++)
        {
            highScoreRaceFullList.add(highScoreRaceListPrivate.get(i));
        }
        // Placeholder entry for the add-by-code row, placed between the private and the public
        // races.
        highScoreRaceFullList.add(new HighScoreRace(""));
        for (int i =0; i < highScoreRaceListOpen.size();i++)
        {
            highScoreRaceFullList.add(highScoreRaceListOpen.get(i));
        }
        for (int i = 0; i < highScoreRaceFullList.size();i++)
            System.out.println(highScoreRaceFullList.get(i).type);

        // A new adapter is built on each load instead of updating the previous one.
        listOpen.setAdapter(new ListAdapterRaces(context,   highScoreRaceFullList));


    }


    /**
     * Renders entries of type 0 as race rows with title, description, leader, rank and end time,
     * and any other entry as the row that opens the code panel.
     */
    public class ListAdapterRaces extends BaseAdapter {
        ArrayList<HighScoreRace> hList = new ArrayList<>();

        public ListAdapterRaces(Context context, ArrayList<HighScoreRace> hList) {
            //Create a LayoutInflator to inflate a layout
            l_Inflater = LayoutInflater.from(context);
            this.hList=hList;
        }

        public int getItemViewType(int i) {
            // Type 0 becomes view type 0 and every other type becomes 1, matching getViewTypeCount
            // so ListView only recycles a view into a row of the same kind.
            return hList.get(i).type == 0 ? 0 : 1;
        }

        public int getCount() {
            return hList.size();
        }

        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Returns the item in the listview at position i as a HighScoreRace object.
         */
        public Object getItem(int position) {
            return hList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // This holder is always replaced, either by a new one when inflating or by the tag of
            // the recycled view.
            ListAdapterRaces.ViewHolder holder = new ListAdapterRaces.ViewHolder();

            int type = getItemViewType(position);
            if (type == 0) {
                    if (convertView == null) {

                        //inflate a new view and setup the view holder for future use
                        convertView = l_Inflater.inflate(R.layout.high_score_race_adapter, null);

                        holder = new ListAdapterRaces.ViewHolder();
                        // get text view
                        holder.name = (TextView) convertView.findViewById(R.id.name);
                        holder.description = (TextView) convertView.findViewById(R.id.description);
                        holder.leader = (TextView) convertView.findViewById(R.id.leader);
                        holder.yourPlace = (TextView) convertView.findViewById(R.id.yourPlace);
                        holder.expiryDate = (TextView) convertView.findViewById(R.id.expiryDate);

                        holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

                        convertView.setTag(holder);
                    } else {
                        //view already defined, retrieve view holder
                        holder = (ListAdapterRaces.ViewHolder) convertView.getTag();
                    }
                    final HighScoreRace currRace = hList.get(position);

                // The race bindings below run only when the holder's imageView was found in the
                // inflated layout.
                if (holder.imageView != null) {

                    // No image is requested for a null or empty URL.
                    if (currRace.imageURL != null && !currRace.imageURL.isEmpty())
                        imageLoader.displayImage(currRace.imageURL, holder.imageView);



                             holder.name.setText(currRace.title.toUpperCase());
                             holder.description.setText(currRace.description);


                    // The leader is the user name of the first highScores entry; a null or empty
                    // list clears the text so a recycled row does not keep another race's leader.
                    if (currRace.highScores != null && currRace.highScores.size() > 0)
                        holder.leader.setText(String.format("Führender: %s", currRace.highScores.get(0).userName));
                    else
                        holder.leader.setText("");

                        boolean isSaved = false; // whether score is saved or not
                        String currentRank = ""; // string holding our ranking
                        // The lower positive rank wins, ties go to the saved one, and 0 or less
                        // counts as no rank. Example: saved 3 and unsaved 5 show "3."; saved 0 and
                        // unsaved 2 show "2. (ungesichert)"; both 0 show "-".
                        if (currRace.rankSaved > 0 && currRace.rankUnsaved > 0) {
                            if (currRace.rankSaved <= currRace.rankUnsaved) {
                                currentRank = String.valueOf(currRace.rankSaved);
                                isSaved = true;
                            } else {
                                currentRank = String.valueOf(currRace.rankUnsaved);
                                isSaved = false;
                            }
                        } else if (currRace.rankSaved > 0) {
                            currentRank = String.valueOf(currRace.rankSaved);
                            isSaved = true;
                        } else if (currRace.rankUnsaved > 0) {
                            currentRank = String.valueOf(currRace.rankUnsaved);
                            isSaved = false;
                        }

                        if (!currentRank.isEmpty()) {
                            if (isSaved)
                                holder.yourPlace.setText(String.format("Deine Platzierung: %s.", currentRank));
                            else
                                holder.yourPlace.setText(String.format("Deine Platzierung: %s. (ungesichert)", currentRank));
                        }
                        else
                        {
                            holder.yourPlace.setText("Deine Platzierung: -");
                        }





                        // Date and time are both parsed from the same expireDate string by the
                        // helpers below.
                        holder.expiryDate.setText(String.format("Das Race endet am %s um %s", getDateFormatted(currRace.expireDate), getTimeFormatted(currRace.expireDate)));




                        // Public races always open; a private race opens only while its key is in
                        // Common.privateHighRaces, otherwise the tap does nothing. Each open sends
                        // a view.r plus id tracking event and passes the id as RaceID.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (currRace.isPrivate) {
                                    if (Common.privateHighRaces.contains(currRace.privateRaceKey)) {
                                        ElrarelAPI.track("view.r" + String.valueOf(currRace.id));
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("RaceID", currRace.id);

                                        HighScoreRaceFragment nextFrag = new HighScoreRaceFragment();
                                        nextFrag.setArguments(bundle);
                                        // Added to the back stack so Back returns to this
                                        // overview.
                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, nextFrag, "HIGHSCORERACE_PROFILE").addToBackStack(null).commit();


                                    }
                                } else {
                                    ElrarelAPI.track("view.r" + String.valueOf(currRace.id));
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("RaceID", currRace.id);
                                    HighScoreRaceFragment nextFrag = new HighScoreRaceFragment();
                                    nextFrag.setArguments(bundle);
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, nextFrag, "HIGHSCORERACE_PROFILE").addToBackStack(null).commit();


                                }
                            }
                        });
                    }
                }
                else
            {
                if (convertView == null) {

                    //inflate a new view and setup the view holder for future use
                    convertView = l_Inflater.inflate(R.layout.highscorerace_list_item, null);

                    holder = new ListAdapterRaces.ViewHolder();
                    // get text view
                    holder.addPrivateRace = (RelativeLayout) convertView.findViewById(R.id.addPrivateRace);


                    //save the view holder on the cell view to get it back latter
                    convertView.setTag(holder);
                } else {
                    //view already defined, retrieve view holder
                    holder = (ViewHolder) convertView.getTag();
                }

                // Set on every bind, replacing the listener left on a recycled view.
                holder.addPrivateRace.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutCode.setVisibility(View.VISIBLE);

                    }
                });
            }
            return convertView;
        }

        private LayoutInflater l_Inflater;

       /**
        * Caches child views per row: race rows fill the text and image fields, while the add row
        * only uses addPrivateRace.
        */
       class ViewHolder {
            TextView name;
            TextView description;
            TextView leader;
            TextView yourPlace;
            ImageView imageView;
            TextView expiryDate;
            RelativeLayout addPrivateRace;



        }
    }
    /**
     * A result code of 123 with a RaceID extra opens that race just as a list tap does, and 123
     * without RaceID does nothing. Any other code reloads the list, resets the title and calls
     * Helper.GetHighscoreRacePins again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK)
        {
            if (data.hasExtra("RaceID"))
            {
                Bundle bundle = new Bundle();
                bundle.putInt("RaceID", data.getIntExtra("RaceID",1));

                HighScoreRaceFragment nextFrag = new HighScoreRaceFragment();
                nextFrag.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.
                        content_frame, nextFrag, "HIGHSCORERACE_PROFILE").addToBackStack(null).commit();

            }
        }
        else
        {
            getHighScoreOverView();
            this.getActivity().setTitle("HIGHSCORE RACES");
            Helper.GetHighscoreRacePins(context);

        }

    }
    /**
     * Parses the yyyy-MM-dd'T'HH:mm:ss form and returns day.month.year with day and month padded
     * to two digits; 1 is added because Calendar months start at 0. On a parse failure the
     * exception is printed and the calendar keeps the current time, so today's date is returned.
     */
    public String getDateFormatted(String dateTime) {
        final Calendar cal = Calendar.getInstance();

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(format.parse(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format("%02d.%02d.%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));

    }

    /**
     * Uses the same parsing and failure handling as getDateFormatted, returning the 24-hour time
     * as HH:mm followed by Uhr; seconds are dropped.
     */
    public String getTimeFormatted(String dateTime) {
        final Calendar cal = Calendar.getInstance();

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(format.parse(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format("%02d:%02d Uhr", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

    }
    /**
     * Linear search of highScoreRaceList for a private race whose key equals the code exactly and
     * case-sensitively; public races are skipped, and an empty list gives false.
     */
    public boolean CodeIsRight(String code)
    {
        boolean codeTrue =false;
        for (int i = 0; i < highScoreRaceList.size();i++)
        {
            HighScoreRace currRace= highScoreRaceList.get(i);
            if (currRace.isPrivate)
                if (currRace.privateRaceKey.equals(code))
                {
                    codeTrue= true;
                    break;
                }

        }
        return codeTrue;
    }
}
