package io.elrarel.androidsdk.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;

import io.elrarel.androidsdk.BuildConfig;
import io.elrarel.androidsdk.ElrarelStatics;
import io.elrarel.androidsdk.messaging.ElrarelRegistrationIntentService;
import io.elrarel.androidsdk.messaging.TargetHandler;

import org.xmlpull.v1.XmlPullParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

// We cant do a full static class, because
// we need to get access to the Context (Application) from Outside
// so the static state is set up through the Init function
public class ElrarelAPI {
    private static int counter = 0;
    private static final String SERVER_URL = System.getProperty("elrarel.server_url", BuildConfig.SERVER_URL);



    /////////////////////////////////////////////////////////////
    // These are the things that CAN NOT be accessed through   //
    // BroadcastReceivers or Services, so we need them to      //
    // init them, after being unlocked through Init            //
    /////////////////////////////////////////////////////////////
    private static String app_key = null;
    private static String api_key = null;
    private static String gcm_sender = null;
    private static TargetHandler th = null;

    /////////////////////////////////////////////////////////////
    //      These are the things that we can just unlock       //
    /////////////////////////////////////////////////////////////
    public static Application host_app;
    private static String app_version = null;
    private static String user_id = null;
    private static Intent jumpActivity = null;


    // Just to SAVE the Old App Version
    private static String app_version_old = null;



