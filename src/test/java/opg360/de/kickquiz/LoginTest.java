/*
 * Tests for the login, registration, password-reset and Facebook name-choice screens under
 * Robolectric. Each test types into fields and clicks buttons, then checks the outcome in three
 * places: the alert text or finished screen, the server's store and tokens, and the app's default
 * shared preferences. Robolectric only records started activities and services, so tests take the
 * next started intent from the application shadow and launch it themselves to follow a flow across
 * screens. Static Common URLs and the "facebook.account" system property are changed by some tests
 * and put back in finally blocks, so later tests in the same JVM see the usual values.
 */
package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.elrarel.androidsdk.api.ElrarelAPI;
import io.elrarel.androidsdk.messaging.ElrarelRegistrationIntentService;

import kickquizserver.Player;

import opg360.de.kickquiz.activities.ForgetPasswordActivity;
import opg360.de.kickquiz.activities.LoginNewActivity;
import opg360.de.kickquiz.activities.LoginNewNoBackPressActivity;
import opg360.de.kickquiz.activities.RegisterActivity;
import opg360.de.kickquiz.activities.UserNameActivity;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start and the account jobs of the login screens, against the stand-in server. */
public class LoginTest extends AppTest {

    /**
     * Opens the app's default preferences on each call, where the login screens keep user_name,
     * bearer and login_expire_date.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the no-back-press login screen through create, start, resume and visible, so
     * its views exist and can take input.
     */
    private Activity loginScreen() {
        return Robolectric.buildActivity(LoginNewNoBackPressActivity.class).setup().get();
    }

