/*
 * Exercises the account screens against the test server set up through AppTest: the profile
 * fragment in MainActivity and the older MyProfileActivity, changing and removing the profile
 * picture, the favourite-club picker and the legal texts. Tests seed server.store and server.quiz
 * directly with players, friends and finished duels. They then open screens through the drawer and
 * read back views and Player fields. Picker, camera and crop results are delivered with
 * receiveResult on the intent the screen started. The media-store lookup of a picked picture comes
 * from a cursor registered by picked, so that call must come before the result is delivered.
 */
package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import kickquizserver.Player;
import kickquizserver.QuizApi;

import opg360.de.kickquiz.activities.ChangeEmailActivity;
import opg360.de.kickquiz.activities.ChangePasswordActivity;
import opg360.de.kickquiz.activities.ClubActivity;
import opg360.de.kickquiz.activities.MyProfileActivity;
import opg360.de.kickquiz.activities.PersonalStatisticsActivity;
import opg360.de.kickquiz.activities.fragments.FriendsFragment;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.activities.fragments.MyProfileFragment;
import opg360.de.kickquiz.adapter.CropProfileImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** My account: my profile, my picture, my favourite club and the legal texts. */
public class ProfileTest extends AppTest {

    /** "MEIN ACCOUNT" from the drawer, then the profile row; waits for my details. */
    private static MainActivity myProfile() {
        MainActivity main = launchMain();
        drawerRow(main, 6);
        click(main.findViewById(R.id.content_frame), R.id.profile);
        // The null check is needed because the profile layout may not be in content_frame yet, and
        // text would fail on a missing view; a non-empty name means the details have arrived.
        waitFor(() -> main.findViewById(R.id.playerName) != null && text(main, R.id.playerName).length() > 0);
        return main;
    }

