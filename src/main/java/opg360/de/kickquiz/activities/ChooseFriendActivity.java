/*
 * Lists the players returned by the friends endpoint, filters them by name as the user types, and
 * starts a question round against the tapped player. onCreate loads the list behind a progress
 * dialog, and onRestart reloads it without a dialog when the user comes back to this screen. Two
 * lists are shared: friends holds everything loaded, and friendsList is what the adapter shows.
 * friendsList is either the same object as friends or a filtered list built by searchForFavorites.
 * llIntent is visible only when at least one player was loaded.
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
import android.os.CountDownTimer;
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

import java.util.ArrayList;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseFriendActivity extends Activity{

    TextView chooseEnemyHeader, chooseEnemyHeader2;
    EditText search;
    ImageView buttonSearch;
    ListView listViewFriends;
    LinearLayout llIntent;
    Context context;
    CountDownTimer countDownTimer;
    ImageLoader imageLoader;
    /**
     * Holds the full result of the last load; filtering never removes entries from it.
     */
    ArrayList<Friend> friends = new ArrayList<Friend>();
    /**
     * The adapter's only source, read on every call; after fillListView it is the same object as
     * friends.
     */
    ArrayList<Friend> friendsList = new ArrayList<Friend>();
    Dialog dialog;
    ImageView back;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_friend_activity);
        context = ChooseFriendActivity.this;
        imageLoader = ImageLoader.getInstance();

        chooseEnemyHeader = (TextView) findViewById(R.id.chooseEnemyHeader);
        chooseEnemyHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        chooseEnemyHeader2 = (TextView) findViewById(R.id.chooseEnemyHeader2);
        chooseEnemyHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        search = (EditText) findViewById(R.id.editTextSearch);
        search.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        // Every edit re-filters immediately, including edits made while a load is still running.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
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
        // Tapping a row does not finish this screen, so returning from the question screen arrives
        // here and refreshes the list.
        getFriends2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running must not leave its dialog behind this screen.
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Case-sensitive substring match on the name, and an empty query shows everyone. Before
     * fillListView has set the adapter (text restored while loading) there is nothing to notify.
     */
    public void searchForFavorites() {
        // A fresh list is built for every filter pass, so matches from an earlier query never
        // carry over.
        friendsList = new ArrayList<Friend>();
        if(!search.getText().toString().isEmpty()) {
            for(int i = 0; i < friends.size(); i++) {
                // For example, with friends Max, Maxi and Tom and the query "ax", the list shows
                // Max and Maxi.
                if(friends.get(i).name.contains(search.getText().toString())) {
                    friendsList.add(friends.get(i));
                }
            }
        }
        else {
            friendsList = friends;
        }
        // Since the adapter reads friendsList live, notifying it is enough to show the new
        // matches.
        ListAdapterSearchResults adapter = (ListAdapterSearchResults)listViewFriends.getAdapter();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Visibility follows all loaded friends, not the matches, so llIntent stays visible when a
        // query matches nobody.
        if(friends.size() > 0) {
            llIntent.setVisibility(View.VISIBLE);
        }
        else {
            llIntent.setVisibility(View.INVISIBLE);
        }
    }

    public void getFriends2() {
        new AsyncTask<Void, Void, String>() {
            // The reloaded rows, read by no adapter until onPostExecute puts them in friends
            ArrayList<Friend> loaded = new ArrayList<Friend>();

            @Override
            protected void onPreExecute() {
            }

            // The swap runs on the UI thread. If the request failed, loaded is empty and the list
            // ends up empty.
            @Override
            protected void onPostExecute(String s) {
                friends.clear();
                friends.addAll(loaded);
                // fillListView points friendsList back at friends, so after a reload the list is
                // unfiltered until the search text changes again.
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonFriends = jsonParser.makeHttpRequestWithBearer(Common.url_get_friends, "GET", null, Common.accessToken);

                if(jsonFriends != null) {
                    try {
                        JSONArray playersArray = jsonFriends.getJSONArray("Players");
                        for(int i = 0; i < playersArray.length(); i++){
                            JSONObject currUserObj = playersArray.getJSONObject(i);
                            // Each Players entry needs Username, Picture and IsFriend. Every row
                            // gets the same fixed second line instead of a value from the server.
                            loaded.add(new Friend(currUserObj.getString("Username"), "Lieblingsverein: folgt", currUserObj.getString("Picture"), currUserObj.getBoolean("IsFriend")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

        }.execute();
    }

    public void getFriends() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // The old rows are cleared and llIntent is hidden before the dialog appears, so
                // nothing stale shows during the load.
                if(friends != null && friends.size() > 0) {
                    friends.clear();
                }
                llIntent.setVisibility(View.INVISIBLE);
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is dismissed before the adapter is built; onDestroy dismisses it too
                // if the screen closes first.
                dialog.dismiss();
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonFriends = jsonParser.makeHttpRequestWithBearer(Common.url_get_friends, "GET", null, Common.accessToken);

                if(jsonFriends != null) {
                    try {
                        JSONArray playersArray = jsonFriends.getJSONArray("Players");
                        for(int i = 0; i < playersArray.length(); i++){
                            JSONObject currUserObj = playersArray.getJSONObject(i);
                            // Rows go straight into friends; those parsed before a JSONException
                            // are kept and the rest are lost.
                            friends.add(new Friend(currUserObj.getString("Username"), "Lieblingsverein: folgt", currUserObj.getString("Picture"), currUserObj.getBoolean("IsFriend")));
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
        friendsList = friends;
        // A new adapter is attached on every load and reads friendsList from then on.
        listViewFriends.setAdapter(new ListAdapterSearchResults(context));
        if(friends.size() > 0) {
            llIntent.setVisibility(View.VISIBLE);
        }
        else {
            llIntent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Decodes a Base64 image string into a Bitmap; any exception, such as malformed Base64,
     * returns null instead of propagating.
     */
    public Bitmap stringToBitMap(String encodedString){
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    public class ListAdapterSearchResults extends BaseAdapter {

        private LayoutInflater l_Inflater;

        /* class der Inhalte hält */

        class ViewHolder {
            TextView name;
            TextView city;
            ImageView imageView;
            LinearLayout line;
        }

        public ListAdapterSearchResults(Context context) {
            // inflate Layout
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return friendsList.size();
        }

        public Object getItem(int position) {
            return friendsList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }



        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // wenn die listView neu geladen wird
            if (convertView == null) {
                // hole dir layout
                convertView = l_Inflater.inflate(R.layout.choose_friend_adapter, null);
                // erstelle button und view
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.city = (TextView) convertView.findViewById(R.id.city);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.line = (LinearLayout) convertView.findViewById(R.id.line);
                // wenn die Liste aktualisiert wird
                convertView.setTag(holder);
            } else {
                // hole den view aus der liste
                holder = (ViewHolder) convertView.getTag();
            }

            final Friend currUser = friendsList.get(position);
            holder.name.setText(currUser.name);
            holder.city.setText(currUser.city);
            // Besides null and empty, the text "null" is rejected, which is what org.json's
            // getString returns for a JSON null Picture. Any of these gets the default avatar.
            if(currUser.image != null && !currUser.image.isEmpty() && !currUser.image.equals("null")) {
                holder.imageView.setImageBitmap(stringToBitMap(currUser.image));
            }
            else {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }
            // Hides the divider under the last row only: with three rows, position 2 hides it.
            if(position + 1 == friendsList.size()) {
                holder.line.setVisibility(View.INVISIBLE);
            }
            else {
                holder.line.setVisibility(View.VISIBLE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the opponent's username with random set to false. This screen stays
                    // open, which is why onRestart reloads it later.
                    Intent intent = new Intent(context, ActivityQuestion.class);
                    intent.putExtra("opponentUser", currUser.name);
                    intent.putExtra("random", false);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * One loaded player; city holds the fixed text set at load time, and friend comes from
     * IsFriend.
     */
    public class Friend {
        public String name, city, image;
        public boolean friend;

        public Friend(String name, String city, String image, boolean friend) {
            this.name = name;
            this.city = city;
            this.image = image;
            this.friend = friend;
        }
    }
}
