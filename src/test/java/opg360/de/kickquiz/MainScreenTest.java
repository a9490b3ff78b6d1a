/*
 * Tests for MainActivity and its fragments under Robolectric, on a tall 400x1400dp screen so lists
 * lay out all their rows. Data is seeded straight into the server's store, quiz and race objects
 * rather than through the app. Static helpers build finished quizzes, read the fragment in
 * content_frame, reach the drawer header and rows, wait out loading dialogs, and simulate long
 * presses, drawer frames, pull-to-refresh and slow server replies. Tests then compare counters,
 * list rows, started intents, dialogs, the static Common login fields and stored preferences with
 * the seeded data.
 */
package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import kickquizserver.Player;
import kickquizserver.QuizApi;

import opg360.de.kickquiz.activities.GetCoinsActivity;
import opg360.de.kickquiz.activities.GetPremiumActivity;
import opg360.de.kickquiz.activities.LoginNewNoBackPressActivity;
import opg360.de.kickquiz.activities.ResultActivity;
import opg360.de.kickquiz.activities.ShareEmailActivity;
import opg360.de.kickquiz.activities.fragments.ChooseFriendFragment;
import opg360.de.kickquiz.activities.fragments.FinishedQuizzesFragment;
import opg360.de.kickquiz.activities.fragments.FeedbackFragment;
import opg360.de.kickquiz.activities.fragments.HighScoreRaceFragment;
import opg360.de.kickquiz.activities.fragments.HighScoreRaceOverviewFragment;
import opg360.de.kickquiz.activities.fragments.HowToFragment;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.activities.fragments.MessengerOverviewFragment;
import opg360.de.kickquiz.activities.fragments.MyAccountFragment;
import opg360.de.kickquiz.activities.fragments.MyGamesFragment;
import opg360.de.kickquiz.activities.fragments.MyProfileFragment;
import opg360.de.kickquiz.activities.fragments.NewGameFragment;
import opg360.de.kickquiz.activities.fragments.OpenQuizzesFragment;
import opg360.de.kickquiz.activities.fragments.StartViewFragment;
import opg360.de.kickquiz.activities.fragments.StatsFragment;
import opg360.de.kickquiz.activities.fragments.WaitingQuizzesFragment;
import opg360.de.kickquiz.activities.highscorequestions.HighScoreQuestionActivity;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/** The main screen: start and login gate, home, drawer, log out, new duel, my games, the race list. */
@Config(qualifiers = "w400dp-h1400dp")
public class MainScreenTest extends AppTest {

    /** A player's seven rounds of a quiz, the first `right` of them answered right. */
    static void played(QuizApi.Quiz quiz, Player player, int right) {
        // One round is made per quiz round. For right = 2, rounds 0 and 1 are correct with 10
        // points, and the rest are wrong with 0; every round takes 5000 ms. After the results are
        // stored, closed is stamped with the current time only if quiz.finished() now holds.
        QuizApi.Round[] rounds = new QuizApi.Round[QuizApi.ROUNDS];
        for (int i = 0; i < rounds.length; i++) {
            rounds[i] = new QuizApi.Round();
            rounds[i].correct = i < right;
            rounds[i].points = i < right ? 10 : 0;
            rounds[i].timeMs = 5000;
        }
        quiz.results.put(player, rounds);
        if (quiz.finished()) quiz.closed = new Date();
    }

    static QuizApi.Quiz finished(Player me, Player other, int mine, int theirs) {
        // A named quiz is started by the first player, and both players' results are added. For
        // example, 6 right against 1 right is a win for the first player.
        QuizApi.Quiz quiz = server.quiz.newQuiz(QuizApi.TYPE_NAMED, me, other);
        played(quiz, me, mine);
        played(quiz, other, theirs);
        return quiz;
    }

