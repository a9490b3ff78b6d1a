/*
 * Drives the quiz app's start screen. On creation it restores the login, either from a cached
 * Facebook session or from the stored name, token and expiry. It then loads a summary from the
 * backend and shows counts of open games, unread finished games and unread messages, up to seven
 * recent result letters, and a news list. Each network call runs in its own AsyncTask:
 * doInBackground writes results into fields or the shared Common state, and onPostExecute, on the
 * main thread, turns them into views or navigation. A Facebook login chains a profile request, a
 * picture request and then a backend token request, while a password login refreshes the token and
 * falls back to the login screen on failure. A push registration ID is requested when none is
 * stored and is saved locally only after the backend accepts it.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.GetPremiumActivity;
import opg360.de.kickquiz.activities.LoginNewNoBackPressActivity;
import opg360.de.kickquiz.activities.StatsActivity;
import opg360.de.kickquiz.activities.UserNameActivity;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartViewFragment extends Fragment{

    /**
     * Host activity, set in onCreateView; the dialogs, intents and preferences lookups below all
     * use it, so none of them may run before that method.
     */
    Context context;
    /**
     * Progress dialog shared by loginWithFacebook and getPremiumStatus; each onPreExecute assigns
     * it and the matching onPostExecute dismisses whatever it then holds.
     */
    Dialog dialog;
    /**
     * Filled field by field across the two Graph callbacks in onSessionStateChange and read by
     * loginWithFacebook; a new instance replaces it each time the session reports the opened
     * state.
     */
    FacebookUser facebookUser;
    RelativeLayout startGame;
    static final String TAG = "KICKQUIZ";
    /**
     * The gv cells each show one character of the recent results string; onResume hides them and
     * getNews makes visible one cell per character.
     */
    TextView openGames, finishedGames, unreadMessages, loading, gv1, gv2, gv3, gv4, gv5, gv6, gv7;
    /**
     * Written by getNews on its background thread and shown in its onPostExecute; they keep their
     * last values when a request fails, and start at zero so the first render in onCreateView
     * shows 0.
     */
    int openGamesVal = 0, finishedGamesVal = 0, unreadMessagesVal = 0;
    /**
     * Letters from the server's LastGameResults field; only the first seven are shown because
     * there are seven gv cells.
     */
    String lastGameResultsVal = "";
    ListView list_news;
    /**
     * Written by getOpenQuizzes from the OpenQuizzesCount reply; it keeps its old value if the
     * reply is null or lacks that key.
     */
    int openQuizzes = 0;

    /**
     * Created on demand in onCreateView or in registerInBackground, whichever runs first.
     */
    GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Preferences key under which the registration ID is stored once the backend has accepted it.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Request code passed to the Play Services error dialog for recoverable errors.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Empty until loaded from preferences or returned by gcm.register; sendRegistrationIdToBackend
     * reads it from this field, so it must be set before that call.
     */
    String regid = "";
    /**
     * Set when the Facebook picture request completes, just before loginWithFacebook runs.
     */
    boolean isFacebook = false;
    /**
     * Error code from the last Facebook token request; empty means the server sent no error. It is
     * not reset when the reply is null, so an earlier code stays in force for that attempt.
     */
    String facebookError = "";
    /**
     * Set only when the player details reply has IsError false; otherwise the previous value,
     * false at first, decides which activity getPremiumStatus opens.
     */
    boolean isPremium = false;
    /**
     * Rebuilt in getNews onPreExecute in the order gv1 to gv7, so index i matches character i of
     * the results string.
     */
    ArrayList<TextView> gvList = new ArrayList<TextView>();
    /**
     * News items read by ListAdapterNews on every call; getNews swaps in a fresh list and a fresh
     * adapter rather than changing this one.
     */
    ArrayList<News> newsArrayList = new ArrayList<News>();
    //Facebook SDK helper
    private UiLifecycleHelper uiHelper;
    /**
     * Passes every Facebook session state change to onSessionStateChange; the UiLifecycleHelper
     * built in onCreateView registers it.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };


    /**
     * Builds the view, binds the widgets, restores the login and starts the background loads. The
     * order is: login check, then counters shown at zero, then the summary load that replaces
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.start_view_activity, container,
                false);
        // Must be assigned before any helper below runs, since they all use context.
        context = getActivity();
        // Records a view event with the tracking library; the start button and the game dialog
        // record their own events the same way.
        ElrarelAPI.track("view.main");
        startGame = (RelativeLayout) view.findViewById(R.id.startGame);
        // The start button opens the game-type dialog built in newGame.
        startGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElrarelAPI.track("view.quick");
                newGame();
            }
        });

        openGames = (TextView) view.findViewById(R.id.openGames);
        finishedGames = (TextView) view.findViewById(R.id.finishedGames);
        unreadMessages = (TextView) view.findViewById(R.id.unreadMessages);

        gv1 = (TextView) view.findViewById(R.id.gv1);
        gv2 = (TextView) view.findViewById(R.id.gv2);
        gv3 = (TextView) view.findViewById(R.id.gv3);
        gv4 = (TextView) view.findViewById(R.id.gv4);
        gv5 = (TextView) view.findViewById(R.id.gv5);
        gv6 = (TextView) view.findViewById(R.id.gv6);
        gv7 = (TextView) view.findViewById(R.id.gv7);

        //Facebook login
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        // The helper must receive onCreate with the saved state, and every later lifecycle call
        // forwarded below, to manage the Facebook session.
        uiHelper.onCreate(savedInstanceState);

        list_news = (ListView) view.findViewById(R.id.list_news);

        // Loads the stored user name, token and expiry into Common before the checks below read
        // them.
        Helper.getLoginDetails(context);
        if (((MainActivity) getActivity()).userName != null)
            ((MainActivity) getActivity()).userName.setText(Common.userName);

        Session session = Session.getActiveSession();
        // A cached Facebook token is reopened. Once the session opens, the callback reaches
        // onSessionStateChange, which runs the Facebook login chain, so none of the password path
        // below runs.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            Session.openActiveSessionFromCache(context);
        } else {
            // Any of the three stored values being empty counts as logged out. With all three
            // present, the token is refreshed in the background while the screen carries on.
            if (Common.userName.isEmpty() || Common.accessToken.isEmpty() || Common.login_expire_date.isEmpty()) {
                Common.login = false;
            } else {
                Common.login = true;
                getNewAccessToken();

            }
            if (!Common.login) {
                // The login screen is started on top; this fragment still finishes building its
                // view and starts the news load below.
                startActivity(new Intent(context, LoginNewNoBackPressActivity.class));
            } else {

                //Check number of open game invitations.
                getOpenQuizzes();

                //Get google cloud messaging registration id and send to backend.
                if (checkPlayServices()) {
                    // The registration ID is looked up only when Play Services is available, and
                    // an empty stored ID triggers a new registration.
                    gcm = GoogleCloudMessaging.getInstance(context);
                    regid = getRegistrationId(context);
                    if (regid.isEmpty()) {
                        registerInBackground();
                    }

                } else {
                    Log.i(TAG, "No valid Google Play Services APK found.");
                }

            }
        }
        // Shows the counters as they stand, zero on first creation, until getNews fills them.
        openGames.setText(String.valueOf(openGamesVal));
        finishedGames.setText(String.valueOf(finishedGamesVal));
        unreadMessages.setText(String.valueOf(unreadMessagesVal));
        // An adapter over the current, possibly empty, newsArrayList, so the list has one before
        // the network data arrives.
        list_news.setAdapter(new ListAdapterNews(context));
        getNews();
        getActivity().setTitle("");

        ((MainActivity) getActivity()).inMainFragment = true;

        return view;

    }

    /**
     * Loads the summary using the bearer token and updates the counters, the result cells and the
     * news list. The background step only writes fields and the main-thread step reads them, so
     * views change only in onPostExecute.
     */
    public void getNews(){
        new AsyncTask<Void, Void, String>() {
            // This load's own news; onPostExecute shows them, so two loads at once don't add up.
            ArrayList<News> loaded = new ArrayList<News>();

            @Override
            protected void onPreExecute() {
                // Runs on the calling thread before the background work, so gvList is filled
                // before onPostExecute indexes it and before onResume's hiding loop next runs.
                gvList = new ArrayList<TextView>();
                gvList.add(gv1);
                gvList.add(gv2);
                gvList.add(gv3);
                gvList.add(gv4);
                gvList.add(gv5);
                gvList.add(gv6);
                gvList.add(gv7);


            }

            @Override
            protected void onPostExecute(final String result) {
                // The fragment may have been detached while the request ran; without this guard,
                // getResources and getActivity below would fail.
                if(isAdded()) {
                    openGames.setText(String.valueOf(openGamesVal));
                    // The open-games counter is tappable only when its count is non-zero; at zero
                    // the listener is removed, so one left from an earlier load doesn't stay
                    // active.
                    if (openGamesVal != 0) {
                        openGames.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OpenQuizzesFragment nextFrag = new OpenQuizzesFragment();
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame, nextFrag, "OPEN_QUIZZES")
                                        .addToBackStack(null)
                                        .commit();
                                ((MainActivity) getActivity()).inMainFragment = false;
                            }
                        });
                    } else {
                        openGames.setOnClickListener(null);
                    }
                    finishedGames.setText(String.valueOf(finishedGamesVal));
                    // Finished games and messages open their screens whatever their counts are.
                    finishedGames.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FinishedQuizzesFragment nextFrag = new FinishedQuizzesFragment();
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, nextFrag, "FINISHED_QUIZZES")
                                    .addToBackStack(null)
                                    .commit();
                            ((MainActivity) getActivity()).inMainFragment = false;
                        }
                    });
                    unreadMessages.setText(String.valueOf(unreadMessagesVal));
                    unreadMessages.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessengerOverviewFragment nextFrag = new MessengerOverviewFragment();
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, nextFrag, "MESSENGER")
                                    .addToBackStack(null)
                                    .commit();
                            ((MainActivity) getActivity()).inMainFragment = false;
                        }
                    });


                    // Replaces the list and the adapter together; a failed request leaves loaded
                    // empty, which clears the news list.
                    newsArrayList = loaded;
                    list_news.setAdapter(new ListAdapterNews(context));
                    if(!lastGameResultsVal.isEmpty()) {
                        // Cut to seven letters to fit the seven cells, e.g. a nine-letter string
                        // keeps indices 0 to 6 and drops the last two.
                        if(lastGameResultsVal.length()>7)
                            lastGameResultsVal = lastGameResultsVal.substring(0,7);
                        for(int i = 0; i<lastGameResultsVal.length(); i++){
                            String currChar = String.valueOf(lastGameResultsVal.charAt(i));
                            // G gives a green border and text, V red, and any other character
                            // grey; e.g. GVX colours cells one, two and three green, red and grey.
                            if(currChar.equals("G")){
                                gvList.get(i).setBackground(getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
                                gvList.get(i).setTextColor(getResources().getColor(R.color.kickquiz_green));
                            }else if(currChar.equals("V")){
                                gvList.get(i).setBackground(getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
                                gvList.get(i).setTextColor(getResources().getColor(R.color.red));
                            }else{
                                gvList.get(i).setBackground(getResources().getDrawable(R.drawable.relativelayout_border_grey_fat));
                                gvList.get(i).setTextColor(getResources().getColor(R.color.dark_grey));
                            }
                            gvList.get(i).setText(String.valueOf(lastGameResultsVal.charAt(i)));
                            gvList.get(i).setVisibility(View.VISIBLE);
                        }

                    }
                }

            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                // Sends a GET with Common.accessToken as bearer; a null result skips all parsing
                // and keeps the old values.
                JSONObject jsonSummary = jsonParser.makeHttpRequestWithBearer(Common.url_quiz_summary, "GET", null, Common.accessToken);
                if (jsonSummary != null) {
                    try {

                        // Each getter throws on a missing key, so a reply lacking one of these
                        // four leaves the later ones and the news unread, while values read before
                        // the failure stay set.
                        openGamesVal = jsonSummary.getInt("OpenQuizzesCount");
                        finishedGamesVal = jsonSummary.getInt("UnreadFinishedQuizzesCount");
                        unreadMessagesVal = jsonSummary.getInt("UnreadMessagesCount");
                        lastGameResultsVal = jsonSummary.getString("LastGameResults");

                        // isNull is also true for an absent key, so a null or missing NewsList
                        // leaves loaded empty.
                        if (!jsonSummary.isNull("NewsList")) {
                            JSONArray newsArr = jsonSummary.getJSONArray("NewsList");
                            for (int i = 0; i < newsArr.length(); i++) {
                                JSONObject currObj = newsArr.getJSONObject(i);
                                // Each item needs both Message and Date; a missing one stops the
                                // loop and keeps only the items before it.
                                loaded.add(new News(currObj.getString("Message"), currObj.getString("Date")));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returns null; everything the main thread needs is already in fields.
                return null;
            }
        }.execute();

    }


    //------------------------------------------------
    // Facebook
    //------------------------------------------------
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        // Only the opened state does anything. It starts a profile request whose callback fills
        // facebookUser and then fires the picture request, and that callback calls
        // loginWithFacebook, so by then the ID and session token are set.
        if (state.isOpened()) {
            Log.i("", "Logged in...");
            facebookUser = new FacebookUser();

            final Request pictureRequest;
            Bundle params = new Bundle();
            // With redirect set to false, the picture endpoint replies with JSON holding data.url
            // rather than the image itself; 900 is the requested width and height.
            params.putBoolean("redirect", false);
            params.putString("width", "900");
            params.putString("height", "900");

            pictureRequest = new Request(session, "/me/picture", params, HttpMethod.GET,
                    new Request.Callback() {
                        public void onCompleted(Response response) throws JSONException {
                            // A missing graph object, data or url leaves imageUrl empty, and the
                            // login still goes ahead.
                            if (response.getGraphObject() != null && !response.getGraphObject().getInnerJSONObject().isNull("data")) {
                                if (!response.getGraphObject().getInnerJSONObject().getJSONObject("data").isNull("url")) {
                                    // Backslashes are stripped from the URL before it is kept.
                                    facebookUser.imageUrl = response.getGraphObject().getInnerJSONObject().getJSONObject("data").getString("url").replace("\\", "");
                                }
                            }
                            isFacebook = true;
                            loginWithFacebook();

                        }
                    });

            // Profile request: a null user ends the chain here, so no picture request and no
            // backend login follow.
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) throws JSONException {
                    if (user == null) return;
                    facebookUser.sessionToken = session.getAccessToken();
                    // Email is optional in the profile and stays empty when absent; the location
                    // name is set only when the location exists and its name is non-empty.
                    if (!user.getInnerJSONObject().isNull("email")) {
                        facebookUser.email = user.getInnerJSONObject().getString("email");
                    }
                    facebookUser.firstName = user.getFirstName();
                    facebookUser.lastName = user.getLastName();
                    facebookUser.facebookID = user.getId();
                    if (user.getLocation() != null) {
                        if (!user.getLocation().getName().isEmpty()) {
                            facebookUser.city = user.getLocation().getName();
                        }
                    }
                    // optString gives an empty string when gender is absent.
                    facebookUser.gender = user.getInnerJSONObject().optString("gender");
                    // The picture request starts only after the profile fields are set.
                    pictureRequest.executeAsync();
                }
            });
            request.executeAsync();
        } else if (state.isClosed()) {
        }
    }

    //-------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();

        // Hides the seven result cells until getNews shows them again; on the first resume gvList
        // is already filled, because getNews onPreExecute ran in onCreateView.
        for(int i = 0; i < gvList.size(); i++){
            gvList.get(i).setVisibility(View.INVISIBLE);
        }
        // Refreshes the open quiz count, the header and the summary each time the screen comes
        // back.
        getOpenQuizzes();
        ((MainActivity) getActivity()).inMainFragment = true;
        if (((MainActivity) getActivity()).userName != null)
            ((MainActivity) getActivity()).userName.setText(Common.userName);
        ((MainActivity) getActivity()).toolbar.setTitle("KICKQUIZ");
        getNews();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the Facebook helper so that a login started from here can complete;
        // the request code 1 result from UserNameActivity also arrives here.
        uiHelper.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }



    /**
     * One news item; date holds the raw server string, formatted by parseDate only when shown.
     */
    public class News{
        String message = "";
        String date = "";
        public News(String message, String date){
            this.message = message;
            this.date = date;
        }
    }
    /**
     * Shows a dialog with two choices; the tapped position picks the branch below, and the
     * negative button only closes the dialog.
     */
    public void newGame() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle("Kickquiz starten");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1);
        arrayAdapter.add("Favorit");
        arrayAdapter.add("Zufallsgegner");
        builderSingle.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // 0 replaces this fragment with the friend chooser and adds it to the back stack;
                // 1 starts a question activity with an empty opponent and random set to true.
                switch (which) {
                    case 0:
                        ElrarelAPI.track("view.favorite");
                        ChooseFriendFragment nextFrag = new ChooseFriendFragment();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, nextFrag, "CHOOSE_ENEMY")
                                .addToBackStack(null)
                                .commit();
                        ((MainActivity) getActivity()).inMainFragment = false;
                        break;
                    case 1:
                        ElrarelAPI.track("view.random");
                        Intent intent = new Intent(context, ActivityQuestion.class);
                        intent.putExtra("opponentUser", "");
                        intent.putExtra("random", true);
                        startActivity(intent);
                        break;
                }

            }
        });
        builderSingle.show();
    }

    /**
     * Trades the Facebook session token for a backend token while a progress dialog shows. On
     * success Common.accessToken is set; otherwise an error dialog or the user name screen
     * follows.
     */
    public void loginWithFacebook() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context,
                        null, "Login...", true);
            }

            protected void onPostExecute(String result) {
                // The dialog is closed before the reply is judged.
                dialog.dismiss();

                // No error code and an empty token show a generic error; with a token set, nothing
                // more happens here.
                if (facebookError.isEmpty()) {
                    if (Common.accessToken.isEmpty()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Fehler");
                        alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                } else {
                    // For facebook_unassigned, the Facebook token and ID go to UserNameActivity
                    // under request code 1; any other error code shows the generic error.
                    if (facebookError.equals("facebook_unassigned")) {
                        Intent intent = new Intent(context, UserNameActivity.class);
                        intent.putExtra("facebookAccessToken", facebookUser.sessionToken);
                        intent.putExtra("facebookUserID", facebookUser.facebookID);
                        startActivityForResult(intent, 1);
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Fehler");
                        alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }


            }

            @Override
            protected String doInBackground(Void... params) {
                // A password grant with the Facebook ID as username and an empty password; the
                // Facebook session token goes through the parser's Facebook-specific request
                // method.
                List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
                searchParams.add(new BasicNameValuePair("grant_type", "password"));
                searchParams.add(new BasicNameValuePair("username", facebookUser.facebookID));
                searchParams.add(new BasicNameValuePair("password", ""));
                // getting JSON Object
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonToken = jsonParser.makeHttpRequestWithFacebookX(Common.url_get_token, "POST", searchParams, facebookUser.sessionToken);

                if (jsonToken != null) {
                    // An error key wins over any token in the same reply; without one, the error
                    // is cleared and the token and expiry, if present, are stored in Common.
                    if (jsonToken.has("error")) {
                        try {
                            facebookError = jsonToken.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        facebookError = "";
                        if (jsonToken.has("access_token")) {
                            try {
                                // If .expires is missing, the throw comes after accessToken is
                                // set, so the new token is kept with the old expiry.
                                Common.accessToken = jsonToken.getString("access_token");
                                Common.login_expire_date = jsonToken.getString(".expires");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return null;
            }

        }.execute();

    }

    /**
     * Renews the backend token with the stored user name and password; on the main thread, the
     * outcome decides whether the login is saved or wiped.
     */
    public void getNewAccessToken() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

            }

            protected void onPostExecute(String result) {

                // The old token was cleared before the request, so it is non-empty only if the
                // server handed out a new one. A refused or failed request leads to the login.
                if (!Common.accessToken.equals("")) {
                    Common.login = true;
                    // Saves the new token and expiry through Helper so the next start finds them.
                    Helper.setLoginDetails(context);
                } else {
                    // All stored login details are cleared and saved empty, so the next
                    // onCreateView also sees a logged-out state; then the login screen opens.
                    Common.login = false;
                    Common.userName = "";
                    Common.userEmail = "";
                    Common.accessToken = "";
                    Common.login_expire_date = "";
                    Helper.setLoginDetails(context);
                    startActivity(new Intent(context, LoginNewNoBackPressActivity.class));
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                Common.accessToken = "";
                List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
                searchParams.add(new BasicNameValuePair("grant_type", "password"));
                searchParams.add(new BasicNameValuePair("username", Common.userName));
                searchParams.add(new BasicNameValuePair("password", Common.userPassword));
                // getting JSON Object
                JSONParser jsonParser = new JSONParser();
                // A plain request without a bearer; a null reply, or one without access_token,
                // leaves the token empty, which onPostExecute treats as failure.
                JSONObject jsonToken = jsonParser.makeHttpRequest(Common.url_get_token, "POST", searchParams);

                if (jsonToken != null) {
                    if (jsonToken.has("access_token")) {
                        try {
                            Common.accessToken = jsonToken.getString("access_token");
                            Common.login_expire_date = jsonToken.getString(".expires");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

        }.execute();
    }


    //**********************************************
    //PlayServices and registering for push messages
    //***********************************************
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false; recoverable ones also show the Play
        // Services error dialog, and the others are only logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("gcm", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the stored ID, or an empty string when none is stored; callers treat empty as not
     * registered.
     */
    private String getRegistrationId(Context context) {
        String registrationId = getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        return registrationId;
    }

    /**
     * Opens the private preferences file named after MainActivity's simple class name; returns
     * null when the fragment has no activity.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        if (getActivity() != null && MainActivity.class.getSimpleName() != null) {
            if (getActivity().getSharedPreferences(
                    MainActivity.class.getSimpleName(), Context.MODE_PRIVATE) != null) {
                return getActivity().getSharedPreferences(
                        MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            }
        }
        return null;
    }

    private void registerInBackground() {
        // Registration blocks, so it runs in the background; on success the ID is sent to the
        // backend, and on IOException only an error message is built.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // The ID returned for SENDER_ID is kept in regid, where
                    // sendRegistrationIdToBackend reads it.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // The ID is stored locally only once the backend has taken it. After an
                    // IOException or a refused request nothing is stored, and the next onCreateView
                    // tries again because getRegistrationId returns an empty string.
                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object o) {

            }
        }.execute(null, null, null);
    }

    /**
     * Posts regid with the bearer token and stores it locally only when the backend accepts it.
     */
    private void sendRegistrationIdToBackend() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            protected void onPostExecute(String result) {
            }

            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
                searchParams.add(new BasicNameValuePair("RegistrationID", regid));

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonReply = jsonParser.makeHttpRequestWithBearer(Common.url_set_notification_id_google, "POST", searchParams, Common.accessToken);
                // optBoolean returns false when IsError is absent, so a reply without it also
                // counts as accepted; a null reply stores nothing.
                if (jsonReply != null && !jsonReply.optBoolean("IsError"))
                    storeRegistrationId(context, regid);

                return null;
            }

        }.execute();
    }

    /**
     * commit writes the ID before returning; nothing is written when the preferences can't be
     * opened.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            editor.commit();
        }
    }


    /**
     * Fetches the open quiz count in the background into openQuizzes; both main-thread steps do
     * nothing.
     */
    public void getOpenQuizzes() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

            }

            protected void onPostExecute(String result) {

            }

            @Override
            protected String doInBackground(Void... params) {


                JSONParser jsonParser = new JSONParser();
                JSONObject jsonOpenQuizzes = jsonParser.makeHttpRequestWithBearer(Common.url_count_open_quizzes, "GET", null, Common.accessToken);
                if (jsonOpenQuizzes != null) {
                    try {
                        openQuizzes = jsonOpenQuizzes.getInt("OpenQuizzesCount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


                return null;
            }

        }.execute();
    }

    /**
     * Shows a progress dialog, asks the backend for player details, then opens StatsActivity for
     * premium players and GetPremiumActivity otherwise.
     */
    public void getPremiumStatus() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // The plain Dialog is replaced at once by the ProgressDialog, which is the one
                // dismissed later.
                dialog = new Dialog(context);
                dialog = ProgressDialog.show(context, null,
                        "Lädt...", true);

            }

            protected void onPostExecute(String result) {
                if(isPremium){
                    startActivity(new Intent(context,StatsActivity.class));
                }else{
                    startActivity(new Intent(context, GetPremiumActivity.class));
                }
                // The dialog closes only after the next activity has been started.
                dialog.dismiss();
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonResponse = jsonParser.makeHttpRequestWithBearer(Common.url_get_player_details, "GET",
                        null, Common.accessToken);


                if (jsonResponse != null) {

                    try {
                        // A missing IsError or IsPremium key throws and is only printed, leaving
                        // isPremium unchanged.
                        if (!jsonResponse.getBoolean("IsError")) {
                            isPremium = jsonResponse.getBoolean("IsPremium");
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
     * Turns a server timestamp into day-month-year text.
     */
    public String parseDate(String date) {

        //**** Using Calendar Data
        Calendar cal = Calendar.getInstance();
        try {
            // Parses in the device's default time zone; parse reads from the start of the string
            // and ignores trailing text, so fractional seconds after the pattern don't stop it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(sdf.parse(date));
        } catch (ParseException e) {
            // On a parse failure, cal keeps the current time, so today's date is returned.
            e.printStackTrace();
        }

        // Calendar.MONTH counts from zero, hence the plus one: March is index 2 and prints as 03.
        // Each field gets at least two digits, so a four-digit year stays whole.
        return String.format(("%02d-%02d-%02d"), cal.get(Calendar.DAY_OF_MONTH), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.YEAR));
    }

    /**
     * Profile data gathered in onSessionStateChange; each field starts as an empty string, and
     * loginWithFacebook sends only facebookID and sessionToken.
     */
    public class FacebookUser {
        String facebookID = "";
        String firstName = "";
        String lastName = "";
        String email = "";
        String city = "";
        String gender = "";
        String imageUrl = "";
        String sessionToken = "";
    }

    /**
     * Adapter over the fragment's newsArrayList, read at each call, so a new adapter is set
     * whenever that list is replaced.
     */
    public class ListAdapterNews extends BaseAdapter {
        private LayoutInflater l_Inflater;
        int screenHeight = 0;

        public ListAdapterNews(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return newsArrayList.size();
        }

        public Object getItem(int position) {
            return newsArrayList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored as the row's tag, so findViewById
         * runs only when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.twitter_adapter, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.line = (RelativeLayout) convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            News currTweet = newsArrayList.get(position);
            holder.text.setText(currTweet.message);
            holder.date.setText(parseDate(currTweet.date));
            // The separator line is hidden only on the last row; it is set both ways because
            // recycled rows keep their previous state.
            if (position + 1 == newsArrayList.size()) {
                holder.line.setVisibility(View.INVISIBLE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Holds a row's views so a recycled row doesn't look them up again.
         */
        class ViewHolder {
            TextView text, date;
            RelativeLayout line;
        }

    }

}
