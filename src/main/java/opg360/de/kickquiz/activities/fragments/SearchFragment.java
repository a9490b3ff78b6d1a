/*
 * Lets the user search players by name and shows the hits in a list. Each edit of the search field
 * restarts a one-second CountDownTimer. When it runs out, searchForPlayers fetches the query in an
 * AsyncTask, replaces searchResults on the UI thread, and fillListView attaches a fresh
 * ListAdapterSearchResults over that shared list. Tapping a row opens UserProfileFragment for that
 * name. Tapping the row's icon flips the follow state locally and sends the change through
 * followUser.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    EditText search;
    TextView searchHeader;
    TextView searchHeader2;
    ListView listViewUsers;
    LinearLayout llIntent;
    Context context;
    Dialog dialog;
    ImageLoader imageLoader;
    /**
     * Holds the pending debounce timer, or null when none is pending or it has fired;
     * afterTextChanged cancels it before starting a new one.
     */
    CountDownTimer countDownTimer;

    /**
     * The adapter reads this list on the UI thread. Each search replaces its contents in
     * onPostExecute, so only the latest results are ever shown.
     */
    ArrayList<User> searchResults = new ArrayList<>();

    /**
     * One search hit. friend is mutable: the row's icon click flips it in place, and because the
     * object stays in searchResults, a recycled row redraws with the new state.
     */
    public class User {
        public String name;
        public String city;
        public String image;
        public boolean friend;

        public User(String name, String city, String image, boolean friend) {
            this.name = name;
            this.city = city;
            this.image = image;
            this.friend = friend;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.search_activity, container, false);
        context = getActivity();
        imageLoader = ImageLoader.getInstance();
        searchHeader = (TextView)view.findViewById(R.id.searchHeader);
        searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        searchHeader2 = (TextView)view.findViewById(R.id.searchHeader2);
        searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        search = (EditText)view.findViewById(R.id.editTextSearch);
        search.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        search.addTextChangedListener(new TextWatcher() {

            // Example: typing "ab" quickly starts a timer after "a", cancels it on "b" and starts
            // another, so only one request goes out, one second after the last key.
            public void afterTextChanged(Editable s) {
                if(countDownTimer!=null){
                    countDownTimer.cancel();
                }
                //search only once the text has not changed for a second
                countDownTimer = new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        searchForPlayers();
                        // Cleared so the next edit finds no finished timer to cancel.
                        countDownTimer = null;
                    }
                }.start();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        llIntent = (LinearLayout)view.findViewById(R.id.llIntent);
        listViewUsers = (ListView)view.findViewById(R.id.listUsers);
        getActivity().setTitle("SUCHE");
        return view;
    }

    @Override
    public void onResume() {
        // The title is set again here because UserProfileFragment, opened from this list with a
        // back-stack entry, sets its own title, and Back resumes this fragment.
        super.onResume();
        getActivity().setTitle("SUCHE");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still waiting for its second must not start, nor a dialog outlive the view.
        if(countDownTimer!=null)
            countDownTimer.cancel();
        if(dialog!=null)
            dialog.dismiss();
    }

    /**
     * llIntent is hidden first, and the old results are replaced once the answer is in. If the
     * response is null or unparsable, the list ends up empty and llIntent stays hidden.
     */
    public void searchForPlayers() {
        new AsyncTask<Void, Void, String>() {
            // This search's rows, read by no adapter until onPostExecute puts them in searchResults
            ArrayList<User> found = new ArrayList<>();
            @Override
            protected void onPreExecute() {
                llIntent.setVisibility(View.INVISIBLE);
                // Kept in the field so onDestroyView can dismiss it if the view goes first.
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            protected void onPostExecute(String result) {
                // Once detached, the fragment has no activity, so the list and dialog are left
                // untouched.
                if(getActivity() == null)
                    return;
                dialog.dismiss();
                // Clearing and refilling the same list object keeps it the one that every adapter
                // reads.
                searchResults.clear();
                searchResults.addAll(found);
                fillListView();

            }

            protected String doInBackground(Void... args) {

                JSONParser jsonParser = new JSONParser();
                // The query is appended as a path segment, so the form encoding's "+" for a space
                // becomes "%20".
                JSONObject jsonSearchResult = jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", Common.url_search_user, URLEncoder.encode(search.getText().toString()).replace("+", "%20")),
                        "GET", null, Common.accessToken);

                // A null response skips parsing, so found stays empty and the shown list is
                // cleared.
                if(jsonSearchResult!=null)
                {
                    try {
                        // Each entry of "Players" must hold Username, PictureURL and IsFriend. A
                        // missing key throws and ends the loop, keeping the rows added before it.
                        JSONArray playersArray = jsonSearchResult.getJSONArray("Players");

                        for (int i=0;i<playersArray.length();i++)
                        {
                            JSONObject currUserObj = playersArray.getJSONObject(i);
                            // city always gets the same fixed text here, because the response is
                            // not read for a city.
                            found.add(new User(currUserObj.getString("Username"), "Lieblingsverein: folgt", currUserObj.getString("PictureURL"), currUserObj.getBoolean("IsFriend")));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The return value is unused; onPostExecute reads found instead.
                return null;
            }
        }.execute();
    }

    public void fillListView(){
        // A new adapter on each call makes the ListView rebuild every row from searchResults.
        listViewUsers.setAdapter(new ListAdapterSearchResults(context));
        // Empty results leave llIntent hidden, as onPreExecute set it.
        if(searchResults.size()>0)
            llIntent.setVisibility(View.VISIBLE);
    }

    /**
     * Shows one row per entry of the outer searchResults, read directly rather than copied, so row
     * clicks act on the same User objects.
     */
    public class ListAdapterSearchResults extends BaseAdapter {

        private LayoutInflater l_Inflater;
        int screenHeight = 0;

        public ListAdapterSearchResults(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return searchResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change between searches.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // A row is inflated only when no recycled view is offered; the ViewHolder kept on the
            // tag saves the lookups for reused rows.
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

            final User currUser = searchResults.get(position);

            holder.name.setText(currUser.name);
            holder.city.setText(currUser.city);
            // A missing picture may arrive as null, empty or the text "null", and each gets the
            // placeholder. The else branch matters because a recycled row would otherwise keep the
            // previous user's image.
            if (currUser.image != null && !currUser.image.isEmpty() && !currUser.image.equals("null"))
                imageLoader.displayImage(currUser.image, holder.imageView);
            else
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));

            if (currUser.friend)
                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.check));
            else
                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.plus));

            // Listeners are set anew on each bind so a recycled row acts on its current User, not
            // the one it was first made for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // UserProfileFragment reads this "userName" argument to load the profile.
                    bundle.putString("userName", currUser.name);

                    UserProfileFragment nextFrag = new UserProfileFragment();
                    nextFrag.setArguments(bundle);

                    // Added to the back stack so Back returns to these results.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, nextFrag, "USER_PROFILE")
                            .addToBackStack(null)
                            .commit();
                }
            });
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag and icon change at once, without waiting for followUser's request.
                    if (currUser.friend){
                        currUser.friend = false;
                        holder.check.setImageDrawable(getResources().getDrawable(R.drawable.plus));
                        followUser(false, currUser.name);
                    }
                    else{
                        currUser.friend = true;
                        holder.check.setImageDrawable(getResources().getDrawable(R.drawable.check));
                        followUser(true, currUser.name);
                    }
                }
            });

            // Hides the divider under the last row only. With 3 results, position 2 hides it and
            // positions 0 and 1 show it. Both branches are needed for recycled rows.
            if(position+1==searchResults.size())
                holder.line.setVisibility(View.INVISIBLE);
            else
                holder.line.setVisibility(View.VISIBLE);
            return convertView;
        }

        /**
         * Sends a GET to the add or remove URL with the UTF-8 encoded name as a path segment ("%20"
         * for a space). The response is ignored.
         */
        public void followUser(final boolean add, final String userName){
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                }

                protected void onPostExecute(String result) {

                }


                protected String doInBackground(Void... args) {
                    String url;
                    // true follows via url_add_user, false unfollows via url_remove_user.
                    if (add)
                        url = Common.url_add_user;
                    else
                        url = Common.url_remove_user;
                    JSONParser jsonParser = new JSONParser();
                    try {
                        jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", url, URLEncoder.encode(userName, "utf-8").replace("+", "%20")),
                                "GET", null, Common.accessToken);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
        /**
         * Caches a row's child views on that row's tag.
         */
        class ViewHolder {
            TextView name;
            TextView city;

            ImageView imageView;
            ImageView check;
            LinearLayout line;


        }
    }
}
