/*
 * Checks push messages and tracking through the elrarel SDK, and runs the older generation of
 * activities by launching each one from an intent. Push tests hand an intent to the listener
 * service, then read the NotificationManager shadow and the events recorded in server.track. Login
 * state for the old menus is set through Common fields and Helper.setLoginDetails before launch. A
 * refused login is caused by changing the Player's password on the server after the details are
 * stored. Quizzes are seeded with helpers from MainScreenTest, which also holds the server back
 * while a block runs.
 */
package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import io.elrarel.androidsdk.ElrarelStatics;
import io.elrarel.androidsdk.api.ElrarelAPI;
import io.elrarel.androidsdk.messaging.ElrarelGcmListenerService;

import kickquizserver.Player;
import kickquizserver.QuizApi;

import opg360.de.kickquiz.activities.*;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.activities.fragments.OwnAdActivity;
import opg360.de.kickquiz.adapter.SkewedListView;
import opg360.de.kickquiz.adapter.SkewedTextView;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Push messages and tracking; the older generation of screens around MenuMainActivity. */
public class PushAndOldScreensTest extends AppTest {

    @Test
    public void pushShowsNotificationAndItsTapIsTrackedAndOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extras mimic a push payload: sender, title, message, a message id and a target
        // screen.
        Intent push = new Intent(app, ElrarelGcmListenerService.class).putExtra("from", "100000000001")
                .putExtra("title", "Neues Duell").putExtra("message", "Franz fordert dich heraus")
                .putExtra("message_id", "4711").putExtra("target", "main");
        // create then startCommand delivers the push intent to the service as a running service
        // would receive it.
        Robolectric.buildService(ElrarelGcmListenerService.class, push).create().startCommand(0, 1);

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification, whose title and text come from the push extras.
        assertEquals(1, shown.size());
        assertEquals("Neues Duell", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Franz fordert dich heraus", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Sending the content intent acts as the user's tap; the tracked event name is "ack."
        // followed by the message id, and the application must then start MainActivity.
        shown.get(0).contentIntent.send();
        waitFor(() -> server.track.eventNames().contains("ack.4711"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void screenEventsReachTrackingSignedAndAWrongSignatureIsRefused() throws Exception {
        loggedIn("Tracker");
        launchMain();
        // Opening the main screen must record a "view.main" event at the tracking server.
        waitFor(() -> server.track.eventNames().contains("view.main"));

        // A raw POST to the tracking URL with an Authorization value the server does not accept
        // must get 401 and record nothing.
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("elrarel.server_url")).openConnection();
        post.setDoOutput(true);
        post.setRequestMethod("POST");
        post.setRequestProperty("Authorization", "0000000000000000000000000000000000000000");
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"event\":\"view.forged\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(401, post.getResponseCode());
        assertFalse(server.track.eventNames().contains("view.forged"));
    }

    @Test
    public void eachButtonOfTheOldMenuOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        loggedIn("Altmenue");
        // A far-future expiry is stored with the login details, so the old menu starts from a
        // stored login.
        Common.login_expire_date = "Thu, 31 Dec 2099 00:00:00 GMT";
        Helper.setLoginDetails(app);
        Activity menu = launch(MenuMainActivity.class, new Intent(app, MenuMainActivity.class));
        waitFor(() -> menu.findViewById(R.id.newKickQuiz) != null);
        // Each pair is a button id and the activity class its click must start; the started intent
        // is then launched so the target screen also comes up.
        Object[][] buttons = {{R.id.newKickQuiz, EnemyActivity.class}, {R.id.myGames, MyGamesActivity.class},
                {R.id.statsButton, GetPremiumActivity.class}, {R.id.quizLiga, QuizligaActivity.class},
                {R.id.myAccount, MyAccountActivity.class}, {R.id.copyright, RightsActivity.class},
                {R.id.loginButton, LoginNewNoBackPressActivity.class}};
        for (Object[] button : buttons) {
            click(menu.getWindow().getDecorView(), (Integer) button[0]);
            waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
            launch(((Class<?>) button[1]).asSubclass(Activity.class), started);
            settle();
        }
        // The loop ends on loginButton, after which Common.login must be false.
        assertFalse(Common.login);
    }

    @Test
    public void theOldMenuLeadsARefusedStoredLoginToTheLoginAndKeepsOnlyATakenPushRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences gcm = app.getSharedPreferences("MainActivity", 0);
        // The password is changed on the server after login, so refreshing the stored login is
        // refused and the menu must go to the login screen and store no registration id.
        loggedIn("Altpush").password = "anderswo-geaendert"; // the refresh is refused
        Common.login_expire_date = "Thu, 31 Dec 2099 00:00:00 GMT";
        Helper.setLoginDetails(app);
        Activity refused = launch(MenuMainActivity.class, new Intent(app, MenuMainActivity.class));
        waitFor(() -> shadowOf(refused).peekNextStartedActivity() != null);
        settle();
        assertEquals(LoginNewNoBackPressActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", gcm.getString(MenuMainFragment.PROPERTY_REG_ID, ""));

        // A second login under the same name followed by a launch must store a non-empty push
        // registration id.
        loggedIn("Altpush");
        Common.login_expire_date = "Thu, 31 Dec 2099 00:00:00 GMT";
        Helper.setLoginDetails(app);
        launch(MenuMainActivity.class, new Intent(app, MenuMainActivity.class));
        waitFor(() -> !gcm.getString(MenuMainFragment.PROPERTY_REG_ID, "").isEmpty());
    }

    @Test
    public void theOlderScreensOpenFromAnIntentAndTheirGameListsShowTheQuizzes() {
        Application app = RuntimeEnvironment.getApplication();
        Player me = loggedIn("Altbildschirm");
        Player other = MainScreenTest.other("Gegner");
        server.quiz.newQuiz(QuizApi.TYPE_NAMED, other, me);
        MainScreenTest.played(server.quiz.newQuiz(QuizApi.TYPE_NAMED, me, other), me, 3);
        MainScreenTest.finished(me, other, 5, 2);
        Object[][] lists = {{OpenQuizzesActivity.class, R.id.listOpenGames}, {WaitingQuizzesActivity.class, R.id.listWaitingGames},
                {FinishedQuizzesActivity.class, R.id.listFinishedGames}};
        for (Object[] list : lists) {
            Activity screen = launch(((Class<?>) list[0]).asSubclass(Activity.class), new Intent(app, (Class<?>) list[0]));
            ListView rows = (ListView) screen.findViewById((Integer) list[1]);
            waitFor(() -> rows.getChildCount() == 1);
            assertEquals(other.name, ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
            MainScreenTest.hold(rows, 0);
            assertNull(shadowOf(screen).getNextStartedActivity()); // the long press does not open the quiz as well
            // The long press opens a dialog; its negative button closes it before the next screen
            // is checked.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }

        // These screens are only launched and settled; the test expects them to start without
        // throwing.
        Class<?>[] screens = {MenuMainActivityCopy.class, MyAccountActivity.class, MyProfileActivity.class, MyGamesActivity.class,
                MessengerOverviewAcitivty.class,
                EnemyActivity.class, ChooseEnemysClubActivity.class, QuizligaActivity.class, MyQuizLigaActivity.class,
                NewQuizligaActivity.class, LigaDetailsActivity.class, StatisticCenterActivity.class, OwnAdActivity.class,
                LoginNewActivity.class};
        for (Class<?> screen : screens) {
            launch(screen.asSubclass(Activity.class), new Intent(app, screen));
            settle();
        }
        // the legal pages, each row of RightsActivity opening RightsDetailActivity with its text
        Activity rights = launch(RightsActivity.class, new Intent(app, RightsActivity.class));
        int[] rows = {R.id.agb, R.id.datenschutz, R.id.impress};
        // Each detail text must begin with the heading that belongs to its row.
        String[] heads = {"Allgemeine Gesch\u00e4ftsbedingungen", "Datenschutz", "Impressum"};
        for (int i = 0; i < rows.length; i++) {
            click(rights.getWindow().getDecorView(), rows[i]);
            Intent started = shadowOf(rights).getNextStartedActivity();
            Activity detail = launch(RightsDetailActivity.class, started);
            assertTrue(((TextView) detail.findViewById(R.id.rights)).getText().toString().startsWith(heads[i]));
        }
    }

    @Test
    public void theOldGameListsKeepTheirRowsWhileReloadingAndLeaveNoLoadingDialogBehind() {
        Application app = RuntimeEnvironment.getApplication();
        Player me = loggedIn("Eilig");
        server.quiz.newQuiz(QuizApi.TYPE_NAMED, MainScreenTest.other("Gegner"), me);
        ActivityController<OpenQuizzesActivity> open = Robolectric.buildActivity(OpenQuizzesActivity.class,
                new Intent(app, OpenQuizzesActivity.class)).create().start().postCreate(null).visible().resume();
        ListView rows = (ListView) open.get().findViewById(R.id.listOpenGames);
        waitFor(() -> rows.getChildCount() == 1);
        open.pause().stop();
        MainScreenTest.whileTheServerIsSlow(() -> {
            // While the server is held back, the reload on restart must keep the one row already
            // shown.
            open.restart(); // back on the list, which reloads
            assertEquals(1, rows.getAdapter().getCount());
        });
        open.resume();
        settle();

        for (Class<? extends Activity> screen : Arrays.asList(MyGamesActivity.class, OpenQuizzesActivity.class,
                WaitingQuizzesActivity.class, FinishedQuizzesActivity.class)) {
            MainScreenTest.whileTheServerIsSlow(() -> {
                // Each list screen is finished and destroyed while its loading dialog is up; the
                // dialog must be gone afterwards.
                ActivityController<? extends Activity> closed = Robolectric.buildActivity(screen, new Intent(app, screen)).create().start().resume();
                Dialog loading = ShadowDialog.getLatestDialog();
                assertTrue(loading.isShowing());
                closed.get().finish(); // closed while loading
                closed.pause().stop().destroy();
                assertFalse(loading.isShowing());
            });
            settle();
        }
    }

    @Test
    public void theOldMenuCopyRegistersNothingLoggedOutAndARefusedStoredLoginLeadsToTheLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // Without a login the copy of the menu must go straight to the login screen.
        Activity loggedOut = launch(MenuMainActivityCopy.class, new Intent(app, MenuMainActivityCopy.class));
        assertEquals(LoginNewNoBackPressActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        settle();
        // the push stand-in keeps each token it handed out: none for the app's sender without a login
        assertFalse(app.getSharedPreferences("com.google.android.gms.iid", 0).contains("YOUR_GCM_SENDER_ID|GCM"));

        Player me = loggedIn("Altkopie");
        Common.login_expire_date = "Thu, 31 Dec 2099 00:00:00 GMT";
        Helper.setLoginDetails(app);
        // Here the password changes after the details are stored, so the refusal comes from the
        // stored login; reading the details back must then give an empty access token.
        me.password = "anderswo-geaendert";
        Activity refused = launch(MenuMainActivityCopy.class, new Intent(app, MenuMainActivityCopy.class));
        waitFor(() -> shadowOf(refused).peekNextStartedActivity() != null);
        assertEquals(LoginNewNoBackPressActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        Helper.getLoginDetails(refused);
        assertEquals("", Common.accessToken);
    }

    @Test
    public void twoFirstStartsGetTwoTrackingIds() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences elrarel = app.getSharedPreferences(ElrarelStatics.PREFS_NAME, 0);
        String[] ids = new String[2];
        for (int i = 0; i < ids.length; i++) {
            // Clearing the preferences before each init makes every pass a first start, and the
            // two user ids must differ.
            elrarel.edit().clear().commit(); // the first start on another device
            ElrarelAPI.init(app, R.xml.elrarel_values);
            ids[i] = elrarel.getString(ElrarelStatics.USER_ID, null);
        }
        assertNotEquals(ids[0], ids[1]);
    }

    @Test
    public void theSkewedViewsStartTheirAnimationOnceAndNotOnEveryDraw() {
        // Each skewed view draws twice on a 50x50 canvas; the first draw must set an animation and
        // the second must keep that same instance.
        Canvas canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        for (View view : new View[]{new SkewedTextView(RuntimeEnvironment.getApplication()), new SkewedListView(RuntimeEnvironment.getApplication())}) {
            view.draw(canvas);
            Animation first = view.getAnimation();
            assertNotNull(first);
            view.draw(canvas);
            assertSame(first, view.getAnimation());
        }
    }
}
