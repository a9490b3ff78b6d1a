// Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): ties the active Session and a
// status callback to an activity's life.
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
        Session.activeSession(activity).addCallback(callback);
    }

    public void onResume() {
        Session.activeSession(activity).addCallback(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(callback);
        }
    }
}