    /**
     * This is the Init Method, that unlocks all Static Classes
     * Always put it into your Application.onCreate()
     * @param app host application
     * @param res_id XML resource holding the elrarel keys and the GCM sender id
     */
    public static void init(Application app, int res_id) {
        // Packt unser Host App aus
        host_app = app;

        Context host_app_context = app.getApplicationContext();

        /////////////////////////////////////////////////////////////
        //START  Wir ziehen und die Internen XMLs raus (App Props) //
        /////////////////////////////////////////////////////////////
        try {
            XmlResourceParser xrp = host_app_context.getResources().getXml(res_id);
            try {
                xrp.next();
                int eventType = xrp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && xrp.getName().equalsIgnoreCase("string")) {
                        String attrName = xrp.getAttributeValue(0);

                        if (attrName.equalsIgnoreCase(ElrarelStatics.ELRAREL_API_KEY)) {
                            xrp.next();
                            api_key = xrp.getText();
                        }

                        if (attrName.equalsIgnoreCase(ElrarelStatics.ELRAREL_APP_KEY)) {
                            xrp.next();
                            app_key = xrp.getText();
                        }

                        if (attrName.equalsIgnoreCase(ElrarelStatics.GCM_SENDER_ID)) {
                            xrp.next();
                            gcm_sender = xrp.getText();
                        }

                    }
                    eventType = xrp.next();
                }
            } catch (Exception e) {
            }

        } catch (Resources.NotFoundException ex) {
        }

        /////////////////////////////////////////////////////////////
        // ENDE Wir ziehen und die Internen XMLs raus (App Props)  //
        /////////////////////////////////////////////////////////////


        SharedPreferences settings = host_app.getSharedPreferences(ElrarelStatics.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Let us get our old AppVersion
        app_version_old = settings.getString(ElrarelStatics.APP_VERSION, "");

        // Versuche den AppVersion zu bekommen (X.Y)
        try {
            PackageInfo pinfo = host_app.getPackageManager().getPackageInfo(host_app.getPackageName(), 0);
            String versionName = pinfo.versionName;
            editor.putString(ElrarelStatics.APP_VERSION, versionName);
            editor.commit();

        } catch (PackageManager.NameNotFoundException ex) {
        }
        // Aktuelle AppVersion aus den Preferences lesen
        app_version = settings.getString(ElrarelStatics.APP_VERSION, "");


        if (api_key != null && app_key != null) {
            // Initialisiere UserVaribale
            user_id = settings.getString(ElrarelStatics.USER_ID, null);
            // Falls noch keine existiert, eine neue bauen
            if (user_id == null) {
                buildUserId();
            }


            ////////////////////////////////////////////
            // GOOGLE PUSH MESSAGE STUFF (ANFANG)     //
            ////////////////////////////////////////////
            // Google Play Services are needed to get a RegistrationID
            if(checkPlayServices(host_app)) {
                // Versuche eine bereits existierende RegID aus den Shared
                // Preferences zu ziehn.
                String regid = settings.getString(ElrarelStatics.REG_ID, null);

                // Neu registrieren, wenn keine RegID existiert oder
                // sich die AppVersion geaendert hat
                if (regid == null || !getAppVersionOld().equals(settings.getString(ElrarelStatics.APP_VERSION, null))) {

                    Intent intent = new Intent(host_app, ElrarelRegistrationIntentService.class);
                    host_app.startService(intent);
                }
            }
            ////////////////////////////////////////////
            // GOOGLE PUSH MESSAGE STUFF (ENDE)      //
            ////////////////////////////////////////////
        }
    }

    public static String getGCMsender(){
        return gcm_sender;
    }

    public static String getAppKey(){
        return app_key;
    }

    public static String getApiKey(){
        return api_key;
    }

    protected static int getCounter() {
        return counter;
    }

    private static void buildUserId() {
        SharedPreferences settings = host_app.getSharedPreferences(ElrarelStatics.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Hole eine Zeit
        Date d = new Date();
        long ts = d.getTime() / 1000;

        // Benutze eine zufaellige UUID, allerlei Geraete-Informationen und die Zeit,
        // um eine ID zu berechnen
        String tmp_id = UUID.randomUUID() + String.valueOf(
                Build.BOARD.length() % 10 +
                        Build.BRAND.length() % 10 +
                        Build.DEVICE.length() % 10 +
                        Build.FINGERPRINT.length() % 10 +
                        Build.DISPLAY.length() % 10 +
                        Build.HOST.length() % 10 +
                        Build.ID.length() % 10 +
                        Build.MANUFACTURER.length() % 10 +
                        Build.MODEL.length() % 10 +
                        Build.PRODUCT.length() % 10 +
                        Build.TAGS.length() % 10 +
                        Build.TYPE.length() % 10 +
                        Build.USER.length() % 10 +
                        ts);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(tmp_id.getBytes());
            byte[] output = md.digest();
            user_id = bytesToHex(output);
        } catch (NoSuchAlgorithmException ex) {
        }
        editor.putString(ElrarelStatics.USER_ID, user_id).commit();
    }

    public static void track(String event) {
        String hashedAuthData = null;

        // Ohne UserId soll das SDK nicht zerbrechen
        if(user_id==null) buildUserId();

        // Zeitstempel in Sekunden
        int ts = (int) (System.currentTimeMillis() / 1000);

        Gson gson = new Gson();

        ElrarelAtom atom = new ElrarelAtom(app_key, user_id, ts, event, android.os.Build.VERSION.SDK_INT, app_version, TimeZone.getDefault().getRawOffset(), Locale.getDefault().toString());

        String content = gson.toJson(atom);
        byte[] authData = (content + api_key).getBytes();


        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(authData);
            byte[] output = md.digest();
            hashedAuthData = bytesToHex(output);
        } catch (NoSuchAlgorithmException ex) {
        }

        // Netzwerkzugriff im Hintergrund ausfuehren
        new SendMessageTask().execute(content, hashedAuthData);
    }


    private static boolean checkPlayServices(Application app) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);
        return resultCode == ConnectionResult.SUCCESS;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    private static class SendMessageTask extends AsyncTask<String, Integer, Double> {

        protected Double doInBackground(String... liste) {
            postData(liste[0], liste[1]);
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Double result) {
        }

        public void postData(String content, String hashed) {
            // Post tracking event
            ElrarelAPI.counter++;

            try {
                URL url = new URL(SERVER_URL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", hashed);
                connection.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(content);
                wr.flush();
                wr.close();

                int respCode = connection.getResponseCode();
                Log.v("DEBUG_OUT", "Response code = " + respCode);
                if (respCode != 200) {
                    Log.v("DEBUG_OUT", "unexpected response code = " + respCode);
                }
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Holt die alte AppVersion zurück
     */
    public static String getAppVersionOld(){
        return app_version_old;
    }

    /**
     * Gibt aktuelle AppVersion zurück
     */
    public static String getAppVersion(){
        return app_version;
    }

    /**
     * Handler fuer Targets aus Push Messages
     */
    public static void setTargetHandler(TargetHandler th){
        ElrarelAPI.th = th;
    }
    public static TargetHandler getTargetHandler(){
        return th;
    }

    public static void setJumpActivity(Intent intent){
        jumpActivity = intent;
    }
    public static Intent getJumpActivity(){
        return jumpActivity;
    }


}