    private static String text(Activity activity, int id) {
        // Throws if the view is missing or not a TextView, which is why waits check for null
        // first.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String opened(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
        // see consecutive starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The user comes back to the main screen from another app or screen. */
    private static void comeBack(Activity activity) {
        backFromElsewhere(activity);
        // backFromElsewhere only starts what onResume loads; this wait follows it so callers can
        // check the result.
        waitFor(() -> true);
    }

    /** The screen is left for another app or screen and shown again; what it loads then is still on its way. */
    private static void backFromElsewhere(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The five callbacks run in the order Android uses when a stopped activity is shown again.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** A finished duel in which I score the given points per round and the opponent 10. */
    private static void finishedDuel(Player me, Player opponent, int myPoints) {
        // The Quiz constructor is called by reflection with id -1 minus the current count: -1 for
        // the first duel on an empty map, -2 for the second, so successive duels get distinct
        // keys.
        QuizApi.Quiz quiz = ReflectionHelpers.callConstructor(QuizApi.Quiz.class, from(int.class, -1 - server.quiz.quizzes.size()),
                from(int.class, QuizApi.TYPE_NAMED), from(Player.class, me), from(Player.class, opponent), from(List.class, new ArrayList<>()));
        for (Player player : new Player[] {me, opponent}) {
            // Both players get QuizApi.ROUNDS rounds, with myPoints in each of mine and 10 in each
            // of the opponent's, so myPoints above 10 is a win and below 10 a loss.
            QuizApi.Round[] rounds = new QuizApi.Round[QuizApi.ROUNDS];
            for (int i = 0; i < rounds.length; i++) {
                rounds[i] = new QuizApi.Round();
                rounds[i].points = player == me ? myPoints : 10;
            }
            quiz.results.put(player, rounds);
        }
        server.quiz.quizzes.put(quiz.id, quiz);
    }

    @Test
    public void myProfileShowsMyDetailsAndOpensItsScreens() {
        Player me = loggedIn("Profil");
        Player franz = server.store.player("Kaiser Franz");
        // Two friend names, one of them not a stored player; the profile must count both ("2
        // Spieler").
        me.friends.add(franz.name);
        me.friends.add("Bomber Gerd");
        // Team id 2 must show the club name asserted below.
        me.favouriteTeamId = 2;
        // 20 and 15 beat the opponent's 10 and 5 loses, which gives "2 von 3" in awardText.
        finishedDuel(me, franz, 20);
        finishedDuel(me, franz, 15);
        finishedDuel(me, franz, 5);
        MainActivity main = myProfile();
        assertEquals(me.name, text(main, R.id.playerName));
        assertEquals(me.email, text(main, R.id.playerEmail));
        // The expected registration date is today's date in dd.MM.yyyy.
        assertEquals("Registriert seit:\n" + new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(main, R.id.registerText));
        assertEquals("Insgesamt hast du 2 von 3 Spielen gewonnen.", text(main, R.id.awardText));
        assertEquals("Du hast aktuell 2 Spieler auf deiner Favoritenliste.", text(main, R.id.friendsText));
        assertEquals("Borussia Dortmund", text(main, R.id.club));

        // Each click starts one screen, and opened reads it off the queue right away, so every
        // assert sees the start from the click just made.
        View profile = main.findViewById(R.id.content_frame);
        click(profile, R.id.playerEmail);
        assertEquals(ChangeEmailActivity.class.getName(), opened(main));
        click(profile, R.id.changePassword);
        assertEquals(ChangePasswordActivity.class.getName(), opened(main));
        click(profile, R.id.buttonFriends);
        // FriendsFragment is started as an activity, and its intent must carry my name under
        // "userName".
        Intent friends = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendsFragment.class.getName(), friends.getComponent().getClassName());
        assertEquals(me.name, friends.getStringExtra("userName"));
        click(profile, R.id.moreStats);
        assertEquals(PersonalStatisticsActivity.class.getName(), opened(main));
    }

    /** The colour in the middle of what an image view shows. */
    private static int shownColour(ImageView view) {
        // Assumes a BitmapDrawable; the waits below check instanceof before calling this. The
        // centre pixel is the one least affected by cropping or scaling at the edges.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean reddish(int colour) {
        // Loose bounds (over 200 on one channel, under 80 on the others) tolerate scaling and
        // compression; pure Color.RED, 255/0/0, passes reddish.
        return Color.red(colour) > 200 && Color.green(colour) < 80 && Color.blue(colour) < 80;
    }

    private static boolean bluish(int colour) {
        return Color.blue(colour) > 200 && Color.red(colour) < 80 && Color.green(colour) < 80;
    }

    /** Taps my picture and picks an entry of the chooser (0 camera, 1 gallery); returns the picker the app opened. */
    private static Intent choose(Activity screen, int entry) {
        screen.findViewById(R.id.playerImage).performClick();
        // The tap must open an AlertDialog chooser; clickOnItem picks the entry by index.
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(entry);
        // Returns, and removes from the queue, the intent the screen started for a result after
        // the choice.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** A picture the picker hands back, for which the media store gives this file path (null: none, as from a cloud). */
    private static Uri picked(Activity screen, String name, String path) {
        Uri uri = Uri.parse("content://gallery.example/images/" + name);
        // Any query on this uri returns this cursor: moveToFirst always succeeds, only the DATA
        // column has an index (0), and getString gives the path for it.
        shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return path; }
            // close does nothing, so the screen can close the cursor in the usual way.
            @Override public void close() {}
        });
        return uri;
    }

    /** A long press as a finger makes it: down, held past the long-press time, up. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling the main looper for twice the long-press timeout lets the view's pending
        // long-press callback fire before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        // The up event keeps the same downTime, so the view treats the down and up as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> true);
    }

    @Test
    public void changeMyPictureFromTheGalleryOrTheCameraAndRemoveIt() throws Exception {
        Player me = loggedIn("Bild");
        MainActivity main = launchMain();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        ImageView header = drawer.getChildAt(0).findViewById(R.id.image);
        header.performClick();
        waitFor(() -> main.findViewById(R.id.playerName) != null && text(main, R.id.playerName).equals(me.name));

        // the gallery hands back a picture of its own, a red one
        File picture = File.createTempFile("galerie", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap red = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri chosen = picked(main, "4711", picture.getPath());
        // Entry 1 is the gallery, which must use ACTION_PICK; the result carries the picked
        // content uri.
        Intent gallery = choose(main, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));

        // After a gallery pick the screen starts the crop activity for a result; the test runs
        // that activity itself from the same intent.
        Intent cropping = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<CropProfileImageActivity> crop = Robolectric.buildActivity(CropProfileImageActivity.class, cropping).setup();
        crop.windowFocusChanged(true);
        waitFor(() -> true);
        click(crop.get().getWindow().getDecorView(), R.id.buttonCrop);
        waitFor(crop.get()::isFinishing);
        // The crop's result intent goes back to the screen as the answer to the cropping request.
        shadowOf(main).receiveResult(cropping, Activity.RESULT_OK, shadowOf(crop.get()).getResultIntent());
        // Coming back makes the screen reload, after which both my picture and the drawer header
        // must show red.
        comeBack(main);

        ImageView mine = (ImageView) main.findViewById(R.id.playerImage);
        waitFor(() -> me.picture != null && mine.getDrawable() instanceof BitmapDrawable && reddish(shownColour(mine))
                && header.getDrawable() instanceof BitmapDrawable && reddish(shownColour(header)));

        // a long press removes it, and opens nothing else
        removeByLongPress(me, mine);
        // After removal the view falls back to the placeholder avatar resource.
        assertEquals(R.drawable.avatar_platzhalter, shadowOf(mine.getDrawable()).getCreatedFromResId());

        // a camera that hands back only its small preview (no EXTRA_OUTPUT was asked): the preview is my picture
        takePreview(main, mine);
        comeBack(main);
        waitFor(() -> me.picture != null && mine.getDrawable() instanceof BitmapDrawable && bluish(shownColour(mine)));
        // The tag works as a marker: "1" while a picture is shown, "0" once it is removed.
        assertEquals("1", mine.getTag());
    }

    /** The camera hands back only its small preview, a blue one, which the screen shows at once. */
    private static void takePreview(Activity screen, ImageView mine) {
        Intent camera = choose(screen, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap preview = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        preview.eraseColor(Color.BLUE);
        // The camera result holds only a Bitmap under "data" and no uri.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", preview));
        // A camera preview is shown at once, with no crop activity started in between.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals("1", mine.getTag());
        assertTrue(bluish(shownColour(mine)));
    }

    /** A long press on my picture asks to remove it (and opens no picture chooser); yes removes it. */
    private static void removeByLongPress(Player me, ImageView mine) {
        longPress(mine);
        // The long press must open a confirmation dialog and not the picture chooser.
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Möchtest du das Profilbild entfernen?", shadowOf(remove).getMessage());
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing yes must clear me.picture on the server and set the tag to "0".
        waitFor(() -> me.picture == null);
        assertEquals("0", mine.getTag());
    }

    @Test
    public void theOlderProfileScreenTakesTheCameraPreviewAndRemovesItByLongPress() {
        Player me = loggedIn("Altbild");
        // The older MyProfileActivity must handle the camera preview and the removal the same way
        // as the fragment.
        MyProfileActivity profile = launch(MyProfileActivity.class, new Intent());
        waitFor(() -> text(profile, R.id.playerName).equals(me.name));
        ImageView mine = profile.findViewById(R.id.playerImage);
        takePreview(profile, mine);
        waitFor(() -> me.picture != null);
        removeByLongPress(me, mine);
    }

    @Test
    public void aPictureWithoutAReadableFileChangesNothing() {
        Player me = loggedIn("Wolke");
        MainActivity main = myProfile();
        MyProfileActivity older = launch(MyProfileActivity.class, new Intent());
        waitFor(() -> text(older, R.id.playerName).equals(me.name));
        // For each screen, two uris times two chooser entries give four results; none may start a
        // crop, leave a picture, or set the tag to "1".
        for (Activity screen : new Activity[] {main, older}) {
            // a cloud picture with no file path, and a file that is gone; from the gallery and from the camera
            for (Uri uri : new Uri[] {picked(screen, "cloud", null), picked(screen, "gone", "/nowhere/foto.jpg")}) {
                for (int entry : new int[] {0, 1}) {
                    shadowOf(screen).receiveResult(choose(screen, entry), Activity.RESULT_OK, new Intent().setData(uri));
                    assertNull(shadowOf(screen).getNextStartedActivityForResult());
                }
            }
            settle();
            assertEquals("0", screen.findViewById(R.id.playerImage).getTag());
        }
        assertNull(me.picture);
    }

    @Test
    public void leavingMyProfileWhileItsDetailsLoadAgain() {
        loggedIn("Eilig");
        MainActivity main = myProfile();
        // the details load again when I come back; before they come, I choose the home screen in the drawer
        CountDownLatch slowNetwork = holdCalls();
        backFromElsewhere(main);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) main.findViewById(R.id.left_drawer)).getChildAt(1).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        slowNetwork.countDown();
        settle();
        // The late reply must not put the profile fragment back in content_frame.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyProfileFragment);
    }

    @Test
    public void chooseMyFavouriteClubByCountry() {
        Player me = loggedIn("Fan");
        MainActivity main = myProfile();
        // "keiner" is shown when no club is set, and the club screen is then opened with
        // favouriteTeamID -1.
        assertEquals("keiner", text(main, R.id.club));
        click(main.findViewById(R.id.content_frame), R.id.buttonClub);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(-1, intent.getIntExtra("favouriteTeamID", 0));
        ClubActivity clubs = launch(ClubActivity.class, intent);
        ListView countries = clubs.findViewById(R.id.listCountry);
        // Three country rows must load; choosing row 1 must show three clubs, and choosing its row
        // 1 must store team id 12 and close the screen.
        waitFor(() -> countries.getChildCount() == 3);
        countries.getChildAt(1).performClick();
        ListView list = clubs.findViewById(R.id.listClub);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("FC Liverpool", ((TextView) list.getChildAt(1).findViewById(R.id.club)).getText().toString());
        list.getChildAt(1).performClick();
        waitFor(clubs::isFinishing);
        assertEquals(Integer.valueOf(12), me.favouriteTeamId);

        comeBack(main);
        // The profile reloads on return and must then show the new club's name and image.
        waitFor(() -> text(main, R.id.club).equals("FC Liverpool"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.clubImage).getVisibility());
    }

    @Test
    public void theClubListsLoadingDialogGoesWithItsScreen() {
        loggedIn("Dreher");
        CountDownLatch slowNetwork = holdCalls();
        // Calls are held before the activity is built, so the loading dialog is still up when the
        // screen is destroyed.
        ActivityController<ClubActivity> clubs = Robolectric.buildActivity(ClubActivity.class, new Intent().putExtra("favouriteTeamID", -1)).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // the screen goes while its list loads (turned, say)
        clubs.pause().stop().destroy();
        // This is read before the calls are let through, so it shows the dialog state right after
        // destroy and not after the load finishes.
        boolean leftShowing = loading.isShowing();
        slowNetwork.countDown();
        settle();
        assertFalse(leftShowing);
    }

    @Test
    public void readTheTermsThePrivacyTextAndTheImprint() throws Exception {
        loggedIn("Leser");
        MainActivity main = launchMain();
        drawerRow(main, 6);
        click(main.findViewById(R.id.content_frame), R.id.rightsButton);
        waitFor(() -> main.findViewById(R.id.agb) != null);
        // Each triple holds the button id name (resolved with getIdentifier), the asset whose full
        // text must be shown, and the expected toolbar title.
        String[][] texts = {{"agb", "agb.txt", "AGB"}, {"datenschutz", "datenschutz.txt", "DATENSCHUTZ"}, {"impress", "impressum.txt", "IMPRESSUM"}};
        for (String[] text : texts) {
            click(main.findViewById(R.id.content_frame), main.getResources().getIdentifier(text[0], "id", main.getPackageName()));
            waitFor(() -> main.findViewById(R.id.rights) != null);
            String asset = new String(main.getAssets().open(text[1]).readAllBytes(), StandardCharsets.UTF_8);
            // The shown text must match the asset byte for byte, read as UTF-8.
            assertEquals(asset, text(main, R.id.rights));
            assertEquals(text[2], main.toolbar.getTitle().toString());
            // Back must remove the text view before the next button is clicked; after the loop the
            // buttons must be shown again.
            main.onBackPressed();
            waitFor(() -> main.findViewById(R.id.rights) == null);
        }
        assertTrue(main.findViewById(R.id.impress).isShown());
    }
}
