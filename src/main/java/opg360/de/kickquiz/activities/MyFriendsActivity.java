/*
 * Shows the signed-in player's friend list from the server and lets the user filter it by name,
 * open a player's profile and toggle following from each row. onCreate wires the search box and
 * starts getFriends, which fetches the players behind a progress dialog and hands them to
 * fillListView; onRestart reloads through getFriends2 without a dialog. Two lists are shared:
 * friends holds every loaded row, and friendsList is what the adapter reads, which
 * searchForFavorites swaps as the text changes. A follow toggle updates the row's Friend object at
 * once and sends its request in the background without waiting for an answer.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFriendsActivity extends Activity{

    /**
     * Held so the inner tasks and the adapter can build dialogs, intents and inflaters from this
     * activity.
     */
    Context context;
    Dialog dialog;
    ImageLoader imageLoader;
    ListView listViewFriends;
    EditText search;
    LinearLayout llIntent;

    /**
     * Read from the "userName" extra in onCreate; getExtras() returning null would throw there, so
     * the launching intent has to carry extras.
     */
    String userName = "";
    /**
     * friends holds every row from the last load; friendsList holds the rows shown and is either
     * the friends list object itself or a filtered copy of it.
     */
    ArrayList<Friend> friends = new ArrayList<>();
    ArrayList<Friend> friendsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_friends_activity);

        context = this;
        imageLoader = ImageLoader.getInstance();
        userName = getIntent().getExtras().getString("userName");

        search = (EditText) findViewById(R.id.editTextFavorites);
        search.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filtering runs after every edit, so each keystroke rescans the whole friends
                // list.
                searchForFavorites();
            }
        });
        llIntent = (LinearLayout) findViewById(R.id.llIntent);
        listViewFriends = (ListView) findViewById(R.id.listFriends);

        getFriends();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The silent reload replaces both lists, so returning from a profile screen shows current
        // follow states.
        getFriends2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running must not leave its dialog behind this screen.
        if (dialog != null)
            dialog.dismiss();
    }

    public void searchForFavorites()
    {
        // A fresh list on each pass, so adding matches never touches friends.
        friendsList = new ArrayList<>();

        if(!search.getText().toString().isEmpty()) {
            for (int i = 0; i < friends.size(); i++) {
                // The match is a case-sensitive substring test: with "Max" and "maxi" loaded,
                // typing "ax" keeps both, while typing "Ma" keeps only "Max".
                if (friends.get(i).name.contains(search.getText().toString())) {
                    friendsList.add(friends.get(i));
                }
            }
        }else{
            // An empty box shows every row by sharing the friends list itself rather than a copy.
            friendsList = friends;
        }

        // The adapter reads the friendsList field on every call, so replacing the field and
        // notifying is enough. Before fillListView has set the adapter (text restored while
        // loading) there is nothing to notify.
        ListAdapterSearchResults adapter = (ListAdapterSearchResults) listViewFriends.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // The hint layout follows whether anything was loaded at all, not whether the filter left
        // any rows.
        if(friends.size() > 0)
            llIntent.setVisibility(View.VISIBLE);
        else
            llIntent.setVisibility(View.INVISIBLE);
    }

    public void getFriends2()
    {
        AsyncTask task = new AsyncTask<Void, Void, String>() {
            // The reloaded rows, read by no adapter until onPostExecute puts them in friends
            ArrayList<Friend> loaded = new ArrayList<>();

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                // The rows are swapped here on the main thread after the request ends, so the old
                // list stays on screen while the reload runs; an empty or failed response leaves
                // loaded empty and so clears the list.
                friends.clear();
                friends.addAll(loaded);
                fillListView();
            }

            @Override
            protected String doInBackground(Void... arg0) {

                // Get Friends
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonFriends = jsonParser.makeHttpRequestWithBearer(Common.url_get_friends, "GET", null, Common.accessToken);

                if (jsonFriends != null) {
                    try {
                        JSONArray playersArray = jsonFriends.getJSONArray("Players");
                        for (int i = 0; i < playersArray.length(); i++) {
                            JSONObject currUserObj = playersArray.getJSONObject(i);

                            // The second field is always the fixed text "Lieblingsverein: folgt",
                            // which fills the city slot of each row.
                            loaded.add(new Friend(currUserObj.getString("Username"), "Lieblingsverein: folgt", currUserObj.getString("Picture"),
                                    currUserObj.getBoolean("IsFriend")));
                        }
                    } catch (JSONException e) {
                        // A parse error keeps the rows read before the bad entry and drops the
                        // rest.
                        e.printStackTrace();
                    }
                }
                // The result is not used; onPostExecute puts the loaded rows in friends.
                return null;
            }
        };
        task.execute(new Void[0]);
    }

    public void getFriends()
    {
        AsyncTask task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // Clearing before the request means a reload starts from an empty list.
                if (friends != null && friends.size() > 0)
                    friends.clear();

                llIntent.setVisibility(View.INVISIBLE);
                // Kept in the dialog field so onDestroy can close it if the screen goes before the
                // load ends.
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();

                fillListView();
            }

            @Override
            protected String doInBackground(Void... arg0) {

                // Get Friends
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonFriends = jsonParser.makeHttpRequestWithBearer(Common.url_get_friends, "GET", null, Common.accessToken);

                if (jsonFriends != null) {
                    try {
                        JSONArray playersArray = jsonFriends.getJSONArray("Players");
                        for (int i = 0; i < playersArray.length(); i++) {
                            JSONObject currUserObj = playersArray.getJSONObject(i);

                            // Rows go straight into friends, so whatever was read before a
                            // JSONException stays in the list.
                            friends.add(new Friend(currUserObj.getString("Username"), "Lieblingsverein: folgt", currUserObj.getString("Picture"),
                                    currUserObj.getBoolean("IsFriend")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
        task.execute(new Void[0]);
    }

    public void fillListView()
    {
        // Drops any filter: friendsList becomes the friends list itself again.
        friendsList = friends;
        // A new adapter on each fill; it reads friendsList through the activity, so later swaps of
        // that field need only notifyDataSetChanged.
        listViewFriends.setAdapter(new ListAdapterSearchResults(context));
        if (friends.size() > 0)
            llIntent.setVisibility(View.VISIBLE);
        else
            llIntent.setVisibility(View.INVISIBLE);
    }

    public class ListAdapterSearchResults extends BaseAdapter {
        int screenHeight = 0;
        private LayoutInflater l_Inflater;

        public ListAdapterSearchResults(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return friendsList.size();
        }

        @Override
        public Object getItem(int position) {
            return friendsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Views are recycled: the child views are looked up once, kept in a ViewHolder tag and
            // reused when the row is bound to another position.
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.search_results_adapter, null);
                holder = new ViewHolder();
                holder.name = ((TextView) convertView.findViewById(R.id.name));
                holder.city = ((TextView) convertView.findViewById(R.id.city));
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
            // Null, empty or the literal text "null" falls back to the placeholder avatar; any
            // other text is decoded as Base64 image data, and a failed decode passes null to
            // setImageBitmap.
            if(currUser.image != null && !currUser.image.isEmpty() && !currUser.image.equals("null"))
                holder.imageView.setImageBitmap(stringToBitMap(currUser.image));
            else{
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }

            // The divider is hidden only on the last row: with 3 rows at positions 0 to 2 it is
            // hidden at position 2.
            if((position + 1) == friendsList.size())
                holder.line.setVisibility(View.INVISIBLE);
            else
                holder.line.setVisibility(View.VISIBLE);

            if (currUser.friend) {
                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.check));
            } else {
                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.plus));
            }

            // Listeners are set on every bind so a recycled view always acts on the Friend it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, UserProfileActivity.class).putExtra("userName", currUser.name));
                }
            });

            final ViewHolder finalHolder = holder;
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag and icon flip before the request is sent and stay flipped whatever
                    // the server answers.
                    if (currUser.friend) {
                        currUser.friend = false;
                        finalHolder.check.setImageDrawable(getResources().getDrawable(R.drawable.plus));

                        followUser(false, currUser.name);
                    } else {
                        currUser.friend = true;
                        finalHolder.check.setImageDrawable(getResources().getDrawable(R.drawable.check));

                        followUser(true, currUser.name);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView city;
            ImageView imageView, check;
            LinearLayout line;
        }

        /**
         * Sends the follow or unfollow request for one player name; the response is not read.
         */
        public void followUser(final boolean add, final String userName)
        {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onPostExecute(String result) {
                }

                @Override
                protected String doInBackground(Void... arg0) {

                    String url;
                    if (add)
                        url = Common.url_add_user;
                    else
                        url = Common.url_remove_user;
                    JSONParser jsonParser = new JSONParser();
                    // A space goes as "%20" in the path segment, so "Tom & Jerry" becomes
                    // "<url>/Tom%20%26%20Jerry".
                    jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", url, URLEncoder.encode(userName).replace("+", "%20")), "GET", null, Common.accessToken);

                    return null;
                }
            }.execute();
        }
    }

    /**
     * One row: player name, text for the city slot, Base64 image text, and whether the user
     * follows the player.
     */
    public class Friend {
        public String name;
        public String city;
        public boolean friend;
        public String image;

        public Friend(String name, String city, String image, boolean friend) {
            this.name = name;
            this.city = city;
            this.image = image;
            this.friend = friend;
        }
    }

    /**
     * Returns null when the text is not valid Base64; BitmapFactory also gives null when the bytes
     * are not a decodable image.
     */
    public Bitmap stringToBitMap(String encodedString) {
        Bitmap bitmap = null;
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
        return bitmap;
    }
}
