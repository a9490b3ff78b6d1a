/*
 * Shows the favorites list of the user named in the launching intent's "userName" extra. A
 * background request, sent with the access token, fetches the players, and each row shows a name,
 * a picture and a check or plus mark for the follow state. The activity and the adapter share two
 * lists: friends holds every loaded row, and friendsList holds what the adapter shows, which is
 * either the same object or a name-filtered copy rebuilt on each edit of the search field. Tapping
 * a row opens that user's profile. Tapping the mark flips the follow state at once and sends an
 * add or remove request without waiting for its answer. onCreate loads with a progress dialog and
 * onRestart reloads without one.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.UserProfileActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends AppCompatActivity {

    Context context;
    ListView listViewFriends;
    /**
     * Every row from the last load. Both loaders clear and refill this same object, and
     * fillListView points friendsList at it.
     */
    ArrayList<Friend> friends = new ArrayList<Friend>();
    /**
     * The adapter's data. searchForFavorites and fillListView replace this reference rather than
     * change its contents, so it is either an alias of friends or a filtered copy.
     */
    ArrayList<Friend> friendsList = new ArrayList<Friend>();
    LinearLayout llIntent;
    EditText search;
    ImageLoader imageLoader;
    /**
     * Whose favorites are loaded. It becomes the last path segment of the request URL.
     */
    String userName = "";

    /**
     * Kept in a field so onDestroy can dismiss the dialog of a load that is still running.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_friends_activity);

        context = this;

        imageLoader = ImageLoader.getInstance();

        // The launching intent must carry extras. getExtras() returns null otherwise and this line
        // throws.
        userName = getIntent().getExtras().getString("userName");
        //----------------------------------------------------------------
        search = (EditText) findViewById(R.id.editTextFavorites);
        search.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after every change, deletions included, so clearing the field brings back
                // the full list.
                searchForFavorites();

            }
        });

        llIntent = (LinearLayout) findViewById(R.id.llIntent);
        listViewFriends = (ListView) findViewById(R.id.listFriends);

        //----------------------------------------------------------------

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("MEINE FAVORITEN");
            setSupportActionBar(toolbar);

        }

        // The up arrow shown here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //----------------------------------------------------------------

        getFriends();

    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Reloads, so coming back from a profile shows the current follow state. No progress
        // dialog is shown for this reload.
        getFriends2();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running must not leave its dialog behind this screen.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void searchForFavorites() {

        // A fresh list on each call, so filtering never removes entries from friends, which the
        // empty-query branch aliases.
        friendsList = new ArrayList<Friend>();

        if (!search.getText().toString().isEmpty()) {
            for (int i = 0; i < friends.size(); i++) {
                // This is a case-sensitive substring match: "max" does not match "Max Mustermann",
                // while "Muster" does.
                if (friends.get(i).name.contains(search.getText().toString())) {
                    friendsList.add(friends.get(i));
                }
            }
        } else {
            // Shares the same object, so later changes to friends appear without another filter
            // pass.
            friendsList = friends;
        }


        // Before fillListView has set the adapter (text restored while loading) there is nothing
        // to notify.
        ListAdapterSearchResults adapter = (ListAdapterSearchResults) listViewFriends.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Visibility follows the full list, not the filtered one, so a query that matches nobody
        // still leaves llIntent shown.
        if (friends.size() > 0) {
            llIntent.setVisibility(View.VISIBLE);
        } else {
            llIntent.setVisibility(View.INVISIBLE);
        }
    }

    // Reloads the friends list without showing a progress dialog
    public void getFriends2() {
        new AsyncTask<Void, Void, String>() {
            // The reloaded rows, read by no adapter until onPostExecute puts them in friends
            ArrayList<Friend> loaded = new ArrayList<Friend>();

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String result) {
                // Clearing and refilling keep the same object, so a friendsList that aliases
                // friends sees the new rows. fillListView then drops any active filter until the
                // next text edit.
                friends.clear();
                friends.addAll(loaded);
                fillListView();

            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();

                JSONObject jsonFriends = null;
                try {
                    // Puts the URL-encoded user name in the last path segment, e.g. "Max
                    // Mustermann" becomes "<url_get_friends>/Max%20Mustermann".
                    jsonFriends = jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", Common.url_get_friends, URLEncoder.encode(userName, "UTF-8").replace("+", "%20")), "GET", null, Common.accessToken);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // If the request yields null, loaded stays empty and onPostExecute empties the
                // list.
                if (jsonFriends != null) {

                    try {

                        // Each element needs Username, PictureURL and IsFriend. A missing key
                        // throws JSONException and ends the loop, so rows before the bad element
                        // are kept and the rest are dropped.
                        JSONArray playersArray = jsonFriends.getJSONArray("Players");

                        for (int i = 0; i < playersArray.length(); i++) {

                            JSONObject currUserObj = playersArray.getJSONObject(i);

                            // The city is always left empty, so the city TextView shows nothing.
                            loaded.add(new Friend(currUserObj.getString("Username"), "", currUserObj.getString("PictureURL"), currUserObj.getBoolean("IsFriend")));

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The result is unused; onPostExecute reads only the loaded list.
                return null;
            }
        }.execute();


    }

    public void getFriends() {
        // friends is emptied on the UI thread in onPreExecute, filled in doInBackground, and shown
        // by fillListView once the dialog is dismissed.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

                // Emptying first makes this load's rows replace any earlier rows instead of
                // following them.
                if (friends != null && friends.size() > 0) {
                    friends.clear();
                }

                // Stays hidden until fillListView finds at least one row.
                llIntent.setVisibility(View.INVISIBLE);

                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();
                fillListView();

            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();

                JSONObject jsonFriends = null;
                try {
                    jsonFriends = jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", Common.url_get_friends, URLEncoder.encode(userName, "UTF-8").replace("+", "%20")), "GET", null, Common.accessToken);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (jsonFriends != null) {

                    try {

                        JSONArray playersArray = jsonFriends.getJSONArray("Players");

                        for (int i = 0; i < playersArray.length(); i++) {

                            JSONObject currUserObj = playersArray.getJSONObject(i);

                            // Rows go straight into friends here, unlike getFriends2, which
                            // collects them in a separate list first.
                            friends.add(new Friend(currUserObj.getString("Username"), "", currUserObj.getString("PictureURL"), currUserObj.getBoolean("IsFriend")));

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

        // Drops any filter: the new adapter shows the full list, whatever text the search field
        // holds.
        friendsList = friends;
        // A new adapter is built on every load. Its methods read the activity's friendsList field
        // at call time, so the lists that searchForFavorites assigns later are seen after
        // notifyDataSetChanged.
        listViewFriends.setAdapter(new ListAdapterSearchResults(context));

        if (friends.size() > 0) {
            llIntent.setVisibility(View.VISIBLE);
        } else {
            llIntent.setVisibility(View.INVISIBLE);
        }

    }

    /*
        Aktiv->Listview mit Ergebnissen
     */

    public class ListAdapterSearchResults extends BaseAdapter {
        private LayoutInflater l_Inflater;

        int screenHeight = 0;

        public ListAdapterSearchResults(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Reads the current friendsList reference, not a copy taken when the adapter was
            // built.
            return friendsList.size();
        }

        public Object getItem(int position) {
            return friendsList.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the ID, so an ID names a different Friend after filtering
            // changes the list.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // Views are inflated and looked up only for a new row. A recycled row reuses the
            // holder kept in its tag, so every field below must be set again for each position.
            if (convertView == null) {

                convertView = l_Inflater.inflate(R.layout.search_results_adapter, null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.city = (TextView) convertView.findViewById(R.id.city);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.check = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.line = (LinearLayout) convertView.findViewById(R.id.line);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            final Friend currUser = friendsList.get(position);

            holder.name.setText(currUser.name);
            holder.city.setText(currUser.city);

            // Falls back to the placeholder for null, for an empty string, or for the text "null",
            // which getString returns for a JSON null.
            if (currUser.image != null && !currUser.image.isEmpty() && !currUser.image.equals("null")) {
                imageLoader.displayImage(currUser.image, holder.imageView);
            } else {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }

            // The divider is hidden only under the last row. With three rows, position 2 hides it
            // and positions 0 and 1 show it.
            if (position + 1 == friendsList.size()) {
                holder.line.setVisibility(View.INVISIBLE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }


            if (currUser.friend) {

                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.check));
            } else {
                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.plus));

            }

            // The listener is set again on each bind, so a recycled row opens the profile of the
            // user it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("userName", currUser.name);
                    startActivity(intent);


                }
            });


            // Changes the shared Friend object and the icon before the request is sent. Because
            // friendsList holds the same Friend objects as friends, the new state survives
            // filtering until the next reload replaces the rows.
            holder.check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (currUser.friend) {
                        currUser.friend = false;
                        holder.check.setImageDrawable(getResources().getDrawable(R.drawable.plus));
                        followUser(false, currUser.name);
                    } else {
                        currUser.friend = true;
                        holder.check.setImageDrawable(getResources().getDrawable(R.drawable.check));
                        followUser(true, currUser.name);
                    }

                }
            });


            return convertView;
        }

        /**
         * Sends a GET to the add or remove URL with the encoded name as its last path segment, and
         * discards the result. The parameter hides the activity field of the same name.
         */
        public void followUser(final boolean add, final String userName) {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected void onPostExecute(String result) {

                }

                @Override
                protected String doInBackground(Void... params) {

                    String url;

                    if (add) {
                        url = Common.url_add_user;

                    } else {
                        url = Common.url_remove_user;
                    }


                    JSONParser jsonParser = new JSONParser();

                    try {
                        // The response is ignored, so the row keeps the locally chosen state
                        // whether or not the server applied it.
                        jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", url, URLEncoder.encode(userName, "UTF-8").replace("+", "%20")), "GET", null, Common.accessToken);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        }

        class ViewHolder {
            TextView name;
            TextView city;
            ImageView imageView;
            ImageView check;
            LinearLayout line;

        }

    }

    /**
     * One row of the list. Only the friend flag changes after construction, when the mark is
     * tapped.
     */
    public class Friend {

        public String name;
        public String city;
        public String image;
        public boolean friend;

        public Friend(String name, String city, String image, boolean freund) {
            this.name = name;
            this.city = city;
            this.image = image;
            this.friend = freund;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Home finishes this activity. Every other item goes to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();

                break;
            default:
                handled = super.onOptionsItemSelected(item);

                break;
        }

        return handled;

    }
}
