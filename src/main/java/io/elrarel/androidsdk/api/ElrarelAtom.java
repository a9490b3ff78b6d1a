/*
 * Holds one tracking event; ElrarelAPI.track fills it, and Gson turns its fields into the JSON
 * body that is hashed with the api key and posted.
 */
package io.elrarel.androidsdk.api;

import io.elrarel.androidsdk.BuildConfig;

public class ElrarelAtom {
    String app_key;
    String user_id;
    int ts;
    String event;
    int counter;
    int dev_version;
    String app_version;
    int timezone;
    String locale;
    int build_nr;

    public ElrarelAtom(){
    }

    public ElrarelAtom(String app_key, String user_id, int ts, String event, int dev_version, String app_version, int timezone, String lc){
        this.app_key=app_key;
        this.user_id = user_id;
        this.ts = ts;
        this.event = event;
        // Counts posts already started, so the first event after launch carries 0.
        this.counter = ElrarelAPI.getCounter();
        this.dev_version = dev_version;
        this.app_version = app_version;
        this.timezone = timezone;
        this.locale = lc;
        this.build_nr = BuildConfig.BUILD_NR;
    }
}
