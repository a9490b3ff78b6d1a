// Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): ties the active Session and a
// status callback to an activity's life: the callback hears the session only while its activity is
// resumed, so only the screen in front acts on a login.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.activeSession(activity);
    }

    public void onResume() {
        Session.activeSession(activity).addCallback(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        stopListening();
    }

    public void onDestroy() {
        stopListening();
    }

    private void stopListening() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(callback);
        }
    }
}