    static Player other(String prefix) {
        // The added player has a unique name, no email and the password "geheim"; add returns the
        // player for later use.
        return server.store.add(new Player(unique(prefix), null, "geheim"));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Fragment screen(MainActivity main) {
        // Pending fragment transactions are run first, so a fragment committed just now is the one
        // found in content_frame.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the screen has loaded: no "Lädt..." dialog blocks it any more. */
    static void loaded() {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /**
     * Reads and removes the next started activity from the shadow's queue and returns its class
     * name, or null if none was started.
     */
    static String next(Activity activity) {
        waitFor(() -> true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startLoggedOutOpensTheLoginWhereTheEmailLogsInThenHomeShowsCountersResultsAndNews() {
        // Seeded from oldest to newest: a lost, a drawn and a won quiz, then a quiz the other
        // player opened against me and one message. The home counters should then read 1 open, 3
        // finished and 1 unread.
        Player me = server.store.add(new Player(unique("Heim"), unique("heim").replace(" ", "") + "@kickquiz.example", "geheim123"));
        Player other = other("Gast");
        finished(me, other, 2, 5);             // lost
        finished(me, other, 4, 4);             // draw
        finished(me, other, 6, 1);             // won, the newest
        server.quiz.newQuiz(QuizApi.TYPE_NAMED, other, me); // open for me
        message(other, me);

        // The current Common login details are saved before MainActivity starts, and the start
        // must lead to the login screen.
        Helper.setLoginDetails(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.create().start().postCreate(null).visible().resume().get();
        assertEquals(LoginNewNoBackPressActivity.class.getName(), next(main));
        // MainActivity is paused and stopped while the login screen is in front. It is restarted
        // and resumed after the email login finishes, as when a user returns to it.
        controller.pause().stop();
        Activity login = launch(LoginNewNoBackPressActivity.class, new Intent());
        type(login, R.id.username, me.email);
        type(login, R.id.password, "geheim123");
        click(login.getWindow().getDecorView(), R.id.signIn);
        waitFor(login::isFinishing);
        assertEquals(me.name, PreferenceManager.getDefaultSharedPreferences(login).getString("user_name", ""));
        controller.restart().resume();
        waitFor(() -> header(main) != null && text(header(main), R.id.name).equals(me.name));

        View home = screen(main).getView();
        waitFor(() -> text(home, R.id.openGames).equals("1"));
        assertEquals("3", text(home, R.id.finishedGames));
        assertEquals("1", text(home, R.id.unreadMessages));
        // The recent-result badges are filled newest first: won, drawn, then lost. A fourth badge
        // stays invisible because there are only three finished quizzes.
        assertEquals("G", text(home, R.id.gv1));
        assertEquals("U", text(home, R.id.gv2));
        assertEquals("V", text(home, R.id.gv3));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.gv4).getVisibility());
        ListView news = home.findViewById(R.id.list_news);
        waitFor(() -> news.getChildCount() == 4);
        assertEquals("Der FC Bayern holt die 33. Meisterschaft und feiert auf dem Marienplatz.", text(news.getChildAt(0), R.id.text));
        assertEquals("20-05-2024", text(news.getChildAt(0), R.id.date));
        // The test opens the open-games list and goes back home, then waits one second of
        // wall-clock time. The news adapter must still hold 4 entries, not a second copy.
        click(home, R.id.openGames);
        list(main, OpenQuizzesFragment.class, R.id.listOpenGames, 1);
        main.onBackPressed(); // back home: the news once, not twice
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(4, ((ListView) screen(main).getView().findViewById(R.id.list_news)).getAdapter().getCount());

        // Drawer row 4 opens my games. Its closed count must reach 3, and the newest finished
        // quiz, the win, is the first row of the list.
        drawerRow(main, 4);
        waitFor(() -> text(screen(main).getView(), R.id.closedGamesValue).equals("3"));
        click(screen(main).getView(), R.id.closedGames);
        ListView ended = list(main, FinishedQuizzesFragment.class, R.id.listFinishedGames, 3);
        assertEquals("Du hast gewonnen!", text(ended.getChildAt(0), R.id.winlose));
    }

    @Test
    public void aStoredLoginIsRenewedAndARefusedOneLeadsToTheLogin() {
        Player me = loggedIn("Treu");
        // The saved token is kept so the test can show that launching MainActivity replaced it.
        // The new token must map to the same player and be written as bearer in the package's
        // default preferences file, named <package>_preferences.
        String stored = Common.accessToken;
        server.quiz.newQuiz(QuizApi.TYPE_NAMED, other("Gast"), me);
        MainActivity main = launchMain();
        View home = screen(main).getView();
        waitFor(() -> text(home, R.id.openGames).equals("1"));
        ListView news = (ListView) home.findViewById(R.id.list_news);
        waitFor(() -> news.getChildCount() == 4 && news.getAdapter().getCount() == 4);
        assertNull(next(main));
        assertNotEquals(stored, Common.accessToken);
        assertEquals(me, server.store.playerByToken(Common.accessToken));
        assertEquals(Common.accessToken, RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).getString("bearer", ""));

        // A changed password on the server makes the refresh fail. The app must then open the
        // login screen and leave an empty name and token when the login details are read back.
        me.password = "anderswo-geaendert";
        MainActivity refused = launchMain();
        waitFor(() -> shadowOf(refused).peekNextStartedActivity() != null);
        assertEquals(LoginNewNoBackPressActivity.class.getName(), next(refused));
        Helper.getLoginDetails(refused);
        assertEquals("", Common.userName);
        assertEquals("", Common.accessToken);
    }

    @Test
    public void thePushRegistrationIsKeptOnlyOnceTheServerTookIt() {
        // The push registration id is kept in the preferences file named "MainActivity" under
        // PROPERTY_REG_ID.
        SharedPreferences gcm = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
        Player me = loggedIn("Push");
        me.password = "anderswo-geaendert"; // the refresh is refused, so the registration goes out without a token
        MainActivity refused = launchMain();
        waitFor(() -> shadowOf(refused).peekNextStartedActivity() != null);
        settle();
        assertEquals("", gcm.getString(StartViewFragment.PROPERTY_REG_ID, ""));

        // A fresh login lets the refresh succeed, so the registration is stored this time.
        loggedIn("Push");
        launchMain();
        waitFor(() -> !gcm.getString(StartViewFragment.PROPERTY_REG_ID, "").isEmpty());
    }

    static void message(Player from, Player to) {
        // Posts "Revanche?" through the message endpoint with a fresh token for the sender, so the
        // receiver has one unread message.
        new JSONParser().makeHttpRequestWithBearer(Common.url_send_message, "POST", Arrays.<NameValuePair>asList(
                new BasicNameValuePair("ReceiverUsername", to.name), new BasicNameValuePair("Message", "Revanche?")), server.store.newToken(from));
    }

    static View header(MainActivity main) {
        // The header is the first child of the drawer's list; the menu rows follow it.
        return ((ListView) main.findViewById(R.id.left_drawer)).getChildAt(0);
    }

    static int star(MainActivity main) {
        // Returns the resource id the star's drawable was created from, so tests can compare it
        // with the inactive and active star drawables.
        return shadowOf(((ImageView) header(main).findViewById(R.id.star)).getDrawable()).getCreatedFromResId();
    }

    /** Lets the drawer slide: a second of frames, each asking it to move on as drawing a frame would. */
    static void slide(DrawerLayout drawer) {
        // 50 frames of 20 ms give one second of main-looper time. computeScroll moves the drawer's
        // animation on after each frame, since nothing is drawn in the test.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerHeaderRowsAndBack() {
        Player me = loggedIn("Kopf");
        me.coins = 37;
        message(other("Schreiber"), me);
        MainActivity main = launchMain();
        View header = header(main);
        // The header is filled in the background, so the test waits until coins and messages show
        // the seeded 37 and 1.
        waitFor(() -> text(header, R.id.coins).equals("37") && text(header, R.id.messages).equals("1"));
        assertEquals(me.name, text(header, R.id.name));
        assertEquals(R.drawable.sidebar_icon_starinactive, star(main));
        click(header, R.id.star);
        assertEquals(GetPremiumActivity.class.getName(), next(main));
        click(header, R.id.llCoins);
        assertEquals("Du hast aktuell 37 Coins.\nMöchtest du jetzt weitere Coins kaufen?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(GetCoinsActivity.class.getName(), next(main));

        // The array is indexed by drawer row: index 0 is the header, and row 5 is skipped here
        // because it behaves differently without premium.
        Class<?>[] screens = {null, StartViewFragment.class, NewGameFragment.class, HighScoreRaceOverviewFragment.class, MyGamesFragment.class,
                null, MyAccountFragment.class, HowToFragment.class, FeedbackFragment.class};
        for (int row = 1; row < screens.length; row++) {
            if (screens[row] == null) continue;
            drawerRow(main, row);
            Class<?> screen = screens[row];
            waitFor(() -> screen.isInstance(screen(main)));
            loaded();
        }
        // Without premium, row 5 starts the premium screen. Once the server marks the player
        // premium, the same row shows the stats screen.
        drawerRow(main, 5);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(GetPremiumActivity.class.getName(), next(main));
        me.premium = true; // bought and paid, as far as the server knows (set by the test)
        drawerRow(main, 5);
        waitFor(() -> screen(main) instanceof StatsFragment);
        loaded();

        click(header, R.id.llMessages);
        waitFor(() -> screen(main) instanceof MessengerOverviewFragment);
        loaded();
        click(header, R.id.image);
        waitFor(() -> screen(main) instanceof MyProfileFragment);
        loaded();
        // Choosing a drawer row while a back-stack screen is showing must leave only one added
        // fragment.
        drawerRow(main, 2); // from a screen on the back stack
        waitFor(() -> screen(main) instanceof NewGameFragment);
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f != null && f.isAdded()).count());

        // On the home screen, the first back opens the drawer. The second shows the toast and
        // keeps the app running, and the third finishes it.
        drawerRow(main, 1);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        main.onBackPressed();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        assertEquals("Erneut zurück klicken, um die App zu schließen.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A new launch reads the premium flag, so its header shows the active star.
        MainActivity premium = launchMain();
        waitFor(() -> star(premium) == R.drawable.sidebar_icon_staractive);
    }

    @Test
    public void backFromTheProfileOrTheMessagesOffersTheDrawerAgain() {
        loggedIn("Zurueck");
        MainActivity main = launchMain();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // From the profile, back returns to the new-game screen, and a further back opens the
        // drawer.
        drawerRow(main, 2);
        click(header(main), R.id.image);
        waitFor(() -> screen(main) instanceof MyProfileFragment);
        loaded();
        main.onBackPressed();
        waitFor(() -> screen(main) instanceof NewGameFragment);
        main.onBackPressed();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // After the messages screen, drawer row 7 opens the how-to screen, and back from there
        // also opens the drawer.
        click(header(main), R.id.llMessages);
        waitFor(() -> screen(main) instanceof MessengerOverviewFragment);
        loaded();
        drawerRow(main, 7);
        waitFor(() -> screen(main) instanceof HowToFragment);
        slide(drawer);
        main.onBackPressed();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    @Config(qualifiers = "w400dp-h160dp")
    public void theDrawerScrollsOnAShortScreen() {
        Player me = loggedIn("Kurz");
        MainActivity main = launchMain();
        ListView rows = (ListView) main.findViewById(R.id.left_drawer);
        // On a 160dp-high screen the drawer list is scrolled by 40px at a time, in at most 50
        // steps, until it cannot go further. The last row must be FEEDBACK, and scrolling back
        // must bring the header with the name to the top.
        for (int i = 0; i < 50 && rows.canScrollList(1); i++) rows.scrollListBy(40);
        assertEquals("FEEDBACK", text(rows.getChildAt(rows.getChildCount() - 1), R.id.tv1));
        for (int i = 0; i < 50 && rows.canScrollList(-1); i++) rows.scrollListBy(-40);
        assertEquals(me.name, text(rows.getChildAt(0), R.id.name));
    }

    @Test
    public void logOutClearsTheStoredLoginAndOpensTheLogin() {
        loggedIn("Weg");
        MainActivity main = launchMain();
        // Logging out asks for confirmation first. Accepting it must open the login screen and
        // clear the stored name, token and expiry date.
        click(header(main), R.id.logout);
        assertEquals("Möchtest du dich wirklich ausloggen?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginNewNoBackPressActivity.class.getName(), next(main));
        Helper.getLoginDetails(main);
        assertEquals("", Common.userName);
        assertEquals("", Common.accessToken);
        assertEquals("", Common.login_expire_date);
    }
    @Test
    public void newDuelAgainstARandomOpponentAFriendAndTheInviteByEmail() {
        Player me = loggedIn("Neu");
        Player friend = other("Freund"), mate = other("Kumpel");
        me.friends.add(friend.name);
        me.friends.add(mate.name);
        MainActivity main = launchMain();
        drawerRow(main, 2);
        View duel = screen(main).getView();
        // The random challenge sends an intent with the random flag. Launching the question screen
        // from it must create a random quiz on the server with me as originator.
        click(duel, R.id.challengeRandom);
        Intent random = shadowOf(main).getNextStartedActivity();
        assertTrue(random.getBooleanExtra("random", false));
        ActivityQuestion randomDuel = launch(ActivityQuestion.class, random);
        waitFor(() -> randomDuel.quiz != null);
        assertEquals(QuizApi.TYPE_RANDOM, server.quiz.quizzes.get(randomDuel.quiz.quizID).type);
        assertEquals(me, server.quiz.quizzes.get(randomDuel.quiz.quizID).originator);

        click(duel, R.id.challengeFriend);
        waitFor(() -> screen(main) instanceof ChooseFriendFragment);
        View choose = screen(main).getView();
        ListView friends = (ListView) choose.findViewById(R.id.listFriends);
        // The friend list shows both friends, and searching for the first friend's prefix leaves
        // one row. Clicking that row passes the friend's name as opponentUser, and the quiz
        // created from it has the friend as player2.
        waitFor(() -> friends.getChildCount() == 2);
        ((EditText) choose.findViewById(R.id.editTextSearch)).setText("Freund");
        waitFor(() -> friends.getChildCount() == 1);
        assertEquals(friend.name, text(friends.getChildAt(0), R.id.name));
        friends.getChildAt(0).performClick();
        Intent named = shadowOf(main).getNextStartedActivity();
        assertEquals(friend.name, named.getStringExtra("opponentUser"));
        ActivityQuestion friendDuel = launch(ActivityQuestion.class, named);
        waitFor(() -> friendDuel.quiz != null);
        assertEquals(friend, server.quiz.quizzes.get(friendDuel.quiz.quizID).player2);

        // The share dialog's second item must open the email-invite screen.
        drawerRow(main, 2);
        click(screen(main).getView(), R.id.share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ShareEmailActivity.class.getName(), next(main));
    }

    /** Holds a finger on a list's row long enough for a long press, then lifts it. */
    static void hold(ListView list, int position) {
        // The touch lands at x 10 on the vertical middle of the row.
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The main looper runs for the long-press timeout plus 200 ms between down and up, so the
        // list's long-press callback fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        waitFor(() -> true);
    }

    /** Runs a step while the server is slow to answer: no background call gets through before the step is done. */
    static void whileTheServerIsSlow(Runnable step) {
        // Calls are held until the latch is counted down. The finally releases them even when the
        // step throws, so later waits are not blocked.
        CountDownLatch slowServer = holdCalls();
        try {
            step.run();
        } finally {
            slowServer.countDown();
        }
    }

    /** Pulls a list's screen down to reload it: the rows shown stay in the list's adapter until the new ones replace them. */
    static void pullToRefresh(MainActivity main, ListView list, int rows) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads it and
        // calls onRefresh directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(
                screen(main).getView().findViewById(R.id.activity_main_swipe_refresh_layout));
        whileTheServerIsSlow(() -> {
            refresh.onRefresh();
            // While the server holds the reload, the adapter must still hold the old rows. After
            // the release, the loading dialog must close and the list must show the same number of
            // rows.
            assertEquals(rows, list.getAdapter().getCount());
        });
        loaded();
        waitFor(() -> list.getChildCount() == rows);
    }

    static ListView list(MainActivity main, Class<?> screen, int id, int rows) {
        // The test waits for the screen type first, then for the adapter to be set and the
        // expected number of rows laid out.
        waitFor(() -> screen.isInstance(screen(main)));
        ListView list = (ListView) screen(main).getView().findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == rows);
        return list;
    }

    /**
     * Checks the latest alert's message and accepts it with the positive button.
     */
    static void yes(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myGamesCountsThenOpenWaitingAndFinishedLists() throws Exception {
        Player me = loggedIn("Spieler");
        Player other = other("Gegner");
        QuizApi.Quiz challenged = server.quiz.newQuiz(QuizApi.TYPE_NAMED, other, me);
        QuizApi.Quiz started = server.quiz.newQuiz(QuizApi.TYPE_RANDOM, me, other);
        QuizApi.Quiz waiting = server.quiz.newQuiz(QuizApi.TYPE_NAMED, me, other);
        played(waiting, me, 3);
        QuizApi.Quiz won = finished(me, other, 5, 2);
        QuizApi.Quiz cancelled = server.quiz.newQuiz(QuizApi.TYPE_NAMED, other, me);
        cancelled.cancelledBy = other;
        cancelled.closed = new Date();
        MainActivity main = launchMain();
        drawerRow(main, 4);
        View games = screen(main).getView();
        waitFor(() -> text(games, R.id.openGamesValue).equals("2"));
        assertEquals("1", text(games, R.id.runningGamesValue));
        assertEquals("2", text(games, R.id.closedGamesValue));

        click(games, R.id.openGames);
        ListView open = list(main, OpenQuizzesFragment.class, R.id.listOpenGames, 2);
        pullToRefresh(main, open, 2);
        assertEquals(other.name, text(open.getChildAt(0), R.id.name));
        open.getChildAt(0).performClick();
        Intent resume = shadowOf(main).getNextStartedActivity();
        assertEquals(started.id, resume.getIntExtra("quizID", 0));
        ActivityQuestion play = launch(ActivityQuestion.class, resume);
        waitFor(() -> play.quiz != null && play.quiz.quizID == started.id);
        // Holding the second row must not open the quiz. It asks to give up the game, and
        // accepting marks the challenged quiz as cancelled by me, leaving one row.
        hold(open, 1);
        assertNull(next(main)); // the long press does not open the quiz as well
        yes("Dieses Spiel aufgeben?");
        waitFor(() -> open.getChildCount() == 1);
        assertEquals(QuizApi.CANCELLED_BY_ME, challenged.status(me));

        main.onBackPressed();
        waitFor(() -> text(screen(main).getView(), R.id.runningGamesValue).equals("1"));
        click(screen(main).getView(), R.id.runningGames);
        ListView running = list(main, WaitingQuizzesFragment.class, R.id.listWaitingGames, 1);
        pullToRefresh(main, running, 1);
        assertEquals(other.name + " ist dran!", text(running.getChildAt(0), R.id.yourTurn));
        running.getChildAt(0).performClick();
        assertEquals(waiting.id, shadowOf(main).getNextStartedActivity().getIntExtra("quizID", 0));

        main.onBackPressed();
        // Giving up adds a third closed quiz. The list then shows, in order: my cancellation, the
        // other player's cancellation, and the win.
        waitFor(() -> text(screen(main).getView(), R.id.closedGamesValue).equals("3"));
        click(screen(main).getView(), R.id.closedGames);
        ListView ended = list(main, FinishedQuizzesFragment.class, R.id.listFinishedGames, 3);
        pullToRefresh(main, ended, 3);
        assertEquals("Du hast das Spiel abgebrochen!", text(ended.getChildAt(0), R.id.winlose));
        assertEquals("Dein Gegner hat das Spiel abgebrochen!", text(ended.getChildAt(1), R.id.winlose));
        assertEquals("Du hast gewonnen!", text(ended.getChildAt(2), R.id.winlose));
        // A cancelled quiz opens nothing, while the won quiz opens its result screen with its id.
        ended.getChildAt(1).performClick();
        assertNull(next(main));
        ended.getChildAt(2).performClick();
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(won.id, result.getIntExtra("quizID", 0));
        // Holding the won row asks to remove it. Accepting hides it for me, and the cancelled quiz
        // is recorded as seen by me.
        hold(ended, 2);
        assertNull(next(main));
        yes("Dieses Spiel entfernen?");
        waitFor(() -> ended.getChildCount() == 2);
        assertTrue(won.hiddenFor.contains(me));
        assertTrue(cancelled.seenEndedBy.contains(me));
    }

    @Test
    public void theOpenListOutlivesLeavingTheAppAndNoLoadingDialogOutlivesTheScreen() {
        Player me = loggedIn("Pause");
        server.quiz.newQuiz(QuizApi.TYPE_NAMED, other("Gegner"), me);
        // A set expiry date is stored along with the login before MainActivity is built step by
        // step.
        Common.login_expire_date = "Thu, 31 Dec 2099 00:00:00 GMT";
        Helper.setLoginDetails(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).visible().resume();
        MainActivity main = controller.get();
        waitFor(() -> ((ListView) main.findViewById(R.id.left_drawer)).getChildCount() > 1);
        drawerRow(main, 4);
        waitFor(() -> text(screen(main).getView(), R.id.openGamesValue).equals("1"));
        click(screen(main).getView(), R.id.openGames);
        ListView open = list(main, OpenQuizzesFragment.class, R.id.listOpenGames, 1);
        // Leaving the app and coming back must keep the open list. requestLayout makes the list
        // lay out its rows again, and the adapter must still hold the one quiz.
        controller.pause().stop(); // the user leaves the app and comes back without opening the quiz
        controller.restart().resume();
        open.requestLayout();
        waitFor(() -> open.getChildCount() == 1);
        assertEquals(1, open.getAdapter().getCount());

        whileTheServerIsSlow(() -> {
            // With the server held, the loading dialog stays up. Finishing and destroying the
            // activity must dismiss it before any reply arrives.
            main.onBackPressed(); // my games load their counts again, under "Lädt..."
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            main.finish();
            controller.pause().stop().destroy();
            assertFalse(loading.isShowing());
        });
    }

    static ListView races(MainActivity main, int rows) {
        // Drawer row 3 opens the race overview, and the helper waits for the given number of rows.
        drawerRow(main, 3);
        return list(main, HighScoreRaceOverviewFragment.class, R.id.listOpen, rows);
    }

    static void enterCode(MainActivity main, ListView races, String code) {
        View overview = screen(main).getView();
        // The add-private-race button sits in the row right after the private races, at index
        // privateHighRaces.size(). Clicking it shows the code field, and the code is then
        // submitted.
        click(races.getChildAt(Common.privateHighRaces.size()), R.id.addPrivateRace);
        assertEquals(View.VISIBLE, overview.findViewById(R.id.layoutCode).getVisibility());
        ((EditText) overview.findViewById(R.id.code)).setText(code);
        click(overview, R.id.button);
    }

    @Test
    public void racesUnlockAPrivateRaceByCodeAndOpenOneToStart() {
        Player me = loggedIn("Racer");
        // The player gets 10 coins and a saved score of 30 in race 1. A wrong code shows the
        // invalid-code alert; the right one adds the private race as the first of 5 rows and hides
        // the code field again.
        me.coins = 10;
        server.race.entry(1, me).saved = 30;
        MainActivity main = launchMain();
        ListView races = races(main, 4);
        assertEquals("BUNDESLIGA-MARATHON", text(races.getChildAt(1), R.id.name));
        assertEquals("Deine Platzierung: 1.", text(races.getChildAt(1), R.id.yourPlace));
        enterCode(main, races, "ELF1953");
        assertEquals("Der angegebene Code ist ungültig.", waitForAlert());
        enterCode(main, races, "ELF1954");
        waitFor(() -> races.getChildCount() == 5);
        assertEquals(View.GONE, screen(main).getView().findViewById(R.id.layoutCode).getVisibility());
        assertEquals("STAMMTISCH-RACE", text(races.getChildAt(0), R.id.name));

        // Clearing the static private-race list acts as a fresh app start. The private race must
        // still come back first, so it is kept beyond that list.
        Common.privateHighRaces.clear(); // a new start of the app
        MainActivity again = launchMain();
        ListView kept = races(again, 5);
        assertEquals("STAMMTISCH-RACE", text(kept.getChildAt(0), R.id.name));
        // The race in row 2 shows its 10-coin price and a board with me first at 30 points.
        // Starting it with 10 coins leads to the coins screen.
        kept.getChildAt(2).performClick();
        waitFor(() -> screen(again) instanceof HighScoreRaceFragment);
        View race = screen(again).getView();
        waitFor(() -> text(race, R.id.tvCoins).equals("10 Coin(s)"));
        ListView board = (ListView) race.findViewById(R.id.listHighScoreRace);
        waitFor(() -> board.getChildCount() >= 3);
        assertEquals("#1", text(board.getChildAt(0), R.id.rank));
        assertEquals(me.name, text(board.getChildAt(0), R.id.name));
        assertEquals("30", text(board.getChildAt(0), R.id.points));
        assertEquals("Kaiser Franz", text(board.getChildAt(1), R.id.name));
        click(race, R.id.startRace);
        assertEquals(GetCoinsActivity.class.getName(), next(again));

        // With 50 coins, starting and confirming opens the race's question screen for race id 1.
        // After the answers, 40 coins are left, which is 50 minus the 10-coin price.
        me.coins = 50;
        again.onBackPressed();
        ListView back = list(again, HighScoreRaceOverviewFragment.class, R.id.listOpen, 5);
        back.getChildAt(2).performClick();
        waitFor(() -> screen(again) instanceof HighScoreRaceFragment);
        View paid = screen(again).getView();
        waitFor(() -> text(paid, R.id.tvCoins).equals("10 Coin(s)"));
        click(paid, R.id.startRace);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent loop = shadowOf(again).getNextStartedActivity();
        assertEquals(1, loop.getIntExtra("RaceID", 0));
        RaceTest.answers(launch(HighScoreQuestionActivity.class, loop));
        assertEquals(40, me.coins);
    }
}
