package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import kickquizserver.Player;
import kickquizserver.QuizApi;

import opg360.de.kickquiz.activities.LoginNewNoBackPressActivity;
import opg360.de.kickquiz.activities.fragments.MainActivity;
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

import java.util.Arrays;
import java.util.Date;

/** The main screen: start and login gate, home, drawer, log out, new duel, my games, the race list. */
@Config(qualifiers = "w400dp-h1400dp")
public class MainScreenTest extends AppTest {

    /** Both players' rounds of a quiz: the first `right` of them answered right. */
    static void played(QuizApi.Quiz quiz, Player player, int right) {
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
        QuizApi.Quiz quiz = server.quiz.newQuiz(QuizApi.TYPE_NAMED, me, other);
        played(quiz, me, mine);
        played(quiz, other, theirs);
        return quiz;
    }

    static Player other(String prefix) {
        return server.store.add(new Player(unique(prefix), null, "geheim"));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Fragment screen(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startLoggedOutOpensTheLoginThenHomeShowsCountersResultsAndNews() {
        Player me = server.store.add(new Player(unique("Heim"), null, "geheim123"));
        Player other = other("Gast");
        finished(me, other, 2, 5);             // lost
        finished(me, other, 4, 4);             // draw
        finished(me, other, 6, 1);             // won, the newest
        server.quiz.newQuiz(QuizApi.TYPE_NAMED, other, me); // open for me
        new JSONParser().makeHttpRequestWithBearer(Common.url_send_message, "POST", Arrays.<NameValuePair>asList(
                new BasicNameValuePair("ReceiverUsername", me.name), new BasicNameValuePair("Message", "Revanche?")), server.store.newToken(other));

        Helper.setLoginDetails(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.create().start().postCreate(null).visible().resume().get();
        waitFor(() -> true);
        assertEquals(LoginNewNoBackPressActivity.class.getName(), next(main));
        controller.pause().stop();
        Activity login = launch(LoginNewNoBackPressActivity.class, new Intent());
        type(login, R.id.username, me.name);
        type(login, R.id.password, "geheim123");
        click(login.getWindow().getDecorView(), R.id.signIn);
        waitFor(login::isFinishing);
        controller.restart().resume();

        View home = screen(main).getView();
        waitFor(() -> text(home, R.id.openGames).equals("1"));
        assertEquals("3", text(home, R.id.finishedGames));
        assertEquals("1", text(home, R.id.unreadMessages));
        assertEquals("G", text(home, R.id.gv1));
        assertEquals("U", text(home, R.id.gv2));
        assertEquals("V", text(home, R.id.gv3));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.gv4).getVisibility());
        ListView news = home.findViewById(R.id.list_news);
        waitFor(() -> news.getChildCount() == 4);
        assertEquals("Der FC Bayern holt die 33. Meisterschaft und feiert auf dem Marienplatz.", text(news.getChildAt(0), R.id.text));
        assertEquals("20-05-2024", text(news.getChildAt(0), R.id.date));
    }

    @Test
    public void aStoredLoginIsRenewedAndARefusedOneLeadsToTheLogin() {
        Player me = loggedIn("Treu");
        String stored = Common.accessToken;
        server.quiz.newQuiz(QuizApi.TYPE_NAMED, other("Gast"), me);
        MainActivity main = launchMain();
        View home = screen(main).getView();
        waitFor(() -> text(home, R.id.openGames).equals("1"));
        assertNull(next(main));
        assertNotEquals(stored, Common.accessToken);
        assertEquals(me, server.store.playerByToken(Common.accessToken));
        assertEquals(Common.accessToken, RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).getString("bearer", ""));

        me.password = "anderswo-geaendert";
        MainActivity refused = launchMain();
        waitFor(() -> Common.accessToken.isEmpty());
        waitFor(() -> true);
        assertEquals(LoginNewNoBackPressActivity.class.getName(), next(refused));
        Helper.getLoginDetails(refused);
        assertEquals("", Common.userName);
        assertEquals("", Common.accessToken);
    }
}
