/*
 * Fetches the player's friends from the server in an AsyncTask and shows them in a list that
 * narrows as the search text changes. friends holds everything loaded and friendsList holds the
 * current matches. The adapter reads friendsList on every call, so searchForFavorites only needs
 * to rebuild it and notify. The load sets friends, attaches the adapter and runs the filter once,
 * so a query typed during loading is applied. Each row opens ActivityQuestion with the friend's
 * username as "opponentUser".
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
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * Lists my friends and filters them by the search text. Tapping one starts ActivityQuestion
 * against that user with "random" set to false.
 */
public class ChooseFriendFragment extends Fragment {

    TextView chooseEnemyHeader, chooseEnemyHeader2;
    EditText search;
    ListView listViewFriends;
    LinearLayout llIntent;
    Context context;
    ImageLoader imageLoader;
    /**
     * The full list as loaded from the server; it is only replaced, never filtered.
     */
    ArrayList<Friend> friends = new ArrayList<Friend>();
    /**
     * The filtered list the adapter shows; a new list is built on each search.
     */
    ArrayList<Friend> friendsList = new ArrayList<Friend>();
    Dialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.choose_friend_activity, container, false);
        context = getActivity();
        imageLoader = ImageLoader.getInstance();

        chooseEnemyHeader = (TextView) view.findViewById(R.id.chooseEnemyHeader);
        chooseEnemyHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        chooseEnemyHeader2 = (TextView) view.findViewById(R.id.chooseEnemyHeader2);
        chooseEnemyHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        search = (EditText) view.findViewById(R.id.editTextSearch);
        search.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the list filters as the player types.
                searchForFavorites();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // Hidden while loading, and left hidden when the player has no friends.
        llIntent = (LinearLayout) view.findViewById(R.id.llIntent);
        listViewFriends = (ListView) view.findViewById(R.id.listFriends);
        getFriends();
        return view;
    }

    /**
     * Case-sensitive substring match on the name; an empty query shows everyone.
     */
    public void searchForFavorites() {
        friendsList = new ArrayList<Friend>();
        for (int i = 0; i < friends.size(); i++) {
            // For the query "Max", "Maximilian" matches while "max" does not.
            if (friends.get(i).name.contains(search.getText().toString())) {
                friendsList.add(friends.get(i));
            }
        }
        // Before the load finishes no adapter is attached, so there is nothing to refresh yet.
        if (listViewFriends.getAdapter() != null) {
            ((BaseAdapter) listViewFriends.getAdapter()).notifyDataSetChanged();
        }
    }

    public void getFriends() {
        new AsyncTask<Void, Void, ArrayList<Friend>>() {
            @Override
            protected void onPreExecute() {
                llIntent.setVisibility(View.INVISIBLE);
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected ArrayList<Friend> doInBackground(Void... params) {
                ArrayList<Friend> loaded = new ArrayList<Friend>();
                JSONParser jsonParser = new JSONParser();
                // A GET request with no parameters; a null response yields an empty list.
                JSONObject jsonFriends = jsonParser.makeHttpRequestWithBearer(Common.url_get_friends, "GET", null, Common.accessToken);
                if (jsonFriends != null) {
                    try {
                        JSONArray playersArray = jsonFriends.getJSONArray("Players");
                        for (int i = 0; i < playersArray.length(); i++) {
                            JSONObject currUserObj = playersArray.getJSONObject(i);
                            // The second line shows the same fixed text for every friend;
                            // "PictureURL" may hold a JSON null, which getView handles.
                            loaded.add(new Friend(currUserObj.getString("Username"), "Lieblingsverein: folgt", currUserObj.getString("PictureURL")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // If parsing fails part way through, the friends read before the failing entry are
                // kept.
                return loaded;
            }

            @Override
            protected void onPostExecute(ArrayList<Friend> loaded) {
                dialog.dismiss();
                // friends is replaced on the UI thread after the background work, so the adapter
                // never sees a half-filled list.
                friends = loaded;
                listViewFriends.setAdapter(new ListAdapterFriends(context));
                searchForFavorites();
                // Depends on the total count, not on how many friends match the query.
                llIntent.setVisibility(friends.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }.execute();
    }

    public class ListAdapterFriends extends BaseAdapter {
        private LayoutInflater l_Inflater;

        class ViewHolder {
            TextView name;
            TextView city;
            ImageView imageView;
            LinearLayout line;
        }

        public ListAdapterFriends(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Count and items come from the filtered list.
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
            // Rows are inflated once and then reused with their ViewHolder, so each bind must set
            // every field again.
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.choose_friend_adapter, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.city = (TextView) convertView.findViewById(R.id.city);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.line = (LinearLayout) convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Friend currUser = friendsList.get(position);
            holder.name.setText(currUser.name);
            holder.city.setText(currUser.city);
            // JSONObject.getString turns a JSON null into the text "null": no picture
            if (!currUser.image.isEmpty() && !currUser.image.equals("null")) {
                imageLoader.displayImage(currUser.image, holder.imageView);
            } else {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }
            // The divider is hidden on the last row: with 3 matches, position 2 gives 2 + 1 == 3,
            // so it is invisible.
            holder.line.setVisibility(position + 1 == friendsList.size() ? View.INVISIBLE : View.VISIBLE);
            // A new listener is set on each bind, so a reused row opens the friend it shows now,
            // not the one it was created for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActivityQuestion.class);
                    intent.putExtra("opponentUser", currUser.name);
                    intent.putExtra("random", false);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    public class Friend {
        public String name, city, image;

        public Friend(String name, String city, String image) {
            this.name = name;
            this.city = city;
            this.image = image;
        }
    }
}
