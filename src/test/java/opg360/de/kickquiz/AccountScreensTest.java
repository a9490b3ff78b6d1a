/*
 * Drives the account screens under Robolectric against the server AppTest starts. Most tests log a
 * fresh player in, type into fields, tap a button and read the resulting alert through
 * waitForAlert. They then check the server's Player record or Common's static state. The two
 * fragments are hosted in a bare FragmentActivity. The crop test builds multi-touch events by hand
 * to pinch the picture before cropping.
 */
package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import kickquizserver.Player;

import opg360.de.kickquiz.activities.ChangeEmailActivity;
import opg360.de.kickquiz.activities.ChangePasswordActivity;
import opg360.de.kickquiz.activities.LoginNewNoBackPressActivity;
import opg360.de.kickquiz.activities.ShareEmailActivity;
import opg360.de.kickquiz.activities.fragments.FeedbackFragment;
import opg360.de.kickquiz.activities.fragments.HowToFragment;
import opg360.de.kickquiz.adapter.CropProfileImageActivity;
import opg360.de.kickquiz.common.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The account screens: change e-mail and password, feedback, how to play, the picture crop. */
public class AccountScreensTest extends AppTest {

    @Test
    public void changeEmail() {
        // loggedIn registers a new player with the password "geheim123" and puts its token into
        // Common.
        Player player = loggedIn("Mail");
        Activity activity = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        type(activity, R.id.email, "keine-adresse");
        click(activity.getWindow().getDecorView(), R.id.buttonChange);
        assertEquals("Bitte gib eine valide E-Mail-Adresse an.", waitForAlert());
        type(activity, R.id.email, "franz@kickquiz.example");
        click(activity.getWindow().getDecorView(), R.id.buttonChange);
        // The test expects the server to already know this address.
        assertEquals("Die E-Mail-Adresse franz@kickquiz.example ist bereits registriert.", waitForAlert());
        String email = "neu." + player.email;
        // The trailing space is typed on purpose, since the check below compares the stored
        // address without it.
        type(activity, R.id.email, email + " ");
        click(activity.getWindow().getDecorView(), R.id.buttonChange);
        assertEquals("Deine E-Mail-Adresse wurde ge\u00e4ndert.", waitForAlert());
        assertEquals(email, player.email);
    }

    @Test
    public void changePassword() {
        Player player = loggedIn("Passwort");
        Activity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.oldPassword, "falsch");
        type(activity, R.id.newPassword, "neuesPasswort");
        type(activity, R.id.confirmPassword, "neuesPasswort");
        click(activity.getWindow().getDecorView(), R.id.buttonChange);
        assertEquals("Das alte Passwort ist falsch.", waitForAlert());
        // A wrong old password must leave the server's password as loggedIn set it.
        assertEquals("geheim123", player.password);

