/*
 * Tests the high-score race screens and the coin shop against the test server: playing a race
 * question by question, the right- and wrong-answer screens, saving and pausing scores, the
 * overview and leaderboard, screens closing when the server refuses, private races unlocked by
 * code, reused list rows, progress dialogs across rotation, and purchases through a stub billing
 * service. The static helpers are shared with the race question tests: start builds a resumed
 * screen, race makes the question intent, answers waits for a fully laid out grid, rightAnswer
 * looks up the seeded correct index, answer taps and returns the next screen's intent, and rows
 * flattens a list into strings. Several tests hold server replies with the latch from holdCalls
 * and release it later to check states while a call is in flight.
 */
package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonElement;

import kickquizserver.Player;

import opg360.de.kickquiz.activities.GetCoinsActivity;
import opg360.de.kickquiz.activities.HighScoreRaceActivity;
import opg360.de.kickquiz.activities.HighScoreRaceOverviewActivity;
import opg360.de.kickquiz.activities.HighscoreRightAnswer;
import opg360.de.kickquiz.activities.HighscoreWrongAnswer;
import opg360.de.kickquiz.activities.fragments.HighScoreRaceFragment;
import opg360.de.kickquiz.activities.fragments.HighScoreRaceOverviewFragment;
import opg360.de.kickquiz.activities.fragments.HighscoreRacePinActivity;
import opg360.de.kickquiz.activities.fragments.HighscoreRaceScorerOverview;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.activities.highscorequestions.HighScoreQuestionActivity;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class RaceTest extends AppTest {

    /**
     * No controller is kept, so the screen cannot be paused, turned or destroyed afterwards; tests
     * that need that build their own.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Tests pass the string "null" as currScore for a fresh race; the right-answer screen's next
     * intent carries the running count as a string.
     */
    static Intent race(int raceId, String currScore) {
        return new Intent(RuntimeEnvironment.getApplication(), HighScoreQuestionActivity.class)
                .putExtra("RaceID", raceId).putExtra("currScore", currScore);
    }

    /** The question's answers once every one is laid out. */
    static GridView answers(Activity question) {
        // A child count equal to the adapter count means every answer view exists, so getChildAt
        // at any answer position is valid.
        waitFor(() -> {
            GridView grid = question.findViewById(R.id.gridView);
            return grid != null && grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount();
        });
        return question.findViewById(R.id.gridView);
    }

    /**
     * Waits for the grid first, so the lookup uses the question the screen is showing; it matches
     * questionID against the seed's QuestionId and fails the test if nothing matches.
     */
    static int rightAnswer(HighScoreQuestionActivity question) {
        answers(question);
        for (JsonElement seeded : server.seed.getAsJsonArray("raceQuestions")) {
            if (seeded.getAsJsonObject().get("QuestionId").getAsInt() == question.question.questionID) {
                return seeded.getAsJsonObject().get("CorrectAnswerIndex").getAsInt();
            }
        }
        throw new AssertionError("no such question");
    }

    /** Taps an answer and returns the screen the question screen goes on to. */
    static Intent answer(HighScoreQuestionActivity question, int position) {
        GridView grid = answers(question);
        grid.performItemClick(grid.getChildAt(position), position, position);
        return next(question);
    }

    /**
     * Returns null if the screen finished without starting another.
     */
    static Intent next(Activity activity) {
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows the screen's list shows: rank, name, score and the "open" marker. */
    static List<String> rows(Activity activity, int listId) {
        // Rows come from getView with no view to reuse, so rows scrolled out of sight are included
        // too; a row gets " offen" only when its open marker exists and is visible.
        ListView list = activity.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String open = row.findViewById(R.id.open) != null && row.findViewById(R.id.open).getVisibility() == View.VISIBLE ? " offen" : "";
            rows.add(((TextView) row.findViewById(R.id.rank)).getText() + " " + ((TextView) row.findViewById(R.id.name)).getText()
                    + " " + ((TextView) row.findViewById(R.id.points)).getText() + open);
        }
        return rows;
    }

    @Test
    public void playsARaceQuestionByQuestionUntilAWrongAnswer() {
        Player player = loggedIn("Racer");
        // 15 coins, so the race's 10 leave 5.
        player.coins = 15;
        Intent intent = race(1, "null");
        // one right answer to every type of question (1 to 8), each followed by "next"
        for (int score = 1; score <= 8; score++) {
            HighScoreQuestionActivity question = start(HighScoreQuestionActivity.class, intent);
            Intent shown = answer(question, rightAnswer(question));
            // Still 5 after every question, so the race charges once, not per question.
            assertEquals(5, player.coins); // the race's 10 coins, taken once at the start
            assertEquals(HighscoreRightAnswer.class.getName(), shown.getComponent().getClassName());
            HighscoreRightAnswer right = start(HighscoreRightAnswer.class, shown);
            final int reached = score;
            waitFor(() -> text(right, R.id.score).equals("Dein SCORE: " + reached));
            assertTrue(rows(right, R.id.listView).toString().contains(player.name + " mit " + score + " korrekten"));
            click(right.getWindow().getDecorView(), R.id.next);
            intent = next(right);
            // The score travels to the next question in the intent: after the third right answer
            // it is "3".
            assertEquals(String.valueOf(score), intent.getStringExtra("currScore"));
        }
        HighScoreQuestionActivity question = start(HighScoreQuestionActivity.class, intent);
        // Assumes four answers: with the right one at 3, the wrong tap goes to 0.
        int right = rightAnswer(question), wrongAnswer = (right + 1) % 4;
        GridView grid = answers(question);
        grid.performItemClick(grid.getChildAt(wrongAnswer), wrongAnswer, wrongAnswer);
        // After a wrong tap the right answer turns green and the tapped one red.
        waitFor(() -> shadowOf(grid.getChildAt(right).getBackground()).getCreatedFromResId() == R.drawable.relativelayout_transparent_transparent_border_green_fat);
        assertEquals(R.drawable.relativelayout_transparent_transparent_border_red_fat, shadowOf(grid.getChildAt(wrongAnswer).getBackground()).getCreatedFromResId());
        // The screen stays open during the reveal and leaves only after the three seconds pass.
        assertFalse(question.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent shown = next(question);
        assertEquals(HighscoreWrongAnswer.class.getName(), shown.getComponent().getClassName());
        HighscoreWrongAnswer wrong = start(HighscoreWrongAnswer.class, shown);
        // The eight right answers before the miss are the result.
        waitFor(() -> text(wrong, R.id.yourScore).equals("Dein Ergebnis: 8 richtige Antworten."));
        // Once the race is lost, no unsaved score is left on the server.
        assertNull(server.race.entry(1, player).unsaved);
    }

    /** Plays one right answer in a race and returns the right-answer screen. */
    static HighscoreRightAnswer rightAnswerIn(int raceId, String currScore) {
        HighScoreQuestionActivity question = start(HighScoreQuestionActivity.class, race(raceId, currScore));
        HighscoreRightAnswer right = start(HighscoreRightAnswer.class, answer(question, rightAnswer(question)));
        // The right-answer screen has loaded its score once the text starts with that label.
        waitFor(() -> text(right, R.id.score).startsWith("Dein SCORE: "));
        return right;
    }

    @Test
    public void stopSavesABetterScoreAndPauseKeepsItUnsaved() {
        Player player = loggedIn("Saver");
        HighscoreRightAnswer right = rightAnswerIn(2, "null");
        // No saved score yet, so no best score is shown.
        assertEquals(View.INVISIBLE, right.findViewById(R.id.bestScore).getVisibility());
        // Stop saves the score of 1 and closes the screen.
        click(right.getWindow().getDecorView(), R.id.stop);
        waitFor(right::isFinishing);
        HighScoreRaceActivity raceScreen = start(HighScoreRaceActivity.class, new Intent().putExtra("RaceID", 2));
        waitFor(() -> text(raceScreen, R.id.yourPlace).contains("mit 1 korrekten Antwort!"));
        // The full leaderboard lists the player second with the saved 1.
        assertTrue(rows(start(HighscoreRaceScorerOverview.class, new Intent().putExtra("RaceID", 2)), R.id.listScorer)
                .contains("#2 " + player.name + " mit 1 korrekten Antwort!"));
        assertEquals("RACE\nSTARTEN", text(raceScreen, R.id.startRace));

        // A second run of the same race, now with the saved 1 as the best.
        HighscoreRightAnswer paused = rightAnswerIn(2, "null");
        waitFor(() -> paused.findViewById(R.id.bestScore).getVisibility() == View.VISIBLE);
        assertEquals("Dein bestes Rennen bisher: 1", text(paused, R.id.bestScore));
        click(paused.getWindow().getDecorView(), R.id.stop); // 1 does not beat the saved 1: nothing happens
        assertFalse(paused.isFinishing());
        // Pause closes the screen at once and keeps the 1 open, so the race screen offers to
        // continue.
        click(paused.getWindow().getDecorView(), R.id.pause);
        assertTrue(paused.isFinishing());
        HighScoreRaceActivity again = start(HighScoreRaceActivity.class, new Intent().putExtra("RaceID", 2));
        waitFor(() -> text(again, R.id.startRace).equals("RACE\nFORTSETZEN"));
        assertEquals("Dein aktueller Score: 1", text(again, R.id.currentScore));
        // The server holds the saved 1 and, separately, the unsaved 1 from the paused run.
        assertEquals(Integer.valueOf(1), server.race.entry(2, player).saved);
        assertEquals(Integer.valueOf(1), server.race.entry(2, player).unsaved);
    }

    @Test
    public void raceOverviewListsThePublicRacesAndOpensOne() {
        Player player = loggedIn("Browser");
        // A saved score of 8 in race 1 places the player third there.
        server.race.entry(1, player).saved = 8;
        HighScoreRaceOverviewActivity overview = start(HighScoreRaceOverviewActivity.class, new Intent());
        ListView races = overview.findViewById(R.id.listHighScoreRace);
        waitFor(() -> races.getAdapter() != null && races.getChildCount() > 0);
        assertEquals(3, races.getAdapter().getCount()); // the private race is not asked for
        View first = races.getChildAt(0);
        assertEquals("Bundesliga-Marathon", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("1.: Kaiser Franz", ((TextView) first.findViewById(R.id.leader)).getText().toString());
        assertEquals("Du bist 3.!", ((TextView) first.findViewById(R.id.yourPlace)).getText().toString());
        // Tapping a row opens that race's screen with its id.
        first.performClick();
        Intent opened = shadowOf(overview).getNextStartedActivity();
        assertEquals(HighScoreRaceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("RaceID", 0));
    }

    @Test
    public void fullLeaderboardListsEveryPlayerWithRankAndOpenScores() {
        Player player = loggedIn("Looker");
        // An unsaved score of 2 gives the player's row the " offen" marker.
        server.race.entry(4, player).unsaved = 2;
        HighscoreRaceScorerOverview board = start(HighscoreRaceScorerOverview.class, new Intent().putExtra("RaceID", 4));
        assertEquals(List.of("#1 Kaiser Franz mit 5 korrekten Antworten in Folge!", "#2 " + player.name + " mit 2 korrekten Antworten in Folge! offen"),
                rows(board, R.id.listScorer));
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp") // the main screen's race list shows every row
    public void raceScreensCloseWhenTheServerRefusesTheRace() {
        // nobody is logged in, so the server answers no call
        for (Class<? extends Activity> screen : List.of(HighScoreRaceActivity.class, HighscoreRightAnswer.class, HighScoreQuestionActivity.class)) {
            // The same extras serve all three screens; each must close once its call is refused.
            Activity activity = start(screen, new Intent().putExtra("RaceID", 1).putExtra("currScore", "3"));
            waitFor(activity::isFinishing);
        }
        loggedIn("Refused");
        MainActivity main = launchMain();
        ListView races = MainScreenTest.races(main, 4);
        Common.accessToken = "abgelaufen"; // the login ran out
        // Holding the reply lets the race screen show first; once the refused reply arrives, the
        // main screen goes back to the race overview.
        CountDownLatch reply = holdCalls();
        // Child 1 is the first race row, because the code row comes first.
        races.getChildAt(1).performClick();
        waitFor(() -> MainScreenTest.screen(main) instanceof HighScoreRaceFragment);
        reply.countDown();
        waitFor(() -> MainScreenTest.screen(main) instanceof HighScoreRaceOverviewFragment);
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp") // the main screen's race list shows every row
    public void aPrivateRaceIsUnlockedByItsCode() {
        // Cleared so the stored list holds only the code entered here.
        Common.privateHighRaces.clear();
        HighscoreRacePinActivity pin = start(HighscoreRacePinActivity.class, new Intent().putExtra("Code", "ELF1954").putExtra("RaceID", 4));
        // Typing the code that matches the screen's Code extra and pressing the button closes the
        // screen and stores the code.
        type(pin, R.id.code, "ELF1954");
        click(pin.getWindow().getDecorView(), R.id.button);
        assertTrue(pin.isFinishing());
        assertEquals(List.of("ELF1954"), Common.privateHighRaces);

        // on the main screen's list also after the app was left for a moment
        loggedIn("Returner");
        Helper.SetHighscoreRacePins(pin, true); // no code entered yet
        MainActivity main = launchMain();
        ListView races = MainScreenTest.races(main, 4);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The pause and resume happen before the code is entered, so the entry must still work
        // after the screen comes back.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        MainScreenTest.enterCode(main, races, "ELF1954");
        // Once the code is accepted its entry layout is hidden.
        assertEquals(View.GONE, MainScreenTest.screen(main).getView().findViewById(R.id.layoutCode).getVisibility());
        // Five rows: the four from before plus the unlocked private race.
        waitFor(() -> races.getChildCount() == 5);
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp") // the main screen's race list shows every row
    public void aReusedRaceRowShowsNoLeaderForARaceWithoutScores() {
        loggedIn("Newcomer");
        Player franz = server.store.player("Kaiser Franz"), gerd = server.store.player("Bomber Gerd");
        server.race.entry(3, franz).saved = null; // the ended race "Hinrunde" without its two scores
        server.race.entry(3, gerd).saved = null;
        try {
            ListView races = start(HighScoreRaceOverviewActivity.class, new Intent()).findViewById(R.id.listHighScoreRace);
            waitFor(() -> races.getAdapter() != null && races.getAdapter().getCount() == 3);
            // Row 0's view is then reused for row 2, the race without scores; its leader must be
            // emptied, not left from row 0.
            View row = races.getAdapter().getView(0, null, races);
            assertEquals("", MainScreenTest.text(races.getAdapter().getView(2, row, races), R.id.leader));
            ListView list = MainScreenTest.races(launchMain(), 4); // the code row first
            // The same reuse check in the main screen's list, where the code row shifts each race
            // down by one.
            View listRow = list.getAdapter().getView(1, null, list);
            assertEquals("", MainScreenTest.text(list.getAdapter().getView(3, listRow, list), R.id.leader));
        } finally {
            // Restored in finally so later tests see the race's seeded scores.
            server.race.entry(3, franz).saved = 21;
            server.race.entry(3, gerd).saved = 18;
        }
    }

    /** Turns the screen while it loads and checks that the old screen's progress dialog closed; then lets the reply in. */
    static void turnWhileLoading(ActivityController<? extends Activity> screen, CountDownLatch reply) {
        try {
            // The held reply keeps the loading dialog open.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // After the screen is turned, the old screen's dialog must be closed; the class name
            // labels the failure.
            screen.recreate();
            assertFalse(screen.get().getClass().getSimpleName(), loading.isShowing());
        } finally {
            // Released in finally so a failed assertion cannot leave calls blocked for later
            // tests.
            reply.countDown();
        }
        settle();
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp") // the main screen's race list shows every row
    public void turningARaceScreenWhileItLoadsClosesItsProgressDialog() {
        loggedIn("Turner");
        for (Class<? extends Activity> screen : List.of(HighscoreWrongAnswer.class, HighscoreRightAnswer.class, HighScoreRaceActivity.class, HighScoreRaceOverviewActivity.class)) {
            // A new latch for each screen, since each one's reply is released inside
            // turnWhileLoading.
            CountDownLatch reply = holdCalls();
            turnWhileLoading(Robolectric.buildActivity(screen, new Intent().putExtra("RaceID", 2).putExtra("currScore", "1")).setup(), reply);
        }
        // A login date that has not run out is stored before the main screen starts.
        Common.login_expire_date = "Thu, 31 Dec 2099 00:00:00 GMT";
        Helper.setLoginDetails(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        CountDownLatch reply = holdCalls();
        // Drawer row 3 opens a screen that loads while the reply is held.
        drawerRow(main.get(), 3);
        turnWhileLoading(main, reply);
        ListView races = MainScreenTest.races(main.get(), 4); // the turned main screen starts at home
        reply = holdCalls();
        races.getChildAt(1).performClick();
        waitFor(() -> MainScreenTest.screen(main.get()) instanceof HighScoreRaceFragment);
        turnWhileLoading(main, reply); // the old race screen's reply comes after it left
    }

    /** Play billing as it answers when the player pays: the purchase goes through and can be consumed. */
    static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Prices come from the unpaid service, so the shop still lists its three packages.
         */
        final IInAppBillingService prices = new IInAppBillingService.Unpaid();
        /**
         * The last purchase token consumed, checked after a paid purchase.
         */
        String consumed;

        PaidStore() {
            // Attaching itself lets a bound client's asInterface return this object directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws android.os.RemoteException {
            return prices.getSkuDetails(apiVersion, packageName, type, skus);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            // The pending intent must be immutable or mutable on recent Android; immutable is
            // enough here, because the test builds the purchase result itself.
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Records the token and reports success, so the coins are kept.
            consumed = purchaseToken;
            return BILLING_RESPONSE_RESULT_OK;
        }
    }

    static GetCoinsActivity coinShop() {
        GetCoinsActivity shop = start(GetCoinsActivity.class, new Intent());
        ListView packages = shop.findViewById(R.id.listCoins);
        // The shop is ready once its three packages are listed.
        waitFor(() -> packages.getAdapter() != null && packages.getAdapter().getCount() == 3);
        return shop;
    }

    static void buy(GetCoinsActivity shop, int row) {
        ListView packages = shop.findViewById(R.id.listCoins);
        // No row view is passed; the click goes straight to the list's item listener.
        packages.performItemClick(null, row, row);
    }

    @Test
    public void coinsAreAddedOnlyForAPaidPurchase() {
        Player player = loggedIn("Buyer");
        GetCoinsActivity shop = coinShop();
        ListView packages = shop.findViewById(R.id.listCoins);
        assertEquals("100 Coins für 0,99 €", packages.getAdapter().getItem(0));
        assertEquals("1000 Coins für 6,99 €", packages.getAdapter().getItem(2));
        // With the default billing service the purchase does not go through, so no coins are added
        // and the shop stays open.
        buy(shop, 0);
        assertEquals("Der Kauf wurde nicht abgeschlossen. Es wurden keine Coins gutgeschrieben.", text(shop, R.id.message));
        assertFalse(shop.isFinishing());
        assertEquals(0, player.coins);

        PaidStore store = new PaidStore();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the billing intent now yields the paid store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        GetCoinsActivity paid = coinShop();
        buy(paid, 1);
        // The shop launched the purchase for a result; its request code is needed to answer it.
        ShadowActivity.IntentSenderRequest request = shadowOf(paid).getLastIntentSenderRequest();
        assertNotNull(request);
        // Purchase data for the 500-coin package with the token the store should later consume.
        Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"orderId\":\"GPA.1234\",\"productId\":\"de.360opg.apps.kickquiz.coins500\",\"purchaseToken\":\"token-1\"}");
        // onActivityResult is protected, so it is called through reflection with the shop's own
        // request code.
        ReflectionHelpers.callInstanceMethod(Activity.class, paid, "onActivityResult", ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, purchase));
        waitFor(() -> text(paid, R.id.message).equals("500 Coins wurden gutgeschrieben. Du hast jetzt 500 Coins."));
        // 500 coins credited from 0, and the purchase token consumed.
        assertEquals(500, player.coins);
        assertEquals("token-1", store.consumed);
    }
}