    /**
     * Posts a password-grant form straight to the token endpoint without any screen, so a test can
     * check whether a name and password are accepted; callers look for access_token in the
     * returned JSON.
     */
    private static JSONObject token(String user, String password) {
        List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("grant_type", "password"),
                new BasicNameValuePair("username", user), new BasicNameValuePair("password", password));
        return new JSONParser().makeHttpRequest(Common.url_get_token, "POST", form);
    }

    @Test
    public void startRunsWholeRegistersForPushAndShowsTheLoginForm() throws Exception {
        // The first checks cover app-wide setup done at start: the push API key, the image loader,
        // and a default sans-serif typeface replaced by the bundled font, whose family name is
        // read through the legacy typeface shadow.
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("kickquiz-api-key", ElrarelAPI.getApiKey());
        assertTrue(ImageLoader.getInstance().isInited());
        String font = ((ShadowLegacyTypeface) Shadow.extract(Typeface.SANS_SERIF)).getFontDescription().getFamilyName();
        assertTrue(font, font.endsWith("pt_sans_regular.ttf"));

        // the registration service, run as Android runs a started IntentService
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ElrarelRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(ElrarelRegistrationIntentService.class, started).create().handleIntent();
        String regId = app.getSharedPreferences("io.elrarel.api", 0).getString("reg_id", null);
        assertNotNull(regId);
        waitFor(() -> server.track.eventNames().contains("reg_id." + regId));

        // the launcher's start screen opens the login screen when nobody is logged in
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        launch(MainActivity.class, launch);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginNewNoBackPressActivity.class.getName(), next.getComponent().getClassName());
        Activity login = launch(LoginNewNoBackPressActivity.class, next);
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.signIn));
    }

    @Test
    public void registerWithEmailThenLogInWithThatAccount() {
        // A unique name avoids a clash with accounts from other tests. The email is built from it
        // with spaces turned into dots and ends in two blanks, so registration is expected to
        // succeed even with trailing whitespace.
        String name = unique("Neu");
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.username, name);
        type(register, R.id.email, name.replace(" ", ".") + "@kickquiz.example  ");
        type(register, R.id.password, "geheim123");
        click(register.getWindow().getDecorView(), R.id.buttonRegister);
        // Success is checked three ways: the alert text, an account in the store under the name,
        // and a token issued for that name and password.
        assertEquals("Deine Registrierung war erfolgreich.", waitForAlert());
        assertNotNull(server.store.player(name));
        assertTrue(token(name, "geheim123").has("access_token"));
    }

    @Test
    public void registerRefusesMalformedEmailOnScreenAndTakenNameWithTheServersMessage() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.username, "Kaiser Franz");
        type(register, R.id.email, "kein-at-zeichen");
        type(register, R.id.password, "geheim123");
        click(register.getWindow().getDecorView(), R.id.buttonRegister);
        // The malformed email is refused on the screen itself, and Common.adminAccessToken is
        // still empty afterwards.
        assertEquals("Bitte gib eine valide E-Mail-Adresse an.", waitForAlert());
        assertTrue(Common.adminAccessToken.isEmpty());

        // With a valid email but a name the store already holds, the screen shows the server's own
        // message, and nothing is saved under the new email.
        type(register, R.id.email, "franz2@kickquiz.example");
        click(register.getWindow().getDecorView(), R.id.buttonRegister);
        assertEquals("Der Benutzername Kaiser Franz ist bereits vergeben.", waitForAlert());
        assertNull(server.store.playerByEmail("franz2@kickquiz.example"));
    }

    @Test
    public void accountRequestsShowTheErrorWhenTheRequestFailsOrTheReplyLacksIsError() {
        // The test overwrites these three static URLs, so it saves them first and restores them in
        // finally.
        String registerUrl = Common.url_register, facebookUrl = Common.url_register_facebook, resetUrl = Common.url_reset_password;
        String name = unique("Offline");
        try {
            // nobody answers at port 1 (a network error); the other call answers {} without IsError
            for (String url : new String[]{"http://127.0.0.1:1/", Common.url_quiz_reset_unread_finished_quizzes}) {
                // In each pass all three account endpoints point at the same failing URL. The
                // email registration, the Facebook name-choice and the reset screens must then
                // each show the same generic error.
                Common.url_register = Common.url_register_facebook = Common.url_reset_password = url;
                Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
                type(register, R.id.username, name);
                type(register, R.id.email, "offline@kickquiz.example");
                type(register, R.id.password, "geheim123");
                click(register.getWindow().getDecorView(), R.id.buttonRegister);
                assertEquals("Ein Fehler ist aufgetreten. Versuche es erneut.", waitForAlert());
                // The name-choice screen is given the Facebook access token and user id as extras,
                // as it would get them from the login screen.
                Activity userName = Robolectric.buildActivity(UserNameActivity.class, new Intent()
                        .putExtra("facebookAccessToken", "fb.offline").putExtra("facebookUserID", "offline")).setup().get();
                type(userName, R.id.userName, name);
                click(userName.getWindow().getDecorView(), R.id.button);
                assertEquals("Ein Fehler ist aufgetreten. Versuche es erneut.", waitForAlert());
                Activity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
                // The reset field is filled with a user name rather than an email, which the reset
                // screen accepts as well.
                type(forgot, R.id.email, "Kaiser Franz");
                click(forgot.getWindow().getDecorView(), R.id.buttonReset);
                assertEquals("Ein Fehler ist aufgetreten. Versuche es erneut.", waitForAlert());
            }
        } finally {
            Common.url_register = registerUrl;
            Common.url_register_facebook = facebookUrl;
            Common.url_reset_password = resetUrl;
        }
    }

    @Test
    public void logInStoresTokenAndNameAndClosesTheScreen() {
        Activity login = loginScreen();
        type(login, R.id.username, "Bomber Gerd");
        type(login, R.id.password, "torjaeger");
        click(login.getWindow().getDecorView(), R.id.signIn);
        // Success means the screen finishes on its own. The stored bearer must resolve to the same
        // player in the store, and an expiry date must be stored.
        waitFor(login::isFinishing);
        assertEquals("Bomber Gerd", prefs().getString("user_name", ""));
        assertEquals("Bomber Gerd", server.store.playerByToken(prefs().getString("bearer", "")).name);
        assertFalse(prefs().getString("login_expire_date", "").isEmpty());
    }

    @Test
    public void logInWithWrongPasswordShowsTheErrorAndAnEmptyFieldDoesNothing() {
        Activity login = loginScreen();
        // Only the name is typed, so the password is empty. That click must neither close the
        // screen nor open any dialog.
        type(login, R.id.username, "Bomber Gerd");
        click(login.getWindow().getDecorView(), R.id.signIn);
        waitFor(() -> true);
        assertFalse(login.isFinishing());
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());

        // A wrong password gives the generic error, keeps the screen open and stores no bearer.
        type(login, R.id.password, "falsch");
        click(login.getWindow().getDecorView(), R.id.signIn);
        assertEquals("Ein Fehler ist aufgetreten. Versuche es erneut.", waitForAlert());
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getString("bearer", ""));
    }

    @Test
    public void turningEitherLoginScreenWhileTheLoginRunsKeepsTheTurnedScreen() {
        // The same check is repeated for both login screen classes.
        for (Class<? extends FragmentActivity> screen : Arrays.asList(LoginNewActivity.class, LoginNewNoBackPressActivity.class)) {
            ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(screen).setup();
            type(controller.get(), R.id.username, "Bomber Gerd");
            type(controller.get(), R.id.password, "torjaeger");
            // the login's request goes out only after the screen has turned
            List<Runnable> held = new ArrayList<>();
            // The AsyncTask executor only collects tasks into the list while the click happens and
            // the activity is recreated. It is reset in finally, so a failure cannot leave later
            // tests with a collecting executor.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            try {
                click(controller.get().getWindow().getDecorView(), R.id.signIn);
                controller.recreate();
            } finally {
                ShadowPausedAsyncTask.overrideExecutor(null);
            }
            // The held tasks then run on the normal thread pool, and settle() lets their results
            // reach the recreated screen, which must not finish.
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
            settle();
            assertFalse(controller.get().isFinishing());
        }
    }

    @Test
    public void forgotPasswordByEmailOrNameAndUnknownShowsTheServersMessage() {
        // Resetting by email and then by name must both succeed and leave the player with a
        // password other than the original. An unknown address gets the server's message naming
        // that address.
        Player player = loggedIn("Vergesslich");
        String oldPassword = player.password;
        for (String who : new String[]{player.email, player.name}) {
            Activity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
            type(forgot, R.id.email, who);
            click(forgot.getWindow().getDecorView(), R.id.buttonReset);
            assertEquals("Das Passwort wurde erfolgreich zurückgesetzt.", waitForAlert());
        }
        assertFalse(oldPassword.equals(player.password));

        Activity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forgot, R.id.email, "niemand@kickquiz.example");
        click(forgot.getWindow().getDecorView(), R.id.buttonReset);
        assertEquals("Zu niemand@kickquiz.example gibt es kein Konto mit E-Mail-Adresse.", waitForAlert());
    }

    @Test
    public void facebookNewAccountChoosesANameThenLogsStraightInNextTime() {
        // nanoTime gives a Facebook id no earlier test used. The profile JSON goes into the
        // "facebook.account" system property, which the finally block clears.
        String facebookId = String.valueOf(System.nanoTime());
        System.setProperty("facebook.account", "{\"id\":\"" + facebookId + "\",\"first_name\":\"Uwe\",\"last_name\":\"Seeler\",\"gender\":\"male\"}");
        String name = unique("Uwe");
        try {
            // from the launcher, logged out: the main screen opens the login screen and goes to the background
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // MainActivity is driven through its lifecycle as far as stopped, as when it opens the
            // login screen and goes to the background. The login screen is then launched from the
            // intent MainActivity started.
            Robolectric.buildActivity(MainActivity.class, launcher).create().start().postCreate(null).visible().resume().pause().stop();
            Activity login = launch(LoginNewNoBackPressActivity.class, shadowOf(app).getNextStartedActivity());
            click(login.getWindow().getDecorView(), R.id.facebook);
            // After the Facebook click the test waits for a started activity and lets queued work
            // settle. Exactly one name-choice screen must have been started; a second queued start
            // fails the null check.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            settle();
            Intent chooseName = shadowOf(app).getNextStartedActivity();
            assertEquals(UserNameActivity.class.getName(), chooseName.getComponent().getClassName());
            assertNull("only one user-name screen", shadowOf(app).getNextStartedActivity());

            Activity userName = Robolectric.buildActivity(UserNameActivity.class, chooseName).setup().get();
            type(userName, R.id.userName, name);
            click(userName.getWindow().getDecorView(), R.id.button);
            waitFor(userName::isFinishing);
            // Once the name is chosen, the new account must carry the Facebook id. The name
            // screen's result code and intent are handed back to the login screen, which must then
            // finish and store that name and a bearer for it.
            assertEquals(facebookId, server.store.player(name).facebookId);
            shadowOf(login).receiveResult(chooseName, shadowOf(userName).getResultCode(), shadowOf(userName).getResultIntent());
            waitFor(login::isFinishing);
            assertEquals(name, prefs().getString("user_name", ""));
            assertEquals(name, server.store.playerByToken(prefs().getString("bearer", "")).name);

            // next time: the same Facebook account logs straight in
            Session.getActiveSession().closeAndClearTokenInformation();
            prefs().edit().clear().commit();
            Activity again = loginScreen();
            while (shadowOf(again).getNextStartedActivity() != null) ;
            click(again.getWindow().getDecorView(), R.id.facebook);
            waitFor(again::isFinishing);
            // This time no name screen is started; the login screen finishes with the stored name.
            assertNull(shadowOf(again).getNextStartedActivity());
            assertEquals(name, prefs().getString("user_name", ""));
        } finally {
            System.clearProperty("facebook.account");
        }
    }

    @Test
    public void facebookAccountWithoutGenderIsAskedForAName() {
        // This profile JSON has no gender field, and the Facebook click must still lead to the
        // name-choice screen.
        System.setProperty("facebook.account", "{\"id\":\"" + System.nanoTime() + "\",\"first_name\":\"Uwe\",\"last_name\":\"Seeler\"}");
        try {
            Activity login = loginScreen();
            while (shadowOf(login).getNextStartedActivity() != null) ;
            click(login.getWindow().getDecorView(), R.id.facebook);
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(UserNameActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.clearProperty("facebook.account");
        }
    }

    @Test
    public void userNameScreenAsksAgainWhenTheLoginStillFindsNoAccount() {
        String facebookId = String.valueOf(System.nanoTime());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserNameActivity.class)
                .putExtra("facebookAccessToken", "fb." + facebookId).putExtra("facebookUserID", facebookId);
        UserNameActivity first = Robolectric.buildActivity(UserNameActivity.class, intent).setup().get();
        // loginWithFacebook is called directly on a name screen whose Facebook user has no account
        // yet. It must start another name screen, which is built from that intent; a name chosen
        // there creates the account linked to the id.
        first.loginWithFacebook();
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Activity again = Robolectric.buildActivity(UserNameActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        String name = unique("Uwe");
        type(again, R.id.userName, name);
        click(again.getWindow().getDecorView(), R.id.button);
        waitFor(again::isFinishing);
        assertEquals(facebookId, server.store.player(name).facebookId);
    }
}
