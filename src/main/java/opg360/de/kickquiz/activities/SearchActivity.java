/*
 * Searches players by name as the user types and lists the results. Each text change restarts a
 * one-second CountDownTimer, and only when that timer runs out does searchForPlayers send a GET
 * request with the stored access token. The request runs in an AsyncTask, which collects rows off
 * the UI thread and then swaps them into searchResults, the list the inner adapter reads directly.
 * Each row shows the player's name, avatar and a check or plus icon. Tapping a row opens
 * UserProfileActivity. Tapping the icon flips the friend flag at once and sends a follow or
 * unfollow request whose answer is not read.
 */
package opg360.de.kickquiz.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

public class SearchActivity extends AppCompatActivity {

    Context context;
    Dialog dialog;

    LinearLayout llIntent;
    ListView listViewUsers;
    TextView searchHeader, searchHeader2;
    EditText search;

    /**
     * The pending debounce timer, or null when no search is waiting. afterTextChanged and
     * onDestroy cancel it through this field.
     */
    CountDownTimer countDownTimer;

    ImageLoader imageLoader;

    /**
     * Shared between the search task and the adapter. It is only cleared and refilled in
     * onPostExecute, on the UI thread, right before a new adapter is set.
     */
    ArrayList<User> searchResults = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        context = this;

        imageLoader = ImageLoader.getInstance();

        searchHeader = (TextView) findViewById(R.id.searchHeader);
        searchHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        searchHeader2 = (TextView) findViewById(R.id.searchHeader2);
        searchHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        search = (EditText) findViewById(R.id.editTextSearch);
        search.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Every edit cancels the previous timer and starts a fresh one with a 1000 ms
                // total. If "a", "b" and "c" are typed within a second, only one search runs, one
                // second after the "c".
                countDownTimer = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        searchForPlayers();
                        // Clearing the field after the search starts means a later cancel() is
                        // only called on a timer that is still pending.
                        countDownTimer = null;
                    }
                }.start();
            }
        });
        llIntent = (LinearLayout) findViewById(R.id.llIntent);
        listViewUsers = (ListView) findViewById(R.id.listUsers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("SUCHE");
            setSupportActionBar(toolbar);
        }

        // Tapping the up arrow this enables arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A search still waiting for its second must not start, nor a dialog outlive the screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity. The keyboard is then hidden using the
        // search field's window token so it does not stay open over the previous screen.
        super.onBackPressed();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * The result area is hidden before the request, and the old results are replaced on the UI
     * thread once the answer is in. The area reappears only if the new search finds at least one
     * player.
     */
    public void searchForPlayers() {
        // Each call creates a new task, so searches that overlap each fill their own list. The
        // last one to finish decides what is shown.
        new AsyncTask<Void, Void, String>() {
            // This search's rows, read by no adapter until onPostExecute puts them in searchResults
            ArrayList<User> found = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                // Hidden with INVISIBLE, not GONE, so the layout keeps its size while the request
                // runs.
                llIntent.setVisibility(View.INVISIBLE);

                // The field holds only the newest progress dialog, and onDestroy dismisses this
                // one.
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();

                // Results are replaced, not merged. If the response was null, found is empty and
                // the list clears. If parsing failed partway, only the rows read before the
                // failure are shown.
                searchResults.clear();
                searchResults.addAll(found);
                fillListView();
            }

            @Override
            protected String doInBackground(Void... arg) {
                JSONParser jsonParser = new JSONParser();

                // The request URL is "<url_search_user>/<encoded query>", sent as GET with the
                // stored access token. A space goes as "%20" in the path segment.
                final JSONObject jsonSearchResult = jsonParser
                        .makeHttpRequestWithBearer(String.format("%s/%s", Common.url_search_user,
                                URLEncoder.encode(search.getText().toString()).replace("+", "%20")), "GET", null, Common.accessToken);
                // Each element of the "Players" array must have "Username", "PictureURL" and
                // "IsFriend". The city column is always the fixed text "Lieblingsverein: folgt".
                if (jsonSearchResult != null) {
                    try {
                        JSONArray playersArray = jsonSearchResult.getJSONArray("Players");
                        for (int i = 0; i < playersArray.length(); i++) {
                            JSONObject currUserObj = playersArray.getJSONObject(i);

                            found.add(new User(currUserObj.getString("Username"), "Lieblingsverein: folgt",
                                    currUserObj.getString("PictureURL"), currUserObj.getBoolean("IsFriend")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The return value is unused; the rows reach onPostExecute through the task's
                // found list.
                return null;
            }
        }.execute();
    }

    /**
     * A fresh adapter is created for every search, so the ListView rebinds from position 0. If
     * there are no results, llIntent stays INVISIBLE from onPreExecute.
     */
    public void fillListView() {
        ListAdapterSearchResults listAdapterSearchResults = new ListAdapterSearchResults(context);
        listViewUsers.setAdapter(listAdapterSearchResults);

        if (searchResults.size() > 0) {
            llIntent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter keeps no copy of the data. getCount, getItem and getView all read the outer
     * searchResults, so that list must only change just before setAdapter.
     */
    public class ListAdapterSearchResults extends BaseAdapter {

        private LayoutInflater l_Inflater;
        int screenHeight = 0;

        class ViewHolder {
            TextView name;
            TextView city;
            ImageView imageView;
            ImageView check;
            LinearLayout line;
        }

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
            // The row position serves as its id, so ids are only stable within one result set.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only once per
            // inflated row.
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

            // Captured as final so the listeners set below act on this position's user. A recycled
            // view gets new listeners on every call.
            final User currUser = searchResults.get(position);

            holder.name.setText(currUser.name);
            holder.city.setText(currUser.city);
            // A placeholder avatar is shown when the URL is null, empty or the literal text
            // "null". Any other value is handed to the shared ImageLoader.
            if (currUser.image != null && !currUser.image.isEmpty() && !currUser.image.equals("null")) {
                imageLoader.displayImage(currUser.image, holder.imageView);
            } else {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }
            if (currUser.friend) {
                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.check));
            } else {
                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.plus));
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("userName", currUser.name);
                    startActivity(intent);
                }
            });
            // The model flag and icon flip before the request is sent. Because followUser ignores
            // the response, both stay flipped whatever the server answers.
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
            // The divider is hidden only on the last row. With 3 results, position 2 gives 2+1 ==
            // 3, so it is INVISIBLE. The else branch is needed because a recycled last row would
            // otherwise keep its hidden divider.
            if ((position + 1) == searchResults.size()) {
                holder.line.setVisibility(View.INVISIBLE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Sends a GET to url_add_user when add is true and to url_remove_user otherwise, with the
         * UTF-8 encoded name as the last path segment. For example, "Jörg B" becomes "J%C3%B6rg+B"
         * and then "J%C3%B6rg%20B".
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
                protected String doInBackground(Void... arg) {
                    String url;
                    if (add) {
                        url = Common.url_add_user;
                    } else {
                        url = Common.url_remove_user;
                    }
                    JSONParser jsonParser = new JSONParser();
                    try {
                        jsonParser
                                .makeHttpRequestWithBearer(String.format("%s/%s", url,
                                        URLEncoder.encode(userName, "utf-8").replace("+", "%20")),
                                        "GET", null, Common.accessToken);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        }
    }

    /**
     * One result row. Only friend changes after construction, when the icon in getView is tapped.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow hides the keyboard and closes the screen like the back key.
            // Any other item falls through to the superclass.
            case android.R.id.home:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                finish();
                retValue = true;

                break;
        }
        if (!retValue) {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }
}
