/*
 * Main menu screen of the quiz app: it wires the menu buttons to their screens, keeps the shared
 * login state in Common current, shows a count of open quizzes and registers the device for Google
 * Cloud Messaging. onCreate reads the stored login fields through Helper. When all four fields are
 * present, it refreshes the access token in the background. If a field is missing, or the refresh
 * yields no token, the login is cleared and the login screen opens. While logged in, onCreate,
 * onRestart and onResume each fetch the open-quiz count and, when Play Services are available and
 * no registration ID is held yet, start GCM registration, which uploads the ID with the bearer
 * token and stores it only after the server accepts it.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuMainActivityCopy extends Activity {

    /**
     * Log tag for most messages in this class; checkPlayServices logs its unsupported-device
     * message under its own tag instead.
     */
    static final String TAG = "KICKQUIZ";
    Context context;
    Button newKickQuiz,myGames,quizLiga,myAccount;
    ImageView loginButton;
    TextView copyRight,yellowCardLabel,redCardLabel,yellowCardLabelMyGames,redCardLabelMyGames;
    RelativeLayout rlCards,rlCardsMyGames;
    ImageView stats,yellowCard,redCard,yellowCardMyGames,redCardMyGames;

    /**
     * Last open-quiz count from the server; written on the getOpenQuizzes worker thread, read in
     * its onPostExecute, and kept at its old value when a fetch fails.
     */
    int openQuizzes=0;

    //-------------------Google Cloud Messaging-------------------
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set on the UI thread once the Play Services check passes, or lazily by the registration
     * worker if it is still null there.
     */
    GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Preference key under which storeRegistrationId writes the ID and getRegistrationId reads it.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Starts empty and is only set by a successful gcm.register call, so every lifecycle pass that
     * reaches the GCM step starts a registration until one has succeeded.
     */
    String regid="";


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_main_activity);

        // Kept as the activity so the click listeners and async callbacks below can start intents
        // with it.
        context=MenuMainActivityCopy.this;
        // Must run before the check below, which reads the Common login fields.
        Helper.getLoginDetails(context);

        //If the stored login details are complete, refresh the access token, else mark the user as logged out
        if (!Common.userName.isEmpty() && !Common.userPassword.isEmpty() && !Common.accessToken.isEmpty() && !Common.login_expire_date.isEmpty()){
            // Login is assumed valid for now; the token refresh started next can still revoke it
            // from its onPostExecute.
            Common.login=true;
            getNewAccessToken();

        } else {
            Common.login=false;
        }

        // Each menu button gets the PT Sans typeface and starts its own screen; only this one is
        // set bold.
        newKickQuiz=(Button)findViewById(R.id.newKickQuiz);
        newKickQuiz.setTypeface(Helper.getTypefacePTSans(context,Typeface.BOLD));
        newKickQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EnemyActivity.class);
                startActivity(intent);
            }
        });

        myGames=(Button)findViewById(R.id.myGames);
        myGames.setTypeface(Helper.getTypefacePTSans(context,Typeface.NORMAL));
        myGames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyGamesActivity.class);
                startActivity(intent);
            }
        });

        quizLiga=(Button)findViewById(R.id.quizLiga);
        quizLiga.setTypeface(Helper.getTypefacePTSans(context,Typeface.NORMAL));
        quizLiga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuizligaActivity.class);
                startActivity(intent);
            }
        });


        myAccount=(Button)findViewById(R.id.myAccount);
        myAccount.setTypeface(Helper.getTypefacePTSans(context,Typeface.NORMAL));
        myAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyProfileActivity.class);
                startActivity(intent);
            }
        });

        // Logging out hides the my-games badges, clears the Common name, email, token and expiry,
        // persists that state through Helper.setLoginDetails and opens the login screen.
        loginButton=(ImageView)findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redCardMyGames.setVisibility(View.GONE);
                redCardLabelMyGames.setVisibility(View.GONE);
                yellowCardMyGames.setVisibility(View.GONE);
                yellowCardLabelMyGames.setVisibility(View.GONE);
                Common.login=false;
                Common.userName="";
                Common.userEmail="";
                Common.accessToken="";
                Common.login_expire_date="";
                Helper.setLoginDetails(context);
                Intent intent = new Intent(context, LoginNewNoBackPressActivity.class);
                startActivity(intent);
            }
        });

        copyRight=(TextView)findViewById(R.id.copyright);
        // The underline spans the whole text, from index 0 to its length; tapping the text opens
        // RightsActivity.
        SpannableString content = new SpannableString("Copyright 2015\nSample Studio Ltd");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        copyRight.setText(content);
        copyRight.setTypeface(Helper.getTypefacePTSans(context,Typeface.BOLD));
        copyRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RightsActivity.class);
                startActivity(intent);
            }
        });

        // These badge views are looked up after the logout listener that refers to them was
        // created; the listener only reads the fields when clicked, by which time they are set.
        rlCardsMyGames=(RelativeLayout)findViewById(R.id.cards_my_games);
        yellowCardMyGames=(ImageView)findViewById(R.id.yellow_card_my_games);
        yellowCardLabelMyGames=(TextView)findViewById(R.id.yellow_card_label_my_games);
        yellowCardLabelMyGames.setTypeface(Helper.getTypefacePTSans(context,Typeface.BOLD));
        redCardMyGames=(ImageView)findViewById(R.id.red_card_my_games);
        redCardLabelMyGames=(TextView)findViewById(R.id.red_card_label_my_games);
        redCardLabelMyGames.setTypeface(Helper.getTypefacePTSans(context,Typeface.BOLD));
        rlCards=(RelativeLayout)findViewById(R.id.cards);
        yellowCard=(ImageView)findViewById(R.id.yellow_card);
        yellowCardLabel=(TextView)findViewById(R.id.yellow_card_label);
        yellowCardLabel.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        redCard=(ImageView)findViewById(R.id.red_card);
        redCardLabel=(TextView)findViewById(R.id.red_card_label);
        redCardLabel.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        // All badges start hidden; getOpenQuizzes shows the yellow my-games badge only for a count
        // above zero, and nothing in this class shows rlCards again.
        rlCards.setVisibility(View.GONE);
        redCardMyGames.setVisibility(View.GONE);
        redCardLabelMyGames.setVisibility(View.GONE);
        yellowCardMyGames.setVisibility(View.GONE);
        yellowCardLabelMyGames.setVisibility(View.GONE);

        // The stats icon opens StatsActivity regardless of the login state.
        stats=(ImageView)findViewById(R.id.stats);
        stats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StatsActivity.class);
                startActivity(intent);
            }
        });

        // Without a login the login screen opens on top; this activity stays below it, so
        // returning from there goes through onRestart.
        if (!Common.login){
            Intent intent=new Intent(context, LoginNewNoBackPressActivity.class);
            startActivity(intent);
        } else {
            //fetch open quizzes
            getOpenQuizzes();
            // Check device for Play Services APK. If check succeeds, proceed with
            //  GCM registration.
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(this);
                // regid stays empty until a registration in this instance succeeds, so
                // registration is only started while none is held.
                if (regid.isEmpty()) {
                    registerInBackground();
                }
            } else {
                Log.i(TAG, "No valid Google Play Services APK found.");
            }
        }
    }

    /**
     * Refreshes the token with the password grant: the worker clears Common.accessToken, posts
     * grant_type, username and password to Common.url_get_token, and copies access_token and
     * .expires from the reply. onPostExecute then branches only on whether a token was set. The
     * task result is always null; every outcome travels through the Common fields.
     */
    public void getNewAccessToken(){
        new AsyncTask<Void, Void, String>(){
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                // A non-empty token keeps the user logged in and saves the new token and expiry.
                if (!Common.accessToken.equals("")){
                    Common.login = true;
                    Helper.setLoginDetails(context);

                } else {
                    // No token: the same reset as the logout button, ending on the login screen.
                    redCardMyGames.setVisibility(View.GONE);
                    redCardLabelMyGames.setVisibility(View.GONE);
                    yellowCardMyGames.setVisibility(View.GONE);
                    yellowCardLabelMyGames.setVisibility(View.GONE);
                    Common.login = false;
                    Common.userName = "";
                    Common.userEmail = "";
                    Common.accessToken = "";
                    Common.login_expire_date = "";
                    Helper.setLoginDetails(context);
                    Intent intent = new Intent(context, LoginNewNoBackPressActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                Common.accessToken = "";
                List<NameValuePair> searchParams = new ArrayList<>();
                searchParams.add(new BasicNameValuePair("grant_type", "password"));
                searchParams.add(new BasicNameValuePair("username", Common.userName));
                searchParams.add(new BasicNameValuePair("password", Common.userPassword));
                // getting JSON Object
                JSONParser jsonParser = new JSONParser();

                JSONObject jsonToken = jsonParser.makeHttpRequest(Common.url_get_token, "POST", searchParams);
                // The old token was cleared above, so after a failed or rejected request
                // onPostExecute sees an empty token and leads to the login.
                if (jsonToken!=null && jsonToken.has("access_token")){
                    try {
                        Common.accessToken=jsonToken.getString("access_token");
                        // If access_token is present but .expires is missing, getString throws
                        // after the token was assigned, so the new token is kept while
                        // login_expire_date keeps its old value.
                        Common.login_expire_date = jsonToken.getString(".expires");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * Runs when the activity comes back from being stopped, such as after the login screen or
     * another menu screen closes; onResume follows right after and repeats the open-quiz fetch and
     * GCM check.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!Common.login){
            Intent intent=new Intent(context, LoginNewNoBackPressActivity.class);
            startActivity(intent);
        } else {
            getOpenQuizzes();
            // Check device for Play Services APK. If check succeeds, proceed with
            //  GCM registration.
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(this);
                if (regid.isEmpty()) {
                    registerInBackground();
                }
            } else {
                Log.i(TAG, "No valid Google Play Services APK found.");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a login, onCreate or onRestart has opened the login screen.
        if (!Common.login) return;
        //fetch open quizzes
        getOpenQuizzes();
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    //check whether GCM is available or not
    private boolean checkPlayServices() {
        // Returns true only for ConnectionResult.SUCCESS. A recoverable error shows the Play
        // Services dialog with request code PLAY_SERVICES_RESOLUTION_REQUEST; any other error logs
        // and finishes this activity. Both failure paths return false, so callers skip
        // registration.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("gcm", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        // Reads the same private preferences file that storeRegistrationId writes; an absent key
        // yields the empty default and is logged.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        return registrationId;
    }

    /**
     * @return Application's virtual/private SharedPreferences.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after MainActivity's simple class name and opened in
        // private mode, so reads and writes here share that one file.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private void registerInBackground() {
        // Runs on a worker thread, creating the gcm instance if the UI-thread setup did not; on
        // success regid is set before the upload starts. An IOException leaves regid unchanged, so
        // the next lifecycle pass that reaches the GCM step tries again.
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    // msg is only returned as the task result; onPostExecute does nothing with it.
                    msg = "Device registered, registration ID=" + regid;

                    // Send the registration ID to the server. It is persisted once the server
                    // has taken it.
                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }

                return msg;
            }
            @Override
            protected void onPostExecute(Object result) {
            }
        }.execute(null, null, null);
    }

    /**
     * Posts regid as RegistrationID to the notification endpoint with the current bearer token, as
     * its own task started from the registration worker.
     */
    private void sendRegistrationIdToBackend() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String sResponse) {

            }

            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> searchParams = new ArrayList<>();
                searchParams.add(new BasicNameValuePair("RegistrationID", regid));
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonReply = jsonParser.makeHttpRequestWithBearer(Common.url_set_notification_id_google, "POST", searchParams, Common.accessToken);
                // Stored only when a reply arrived and its IsError flag is false or absent, since
                // optBoolean returns false for a missing key; a failed upload leaves the
                // preferences untouched.
                if (jsonReply != null && !jsonReply.optBoolean("IsError"))
                    storeRegistrationId(context, regid);
                return null;
            }


        }.execute();
    }

    /**
     * Stores the registration ID in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // commit writes synchronously. It is called from the worker thread of
        // sendRegistrationIdToBackend, not the UI thread.
        editor.commit();
    }

    //get all open runnning quizzes of logged in user
    public void getOpenQuizzes(){
        // Fetches the count with a bearer GET to Common.url_count_open_quizzes. The worker writes
        // openQuizzes and onPostExecute updates the yellow my-games badge: a count of 3 shows it
        // labelled "3", while 0 hides it.
        new AsyncTask<Void, Void, String>(){
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                if (openQuizzes>0){
                    yellowCardMyGames.setVisibility(View.VISIBLE);
                    yellowCardLabelMyGames.setVisibility(View.VISIBLE);
                    yellowCardLabelMyGames.setText(String.valueOf(openQuizzes));
                } else {
                    yellowCardMyGames.setVisibility(View.GONE);
                    yellowCardLabelMyGames.setVisibility(View.GONE);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonOpenQuizzes = jsonParser.makeHttpRequestWithBearer(Common.url_count_open_quizzes, "GET", null, Common.accessToken);
                if (jsonOpenQuizzes!=null){
                    try {
                        // A null reply or one without OpenQuizzesCount leaves openQuizzes at its
                        // previous value, so the badge keeps showing the last known count.
                        openQuizzes=jsonOpenQuizzes.getInt("OpenQuizzesCount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

}
