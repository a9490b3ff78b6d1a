package opg360.de.kickquiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import kickquizserver.KickQuizServer;
import kickquizserver.Player;

import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The tests' host: the stand-in server on this machine, a logged-out app, and waiting for the screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static KickQuizServer server;

    @Before
    public void startServerAndLogOut() throws Exception {
        server = KickQuizServer.start(Integer.getInteger("kickquiz.port", 18765));
        Common.login = false;
        Common.userName = "";
        Common.userPassword = "";
        Common.userEmail = "";
        Common.accessToken = "";
        Common.adminAccessToken = "";
        Common.login_expire_date = "";
    }

    /** Lets the background calls of a test, and what their answers start, finish before the next test starts. */
    @After
    public void finishBackgroundCalls() {
        settle();
    }

    /** Runs the main looper until no background call is running or waiting and nothing is left to deliver. */
    public static void settle() {
        ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> calls.getActiveCount() == 0 && calls.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper, letting the background calls finish, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen did not get there in time");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Holds back the app's background calls, which run one after another, until the returned latch
     * is counted down (10 s at most, so that a test failing in between doesn't hold the next ones):
     * a slow network.
     */
    public static CountDownLatch holdCalls() {
        CountDownLatch answers = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                answers.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return answers;
    }

    /** Waits for the background calls asked for so far to end, without handing their answers to the screen. */
    public static void callsDone() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the calls did not end in time");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for an alert (not a progress dialog) to show, dismisses it and returns its message. */
    public static String waitForAlert() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        return message;
    }

    public static String unique(String prefix) {
        return prefix + " " + UUID.randomUUID().toString().substring(0, 6);
    }

    /** A player the server knows, logged in on the app as the login screen leaves it. */
    public static Player loggedIn(String prefix) {
        Player player = server.store.add(new Player(unique(prefix), unique("mail").replace(" ", "") + "@kickquiz.example", "geheim123"));
        Common.userName = player.name;
        Common.userPassword = player.password;
        Common.accessToken = server.store.newToken(player);
        Common.login = true;
        return player;
    }

    /**
     * Starts an activity as Android would, but lays its window out before onResume's background
     * calls can answer: on a device the first frame comes long before any reply from the network.
     */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).create().start().postCreate(null).visible().resume().get();
    }

    /** The launcher with the current login stored, as the login screen leaves it; waits for the drawer's header. */
    public static MainActivity launchMain() {
        Common.login_expire_date = "Thu, 31 Dec 2099 00:00:00 GMT";
        Helper.setLoginDetails(RuntimeEnvironment.getApplication());
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        waitFor(() -> ((ListView) main.findViewById(R.id.left_drawer)).getChildCount() > 1);
        return main;
    }

    /** Taps a row of the main screen's drawer (0 is the header with name, coins and messages). */
    public static void drawerRow(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.getChildAt(position - drawer.getFirstVisiblePosition()).performClick();
        waitFor(() -> true);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }
}
