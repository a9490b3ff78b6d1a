/*
 * Drives the app once from its launcher intent and prints what ends up on screen. An optional
 * password-grant login fills the Common fields and Helper stores them. Each activity is then
 * launched in turn until the last one started no other. Finally the visible text of that last
 * activity, and of a dialog still showing, is printed.
 */
package opg360.de.kickquiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The host's part of the start command (./start): starts the stand-in server, launches the
 * manifest's launcher activity as Android would, follows the activities it starts, lets the
 * background calls finish and prints what the top screen shows. With -Dkickquiz.login=name:password
 * a stored login is there first, as the login screen leaves it. Not one of the tests (run by name).
 */
public class StartApp extends AppTest {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String login = System.getProperty("kickquiz.login", "");
        // Only a value with a colon counts as name:password. It is split at the first colon, so
        // "ann:a:b" gives name "ann" and password "a:b".
        if (login.contains(":")) {
            JSONObject token = new JSONParser().makeHttpRequest(Common.url_get_token, "POST", Arrays.<NameValuePair>asList(
                    new BasicNameValuePair("grant_type", "password"), new BasicNameValuePair("username", login.substring(0, login.indexOf(':'))),
                    new BasicNameValuePair("password", login.substring(login.indexOf(':') + 1))));
            // The name comes from the token reply but the password is the typed one. All four
            // fields are set before setLoginDetails, which stores them for the app to find.
            Common.userName = token.getString("userName");
            Common.userPassword = login.substring(login.indexOf(':') + 1);
            Common.accessToken = token.getString("access_token");
            Common.login_expire_date = token.getString(".expires");
            Helper.setLoginDetails(app);
        }
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each pass launches the queued activity and gives its background calls a fixed three
        // seconds of wall time. It then takes the next activity that one started; the loop stops
        // when a launched activity starts none.
        while (next != null) {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            activity = launch(type, next);
            long end = System.currentTimeMillis() + 3000;
            waitFor(() -> System.currentTimeMillis() > end);
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("== " + activity.getClass().getName() + " (server " + server.baseUrl + ")");
        print(activity.getWindow().getDecorView(), "");
        // Only the most recent dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    /**
     * Walks the tree depth first; an INVISIBLE or GONE view is skipped together with all its
     * children. The indent is passed on unchanged, so every line gets the same one.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // An empty field prints its hint in brackets instead, so blank inputs still show what
            // they are for.
            System.out.println(indent + "[" + (field.getText().length() > 0 ? field.getText() : field.getHint()) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
