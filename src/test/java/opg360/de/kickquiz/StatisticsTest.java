package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import kickquizserver.Player;

import opg360.de.kickquiz.activities.GeneralFavTeamStatisticsActivity;
import opg360.de.kickquiz.activities.GeneralFriendsStatisticsActivity;
import opg360.de.kickquiz.activities.GeneralStatisticsActivity;
import opg360.de.kickquiz.activities.GetPremiumActivity;
import opg360.de.kickquiz.activities.StatisticCenterActivity;
import opg360.de.kickquiz.activities.StatsActivity;
import opg360.de.kickquiz.activities.UserProfileActivity;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.activities.fragments.StatsFragment;
import opg360.de.kickquiz.activities.fragments.UserStatisticsActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** The statistics centre: the premium gate, my statistics, the highscore lists, a player's statistics. */
public class StatisticsTest extends AppTest {

    /** A finished duel sent as the app sends it: a starts it, then each answers its first n questions right (a in 5 s, b in 6 s). */
    static void duel(Player a, int aRight, Player b, int bRight) throws Exception {
        String tokenA = server.store.newToken(a);
        List<NameValuePair> params = Collections.singletonList(new BasicNameValuePair("OpponentUsername", b.name));
        // a's token starts the quiz against b by name. The reply carries the QuizID and the
        // questions that both players then answer with their own tokens.
        JSONObject quiz = new JSONParser().makeHttpRequestWithBearer(Common.url_start_quiz_username, "POST", params, tokenA);
        send(quiz, tokenA, aRight, 5000);
        send(quiz, server.store.newToken(b), bRight, 6000);
    }

    private static void send(JSONObject quiz, String token, int right, int ms) throws Exception {
        JSONArray questions = quiz.getJSONArray("Questions"), results = new JSONArray();
        // Seven rounds are always sent, and rounds below right are the correct ones. For example,
        // right = 5 marks rounds 0 to 4 correct with CorrectAnswerIndex and rounds 5 and 6 wrong
        // with the fixed "9".
        for (int round = 0; round < 7; round++) {
            JSONObject q = questions.getJSONObject(round);
            results.put(new JSONObject().put("RoundNumber", round).put("QQID", q.getInt("QQID")).put("Time_ms", ms).put("AnswerCorrectness", round < right ? 1 : 0)
                    .put("AnswerData", round < right ? q.getString("CorrectAnswerIndex") : "9"));
        }
        // The results go as a JSON body under the answering player's token, so they count for that
        // player.
        new JSONParser().makeJSONRequest(Common.url_set_quiz_results, "POST", new JSONObject().put("QuizID", quiz.getInt("QuizID")).put("Results", results), token);
    }

