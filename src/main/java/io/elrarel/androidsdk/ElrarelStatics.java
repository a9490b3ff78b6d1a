package io.elrarel.androidsdk;

public class ElrarelStatics {

    // Broadcast action used when a displayed push notification is tapped
    public static final String ELRAREL_PUSH_RECEIVER = "io.elrarel.androidsdk.messaging.ACKINENT";


    // Names for resource values and preference keys
    public static final String PREFS_NAME = "io.elrarel.api";
    public static final String ELRAREL_APP_KEY = "elrarel_app_key";
    public static final String ELRAREL_API_KEY = "elrarel_api_key";
    public static final String GCM_SENDER_ID = "gcm_sender_id";
    public static final String REG_ID = "reg_id";
    public static final String APP_VERSION = "app_version";
    public static final String USER_ID ="user_id";



    public static final String MESSAGE = "message";
    public static final String TITLE = "title";

    public static final String MESSAGE_ID = "message_id";
}
