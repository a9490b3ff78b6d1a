// Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt). Opening a session signs in the one
// account that the system property "facebook.account" names, as the JSON that /me answers
// ({"id":…, "first_name":…, "last_name":…, "email":…, "gender":…, "location":{"name":…}}); without it
// the login fails. The open session's token is kept in the app's preferences, so a later start finds
// it as CREATED_TOKEN_LOADED.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String PREFS = "com.facebook.session";
    private static Session activeSession;

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    JSONObject account;

    Session(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences prefs = prefs();
        if (prefs.contains("token")) {
            state = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    static Session activeSession(Context context) {
        if (activeSession == null || activeSession.state.isClosed() || activeSession.context != context.getApplicationContext()) {
            activeSession = new Session(context);
        }
        return activeSession;
    }

    public static Session openActiveSessionFromCache(Context context) {
        Session session = activeSession(context);
        if (session.state == SessionState.CREATED_TOKEN_LOADED) {
            session.open(session.prefs().getString("token", null));
            return session;
        }
        return null;
    }

    void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    // What the login button does: signs in the configured account.
    public void openForRead() {
        open(null);
    }

    // Signs in the configured account, keeping a cached token if there is one.
    void open(String cachedToken) {
        String configured = System.getProperty("facebook.account");
        try {
            account = configured == null ? null : new JSONObject(configured);
        } catch (JSONException e) {
            account = null;
        }
        if (account == null || !account.has("id")) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("no Facebook account configured"));
            return;
        }
        accessToken = cachedToken != null ? cachedToken : "fb." + account.optString("id") + "." + UUID.randomUUID();
        prefs().edit().putString("token", accessToken).commit();
        setState(SessionState.OPENED, null);
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        prefs().edit().clear().commit();
        accessToken = null;
        account = null;
        setState(SessionState.CLOSED, null);
    }
}
