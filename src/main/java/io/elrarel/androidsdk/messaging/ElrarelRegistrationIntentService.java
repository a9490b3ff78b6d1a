package io.elrarel.androidsdk.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import io.elrarel.androidsdk.ElrarelStatics;
import io.elrarel.androidsdk.api.ElrarelAPI;

import java.io.IOException;

public class ElrarelRegistrationIntentService extends IntentService {

    // THIS CLASS IS IN RELATION TO RECEIVING PUSH MESSAGES
    // THE ONLY FUNCTION OF THIS SERVICE IS TO REQUEST A NEW
    // UNIQUE RegistrationID from Google Play Services
    //
    // IT SENDS THE TOKEN TO THE ELRAREL-SERVERS

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public ElrarelRegistrationIntentService() {
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            synchronized (TAG) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(this);
                    String token = instanceID.getToken(ElrarelAPI.getGCMsender(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    // Sende den Token zu den Elrarel Servers
                    sendRegistrationToServer(token);

                    // Speichere Local
                    SharedPreferences settings = getSharedPreferences(ElrarelStatics.PREFS_NAME, MODE_PRIVATE);
                    settings.edit().putString(ElrarelStatics.REG_ID, token).commit();
                } catch (Exception ex) {
                    // If an exception happens while fetching the new token, no reg_id is stored,
                    // so the registration is attempted again on the next init.
                }
            }
        }
        catch(Exception ex){

            // In some cases, the Initialisation will be earlier than the
            // GooglePlayServices available, so we depend on a retry
            // via the SharedPreferences...
        }
    }

    private void sendRegistrationToServer(String token) {
        ElrarelAPI.track("reg_id." + token);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