        type(activity, R.id.oldPassword, "geheim123");
        click(activity.getWindow().getDecorView(), R.id.buttonChange);
        assertEquals("Dein Passwort wurde ge\u00e4ndert.", waitForAlert());
        assertEquals("neuesPasswort", Common.userPassword);
        // Logging in again through the real login screen shows that the server has changed the
        // password, not just the app.
        assertFalse(logsIn(player.name, "geheim123"));
        assertTrue(logsIn(player.name, "neuesPasswort"));
    }

    @Test
    public void inviteByEmailShowsTheErrorWhenTheRequestFails() {
        loggedIn("Werber");
        String url = Common.url_share_email;
        // Port 1 on the local machine refuses the connection, so the request fails with a network
        // error.
        Common.url_share_email = "http://127.0.0.1:1/"; // nobody answers there: a network error
        try {
            Activity share = Robolectric.buildActivity(ShareEmailActivity.class).setup().get();
            type(share, R.id.email, "freund@kickquiz.example");
            click(share.getWindow().getDecorView(), R.id.share);
            assertEquals("Ein Fehler ist aufgetreten. Versuche es erneut.", waitForAlert());
        } finally {
            // Common's URLs are static and shared, so the real URL is put back even when the
            // assertion fails.
            Common.url_share_email = url;
        }
    }

    // Logs in on the login screen; true if it let the player in.
    private static boolean logsIn(String name, String password) {
        Common.accessToken = "";
        Activity login = Robolectric.buildActivity(LoginNewNoBackPressActivity.class).setup().get();
        type(login, R.id.username, name);
        type(login, R.id.password, password);
        click(login.getWindow().getDecorView(), R.id.signIn);
        // The wait ends on success, when the screen finishes, or on failure, when an alert shows.
        // ProgressDialog extends AlertDialog, so it is excluded.
        waitFor(() -> login.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return login.isFinishing();
    }

    private static View show(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the transaction at once, so getView below is already set.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void sendFeedback() {
        Player player = loggedIn("Feedback");
        View view = show(new FeedbackFragment());
        click(view, R.id.send);
        // An empty feedback field must be refused before anything is sent.
        assertEquals("Bitte schreib uns zuerst dein Feedback.", waitForAlert());
        ((TextView) view.findViewById(R.id.feedback)).setText("Mehr Fragen zur Bundesliga, bitte!");
        click(view, R.id.send);
        assertEquals("Danke f\u00fcr dein Feedback!", waitForAlert());
        // Exactly one entry shows the feedback was stored once, not once per tap.
        assertEquals(1, player.feedback.size());
        assertEquals("Mehr Fragen zur Bundesliga, bitte!", player.feedback.get(0));
    }

    @Test
    public void readHowToPlay() {
        // No login is needed here, because the text comes from the layout alone.
        View view = show(new HowToFragment());
        String text = ((TextView) view.findViewById(R.id.howToText)).getText().toString();
        // Passing the text as the message shows it when the check fails.
        assertTrue(text, text.contains("sieben Fragen") && text.contains("15 Sekunden"));
    }

    @Test
    public void cropProfilePicture() throws Exception {
        File picture = File.createTempFile("profile", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 400 by 300 picture, wider than it is high, so the square crop has to cut its
            // sides.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<CropProfileImageActivity> controller = Robolectric.buildActivity(CropProfileImageActivity.class,
                new Intent().putExtra("bitmap_file", picture)).setup();
        // Reports window focus as a device would once the screen is shown.
        controller.windowFocusChanged(true);
        CropProfileImageActivity activity = controller.get();
        // A condition that always holds runs the main looper just once, delivering what setup
        // posted.
        waitFor(() -> true);
        View crop = activity.findViewById(R.id.imageCrop1);
        assertEquals(crop.getWidth(), crop.getHeight());
        // pinch to twice the size: two fingers move apart from 180 to 360 px
        float y = crop.getHeight() / 2f, x = crop.getWidth() / 2f;
        crop.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 60, y));
        // The shifted index marks pointer 1 as the finger that went down.
        crop.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 60, y, x + 60, y));
        // The scale detector begins here and takes this 180 px span as its base. Only the next
        // move scales, by 360 / 180 = 2.
        crop.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 90, y, x + 90, y));
        crop.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 180, y, x + 180, y));
        // Pointer 1 lifts first, then pointer 0 below.
        crop.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 180, y, x + 180, y));
        crop.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 180, y));
        click(activity.getWindow().getDecorView(), R.id.buttonCrop);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File cropped = (File) shadowOf(activity).getResultIntent().getSerializableExtra("profile_image");
        Bitmap bitmap = BitmapFactory.decodeFile(cropped.getAbsolutePath());
        // the shown part: the middle square of the picture's 300 px height, zoomed in twice
        assertEquals(150, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
    }

    /**
     * Shared by every touch call, so each event is stamped 50 ms after the one before.
     */
    private static long time;

    /**
     * Takes x,y pairs, one per finger, and gives the fingers pointer ids 0, 1, and so on in that
     * order.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 50;
        // The down time is 0 for every event, so all of them belong to one gesture.
        return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
