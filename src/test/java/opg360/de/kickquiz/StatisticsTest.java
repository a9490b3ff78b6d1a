package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import kickquizserver.Player;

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
        JSONObject quiz = new JSONParser().makeHttpRequestWithBearer(Common.url_start_quiz_username, "POST", params, tokenA);
        send(quiz, tokenA, aRight, 5000);
        send(quiz, server.store.newToken(b), bRight, 6000);
    }

    private static void send(JSONObject quiz, String token, int right, int ms) throws Exception {
        JSONArray questions = quiz.getJSONArray("Questions"), results = new JSONArray();
        for (int round = 0; round < 7; round++) {
            JSONObject q = questions.getJSONObject(round);
            results.put(new JSONObject().put("RoundNumber", round).put("QQID", q.getInt("QQID")).put("Time_ms", ms).put("AnswerCorrectness", round < right ? 1 : 0)
                    .put("AnswerData", round < right ? q.getString("CorrectAnswerIndex") : "9"));
        }
        new JSONParser().makeJSONRequest(Common.url_set_quiz_results, "POST", new JSONObject().put("QuizID", quiz.getInt("QuizID")).put("Results", results), token);
    }

    /** Taps "STATISTIK CENTER" in the drawer; returns the statistics centre shown. */
    static View statsCentre(MainActivity main) {
        drawerRow(main, 5);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StatsFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** From the drawer to the statistics centre, then a tap on one of its tiles; returns the screen shown. */
    static View statsTile(MainActivity main, int tile) {
        click(statsCentre(main), tile);
        waitFor(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StatsFragment));
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of a highscore list that shows this name, once the list is loaded. */
    static View row(ListView list, String name) {
        waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition() ? list.getChildAt(i - list.getFirstVisiblePosition())
                    : list.getAdapter().getView(i, null, list);
            View label = row.findViewById(R.id.club_name) != null ? row.findViewById(R.id.club_name) : row.findViewById(R.id.rank_name);
            if (((TextView) label).getText().toString().endsWith(name)) return row;
        }
        throw new AssertionError(name + " is not in the list");
    }

    static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void statisticsCentreOnlyForPremiumPlayers() {
        Player player = loggedIn("Gratis");
        MainActivity main = launchMain();
        drawerRow(main, 5);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(GetPremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StatsFragment);

        player.premium = true; // as a paid purchase leaves the player
        assertEquals("STATISTIK CENTER", text(statsCentre(main), R.id.chooseEnemyHeader2));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void myStatisticsAfterThreeDuels() throws Exception {
        Player me = loggedIn("Statistiker"), rival = server.store.add(new Player(unique("Rivale"), null, "x"));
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
        assertEquals("119.00", text(stats, R.id.gamePoints));
    }

    @Test
    public void aNewPlayerSeesZerosNotNaN() {
        loggedIn("Neuling").premium = true;
        View stats = statsTile(launchMain(), R.id.agb);
        waitFor(() -> stats.findViewById(R.id.gamesFinished).getVisibility() == View.VISIBLE);
        assertEquals("0", text(stats, R.id.gamesFinished));
        assertEquals("0", text(stats, R.id.totalPoints));
        assertEquals("0.00", text(stats, R.id.gamePoints));
    }
}