    /** Taps "STATISTIK CENTER" in the drawer; returns the statistics centre shown. */
    static View statsCentre(MainActivity main) {
        // Drawer row 5 is the statistics entry. The wait ends only once the content frame holds a
        // StatsFragment, which a player without premium never gets.
        drawerRow(main, 5);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StatsFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** From the drawer to the statistics centre, then a tap on one of its tiles; returns the screen shown. */
    static View statsTile(MainActivity main, int tile) {
        click(statsCentre(main), tile);
        // The tile's screen replaces the StatsFragment in the same content frame, so the old
        // fragment being gone means the new screen is there.
        waitFor(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StatsFragment));
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A highscore screen's list after a tap on one of its tabs (wonGames is shown first). */
    static ListView tab(View screen, int tab) {
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // The adapter from before the tap is kept so the wait can tell a newly loaded list from
        // the old one.
        Object shown = list.getAdapter();
        click(screen, tab);
        // wonGames is the tab shown first, so tapping it may keep the same adapter. For it, the
        // wait is only for rows to be laid out.
        waitFor(() -> (tab == R.id.wonGames || list.getAdapter() != shown) && list.getChildCount() > 0);
        return list;
    }

    /** The row of a highscore list that shows this name. */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows on screen are the ListView's children, indexed from the first visible position.
            // Rows off screen are built by the adapter with no recycled view.
            View row = i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition() ? list.getChildAt(i - list.getFirstVisiblePosition())
                    : list.getAdapter().getView(i, null, list);
            // Team rows label themselves in club_name and player rows in rank_name. endsWith
            // matches labels such as "1. name".
            View label = row.findViewById(R.id.club_name) != null ? row.findViewById(R.id.club_name) : row.findViewById(R.id.rank_name);
            if (((TextView) label).getText().toString().endsWith(name)) return row;
        }
        throw new AssertionError(name + " is not in the list");
    }

    static Player player(String prefix) {
        return server.store.add(new Player(unique(prefix), null, "x"));
    }

    static int color(int id) {
        // Resolves a colour resource to the int that getCurrentTextColor returns, so score colours
        // can be compared.
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void statisticsCentreOnlyForPremiumPlayers() {
        Player player = loggedIn("Gratis");
        MainActivity main = launchMain();
        drawerRow(main, 5);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Without premium the drawer entry only starts GetPremiumActivity, and the content frame
        // keeps its old fragment.
        assertEquals(GetPremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StatsFragment);

        player.premium = true; // as a paid purchase leaves the player
        assertEquals("STATISTIK CENTER", text(statsCentre(main), R.id.chooseEnemyHeader2));
        // The premium intent was already taken off the queue above, so null means nothing new was
        // started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void myStatisticsAfterThreeDuels() throws Exception {
        Player me = loggedIn("Statistiker"), rival = player("Rivale");
        // Traced: me wins 5:2 and 7:0 and loses 3:6. That gives 2 won of 3 finished, 5 + 3 + 7 =
        // 15 right of 3 × 7 = 21 answered.
        duel(me, 5, rival, 2);
        duel(rival, 6, me, 3);
        duel(me, 7, rival, 0);
        me.premium = true;
        View stats = statsTile(launchMain(), R.id.agb);
        waitFor(() -> stats.findViewById(R.id.questionsRight).getVisibility() == View.VISIBLE && stats.findViewById(R.id.gamesWon).getVisibility() == View.VISIBLE);
        assertEquals("2", text(stats, R.id.gamesWon));
        assertEquals("3", text(stats, R.id.gamesFinished));
        assertEquals("15", text(stats, R.id.questionsRight));
        assertEquals("21", text(stats, R.id.questionsAnswered));
        // won: 5 x 25 (right, 10 s early, first) = 125; lost: 3 x 19 (9 s early, second) = 57; won: 7 x 25 = 175
        assertEquals("357", text(stats, R.id.totalPoints));
        // Points per game are total points over finished games: 357 / 3 = 119, shown with two
        // decimals.
        assertEquals("119.00", text(stats, R.id.gamePoints));
    }

    @Test
    public void aNewPlayerSeesZerosNotNaN() {
        // With no finished games the average would be 0 / 0; the screen must show 0.00 instead.
        loggedIn("Neuling").premium = true;
        View stats = statsTile(launchMain(), R.id.agb);
        waitFor(() -> stats.findViewById(R.id.gamesFinished).getVisibility() == View.VISIBLE);
        assertEquals("0", text(stats, R.id.gamesFinished));
        assertEquals("0", text(stats, R.id.totalPoints));
        assertEquals("0.00", text(stats, R.id.gamePoints));
    }
    @Test
    public void highscoreListsOfAllPlayersMyFriendsAndFanTeams() throws Exception {
        Player me = loggedIn("Spitze"), friend = player("Freund"), other = player("Fremder");
        me.premium = true;
        me.favouriteTeamId = 13;
        friend.favouriteTeamId = 12;
        me.friends.add(friend.name);
        // me beats friend 7:3 and friend beats other 4:1. So me has won 1 of 1 and answered 7 of 7
        // right, and friend has won 1 of 2. other is no friend of me, so the friends list holds
        // two players.
        duel(me, 7, friend, 3);
        duel(friend, 4, other, 1);
        MainActivity main = launchMain();

        View all = statsTile(main, R.id.datenschutz);
        View mine = row(tab(all, R.id.wonGames), me.name);
        assertEquals("1. " + me.name, text(mine, R.id.rank_name));
        // Scores use a comma decimal: one place for shares and two for points, e.g. 175 points in
        // one game gives "175,00".
        assertEquals("100,0 %", text(mine, R.id.score));
        assertEquals(color(R.color.kickquiz_green), ((TextView) mine.findViewById(R.id.score)).getCurrentTextColor());
        assertEquals("100,0 %", text(row(tab(all, R.id.rightAnswers), me.name), R.id.score));
        assertEquals("175,00", text(row(tab(all, R.id.pointsGame), me.name), R.id.score));

        View friends = statsTile(main, R.id.favoritesStats);
        ListView list = tab(friends, R.id.wonGames);
        assertEquals(2, list.getAdapter().getCount());
        // The friend, at 50 %, ranks second. The child indexes match list positions because the
        // list starts at its top.
        assertEquals("2. " + friend.name, text(list.getChildAt(1), R.id.rank_name));
        assertEquals("50,0 %", text(list.getChildAt(1), R.id.score));
        assertEquals(color(R.color.black), ((TextView) list.getChildAt(1).findViewById(R.id.score)).getCurrentTextColor());
        // Tapping one's own row starts nothing. Another player's row opens that player's profile,
        // named by the userName extra.
        list.getChildAt(0).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        list.getChildAt(1).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friend.name, profile.getStringExtra("userName"));

        View fans = statsTile(main, R.id.rlFanStats);
        View arsenal = row(tab(fans, R.id.wonGames), "FC Arsenal");
        // A team row's label holds only the rank; the team's name is in club_name, which row
        // matched.
        assertEquals("1.", text(arsenal, R.id.rank_name));
        assertEquals("100,0 %", text(arsenal, R.id.score));
        assertEquals("50,0 %", text(row(tab(fans, R.id.wonGames), "FC Liverpool"), R.id.score));
        // Liverpool's fan: 157 points in two quizzes
        assertEquals("78,50", text(row(tab(fans, R.id.pointsGame), "FC Liverpool"), R.id.score));
    }

    /** Taps the answers tab, and the won games again before the answers come: the won games stay shown. */
    static void backBeforeTheAnswersCome(View screen) {
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        click(screen, R.id.rightAnswers);
        click(screen, R.id.wonGames);
        // This adapter, shown after tapping back, is what must survive; the answers list that
        // arrives later must not replace it.
        Object shown = list.getAdapter();
        // the app's background calls run one after another, so this runs once the answers have come
        callsDone();
        settle();
        assertSame(shown, list.getAdapter());
    }

    @Test
    public void aListThatComesLateStaysUnderItsOwnTab() {
        loggedIn("Wechsler").premium = true;
        MainActivity main = launchMain();
        // Each tile is reached from the same main activity, going through the drawer again each
        // time.
        for (int tile : new int[] {R.id.datenschutz, R.id.favoritesStats, R.id.rlFanStats}) {
            backBeforeTheAnswersCome(statsTile(main, tile));
        }
        for (Class<? extends Activity> older : List.of(GeneralStatisticsActivity.class, GeneralFriendsStatisticsActivity.class, GeneralFavTeamStatisticsActivity.class)) {
            // The same race is checked on the standalone statistics activities, each launched with
            // an empty intent.
            backBeforeTheAnswersCome(launch(older, new Intent()).getWindow().getDecorView());
        }
    }

    @Test
    public void aPlayersStatisticsFromTheirProfile() throws Exception {
        Player me = loggedIn("Gastgeber"), rival = player("Gegner");
        // Traced from rival's side: wins 2 and 4:2 against me, 7:0 against the third player, a 0:0
        // draw, and losses 2:5 and 1:6. That gives 5 games with 2 won. The head-to-head counts are
        // from the viewer's side: 2 won, 1 draw, 1 lost, 4 in all.
        duel(me, 5, rival, 2);
        duel(me, 6, rival, 1);
        duel(rival, 4, me, 2);
        duel(me, 0, rival, 0);
        duel(rival, 7, player("Dritter"), 0);
        UserProfileActivity profile = launch(UserProfileActivity.class, new Intent().putExtra("userName", rival.name));
        waitFor(() -> profile.findViewById(R.id.moreStats).hasOnClickListeners()); // set once the profile has loaded
        click(profile.getWindow().getDecorView(), R.id.moreStats);
        // Robolectric only records the started intent, so the test launches UserStatisticsActivity
        // with it by hand.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(rival.name, intent.getStringExtra("userName"));
        Activity stats = launch(UserStatisticsActivity.class, intent);
        waitFor(() -> text(stats.getWindow().getDecorView(), R.id.yourGamesVsLabel).endsWith(rival.name));
        View view = stats.getWindow().getDecorView();
        assertEquals("Deine Spiele gegen " + rival.name, text(view, R.id.yourGamesVsLabel));
        assertEquals("5", text(view, R.id.allGames));
        assertEquals("2", text(view, R.id.wonGames));
        assertEquals("2", text(view, R.id.won));
        assertEquals("1", text(view, R.id.draw));
        assertEquals("1", text(view, R.id.lose));
        assertEquals("4", text(view, R.id.total));
    }

    @Test
    public void aPlayersStatisticsReplyWithoutTheirName() {
        loggedIn("Frager");
        Player rival = player("Namenlos");
        // This path answers with an object that holds only QuizzesFinishedCount, so the player's
        // name is missing from the reply.
        server.route("GET", "Stats/PlayerPersonalStats/" + rival.name.replace(" ", "%20"), request -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("QuizzesFinishedCount", 3);
            return reply;
        });
        Activity stats = launch(UserStatisticsActivity.class, new Intent().putExtra("userName", rival.name));
        settle();
        // Without a name in the reply, the label keeps its bare form.
        assertEquals("Deine Spiele", text(stats.getWindow().getDecorView(), R.id.yourGamesVsLabel));
    }

    @Test
    public void olderStatisticsScreensOpen() throws Exception {
        loggedIn("Alt");
        StatsActivity stats = launch(StatsActivity.class, new Intent());
        for (int tile : new int[]{R.id.agb, R.id.datenschutz, R.id.rlFanStats, R.id.favoritesStats}) {
            click(stats.getWindow().getDecorView(), tile);
            Intent intent = shadowOf(stats).getNextStartedActivity();
            // Each tile's intent names its activity, which is loaded by class name and launched
            // with that intent.
            Activity screen = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            ListView list = screen.findViewById(R.id.listView);
            // List screens count as loaded once their adapter is set; the screen without a list
            // counts as loaded once gamesFinished shows.
            waitFor(() -> list != null ? list.getAdapter() != null : screen.findViewById(R.id.gamesFinished).getVisibility() == View.VISIBLE);
            if (list != null) {
                click(screen.getWindow().getDecorView(), R.id.back);
                assertTrue(screen.isFinishing());
            }
        }
        Activity centre = launch(StatisticCenterActivity.class, new Intent());
        click(centre.getWindow().getDecorView(), R.id.back);
        assertTrue(centre.isFinishing());
    }
}
