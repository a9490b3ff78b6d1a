// Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): Graph API requests answered from
// the signed-in account of the Session, "/me" with the account, "/me/picture" with its "picture".
// Callbacks run on the main thread, as the SDK runs them.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a request on the main looper from the session's account JSON. The constructor ignores
 * parameters and httpMethod, unlike the SDK, which sends them with the request over the network.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response) throws JSONException;
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response) throws JSONException;
    }

    private final Session session;
    private final String graphPath;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) throws JSONException {
                JSONObject me = response.getGraphObject().getInnerJSONObject();
                callback.onCompleted(new GraphUser(me), response);
            }
        });
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onCompleted(new Response(new GraphObject(answer())));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private JSONObject answer() throws JSONException {
        JSONObject account = session.account == null ? new JSONObject() : session.account;
        if (graphPath.equals("/me/picture")) {
            return new JSONObject().put("data", new JSONObject().put("url", account.opt("picture")));
        }
        return new JSONObject(account.toString());
    }
}
