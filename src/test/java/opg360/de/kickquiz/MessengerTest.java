package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import kickquizserver.Player;

import opg360.de.kickquiz.activities.MessengerActivity;
import opg360.de.kickquiz.activities.MessengerOverviewAcitivty;
import opg360.de.kickquiz.activities.ResultActivity;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.activities.fragments.MessengerFragment;
import opg360.de.kickquiz.activities.fragments.MessengerOverviewFragment;
import opg360.de.kickquiz.activities.fragments.MyAccountFragment;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The messenger: write from the result screen, read and answer from the overview, no empty messages. */
public class MessengerTest extends AppTest {

    static final String NO_CHAT = "Du hast noch keinen Chat. Schreib einem Gegner \u00fcber den Nachrichten-Knopf im Spielergebnis.";

    static void logIn(Player player) {
        Common.userName = player.name;
        Common.accessToken = server.store.newToken(player);
    }

    /** A POST to the server as the app makes it, with the current player's token. */
    static JSONObject post(String url, String... params) {
        List<NameValuePair> list = new ArrayList<>();
        for (int i = 0; i < params.length; i += 2) list.add(new BasicNameValuePair(params[i], params[i + 1]));
        return new JSONParser().makeHttpRequestWithBearer(url, "POST", list, Common.accessToken);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the rows' view id the list shows. */
    static List<String> rows(View root, int id) {
        ListView list = (ListView) root.findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    static View header(MainActivity main) {
        return ((ListView) main.findViewById(R.id.left_drawer)).getChildAt(0);
    }

    /** The screen of that class in the main screen's content frame, once shown. */
    static View content(MainActivity main, Class<? extends Fragment> screen) {
        waitFor(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                && main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView() != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    static MessengerActivity openChat(String partner) {
        MessengerActivity chat = launch(MessengerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessengerActivity.class).putExtra("username", partner));
        waitFor(() -> ((ListView) chat.findViewById(R.id.listView)).getAdapter() != null);
        return chat;
    }

    /** The input beside the send button (the rows' texts above have the same id). */
    static TextView input(View root) {
        return (TextView) ((View) root.findViewById(R.id.send).getParent()).findViewById(R.id.message);
    }

    static void send(View root, String text) {
        input(root).setText(text);
        click(root, R.id.send);
        waitFor(() -> rows(root, R.id.message).contains(text));
    }

    @Test
    public void writeFromTheResultScreen() throws Exception {
        Player other = loggedIn("Gegner");
        Player me = loggedIn("Schreiber");
        int quizId = post(Common.url_start_quiz_username, "OpponentUsername", other.name).getInt("QuizID");
        ResultActivity result = launch(ResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("quizID", quizId));
        waitFor(() -> result.findViewById(R.id.message).hasOnClickListeners());
        click(result.getWindow().getDecorView(), R.id.message);
        Intent started = shadowOf(result).getNextStartedActivity();
        assertEquals(MessengerActivity.class.getName(), started.getComponent().getClassName());
        MessengerActivity chat = launch(MessengerActivity.class, started);
        waitFor(() -> chat.findViewById(R.id.noChat).getVisibility() == View.VISIBLE);
        send(chat.getWindow().getDecorView(), "Gut gespielt! Revanche?");
        assertEquals(View.GONE, chat.findViewById(R.id.noChat).getVisibility());
        assertEquals("", input(chat.getWindow().getDecorView()).getText().toString());

        logIn(other);
        MainActivity main = launchMain();
        waitFor(() -> text(header(main), R.id.messages).equals("1"));
        click(header(main), R.id.llMessages);
        View overview = content(main, MessengerOverviewFragment.class);
        waitFor(() -> rows(overview, R.id.name).equals(Arrays.asList(me.name)));
        assertEquals(Arrays.asList("Gut gespielt! Revanche?"), rows(overview, R.id.lastMessage));
        assertEquals(View.GONE, overview.findViewById(R.id.noChat).getVisibility());
    }

    @Test
    public void readAndAnswerFromTheOverview() {
        Player me = loggedIn("Schreiber");
        String myToken = Common.accessToken;
        Player other = loggedIn("Leser");
        MainActivity empty = launchMain();
        drawerRow(empty, 6);
        click(content(empty, MyAccountFragment.class), R.id.messagesRl);
        View none = content(empty, MessengerOverviewFragment.class);
        waitFor(() -> none.findViewById(R.id.noChat).getVisibility() == View.VISIBLE);
        assertEquals(NO_CHAT, text(none, R.id.noChat));

        Common.accessToken = myToken;
        post(Common.url_send_message, "ReceiverUsername", other.name, "Message", "Lust auf ein Duell?");
        logIn(other);
        MainActivity main = launchMain();
        waitFor(() -> text(header(main), R.id.messages).equals("1"));
        click(header(main), R.id.llMessages);
        View overview = content(main, MessengerOverviewFragment.class);
        waitFor(() -> rows(overview, R.id.name).equals(Arrays.asList(me.name)));
        ((ListView) overview.findViewById(R.id.listView)).getChildAt(0).performClick();
        View chat = content(main, MessengerFragment.class);
        waitFor(() -> rows(chat, R.id.message).equals(Arrays.asList("Lust auf ein Duell?")));
        send(chat, "Immer!");
        assertEquals("0", text(header(launchMain()), R.id.messages));

        logIn(me);
        MessengerActivity mine = openChat(other.name);
        waitFor(() -> rows(mine.getWindow().getDecorView(), R.id.message).equals(Arrays.asList("Lust auf ein Duell?", "Immer!")));
    }

    @Test
    public void emptyMessageIsNotSent() {
        Player other = loggedIn("Stumm");
        loggedIn("Zoegerer");
        MessengerActivity chat = openChat(other.name);
        View send = chat.findViewById(R.id.send);
        assertEquals(View.GONE, send.getVisibility());
        input(chat.getWindow().getDecorView()).setText("Hallo");
        assertEquals(View.VISIBLE, send.getVisibility());
        input(chat.getWindow().getDecorView()).setText("");
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(0, server.chat.unreadCount(other));
    }

    @Test
    public void oldOverviewOpens() {
        loggedIn("Alt");
        MessengerOverviewAcitivty overview = launch(MessengerOverviewAcitivty.class,
                new Intent(RuntimeEnvironment.getApplication(), MessengerOverviewAcitivty.class));
        waitFor(() -> overview.findViewById(R.id.noChat).getVisibility() == View.VISIBLE);
        assertEquals(NO_CHAT, text(overview.getWindow().getDecorView(), R.id.noChat));
    }

    /** A message from one player to another, sent as the app sends it. */
    static void write(Player from, Player to, String text) {
        String token = Common.accessToken;
        Common.accessToken = server.store.newToken(from);
        post(Common.url_send_message, "ReceiverUsername", to.name, "Message", text);
        Common.accessToken = token;
    }

    /**
     * Two messages sent quickly, the first still on its way, then one received: each is posted
     * once, and the list view is told of every row its adapter gets.
     */
    static void sendTwoAndReceiveOne(View root, Player me, Player other) throws Exception {
        ListView list = (ListView) root.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        CountDownLatch answers = holdCalls();
        input(root).setText("Anpfiff!");
        click(root, R.id.send);
        input(root).setText("Tor!");
        click(root, R.id.send);
        answers.countDown();
        callsDone();
        FriendsTest.inStep(list);
        waitFor(() -> rows(root, R.id.message).size() == 2);
        assertEquals(Arrays.asList("Anpfiff!", "Tor!"), rows(root, R.id.message));

        write(other, me, "Abpfiff");
        answers = holdCalls();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("chat_notification"));
        shadowOf(Looper.getMainLooper()).idle();
        answers.countDown();
        callsDone();
        FriendsTest.inStep(list);
        waitFor(() -> rows(root, R.id.message).size() == 3);
        assertEquals(Arrays.asList("Anpfiff!", "Tor!", "Abpfiff"), rows(root, R.id.message));
    }

    @Test
    public void quickMessagesAndAnAnswerWhileTheChatIsShown() throws Exception {
        Player first = loggedIn("Gegenueber");
        Player second = loggedIn("Nachbar");
        Player me = loggedIn("Eiliger");
        sendTwoAndReceiveOne(openChat(first.name).getWindow().getDecorView(), me, first);

        MainActivity main = launchMain();
        Bundle partner = new Bundle();
        partner.putString("username", second.name);
        MessengerFragment chat = new MessengerFragment();
        chat.setArguments(partner);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, chat).commitNow();
        sendTwoAndReceiveOne(content(main, MessengerFragment.class), me, second);
    }

    @Test
    public void oldOverviewTurnedWhileLoadingAndComingBack() throws Exception {
        Player first = loggedIn("Erster");
        Player second = loggedIn("Zweiter");
        Player me = loggedIn("Umworben");
        write(first, me, "Hallo");
        CountDownLatch answer = holdCalls();
        ActivityController<MessengerOverviewAcitivty> old = FriendsTest.start(MessengerOverviewAcitivty.class,
                new Intent(RuntimeEnvironment.getApplication(), MessengerOverviewAcitivty.class));
        Dialog loading = ShadowDialog.getLatestDialog();
        old.recreate();
        assertFalse(loading.isShowing());
        answer.countDown();
        View root = old.get().getWindow().getDecorView();
        waitFor(() -> rows(root, R.id.name).equals(Arrays.asList(first.name)));
        write(second, me, "Servus");
        old.pause().stop().restart().start().resume();
        callsDone();
        FriendsTest.inStep(root.findViewById(R.id.listView));
        waitFor(() -> rows(root, R.id.name).equals(Arrays.asList(second.name, first.name)));
    }

    @Test
    public void overviewTurnedWhileLoadingAndResumed() {
        Player other = loggedIn("Werber");
        Player me = loggedIn("Umworben");
        write(other, me, "Hallo");
        MainActivity turned = launchMain();
        CountDownLatch answer = holdCalls();
        click(header(turned), R.id.llMessages);
        content(turned, MessengerOverviewFragment.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        turned.recreate();
        waitFor(turned::isDestroyed);
        assertFalse(loading.isShowing());
        answer.countDown();

        MainActivity main = launchMain();
        click(header(main), R.id.llMessages);
        View overview = content(main, MessengerOverviewFragment.class);
        waitFor(() -> rows(overview, R.id.name).equals(Arrays.asList(other.name)));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        waitFor(() -> true);
        FriendsTest.inStep(overview.findViewById(R.id.listView));
        assertEquals(Arrays.asList(other.name), rows(overview, R.id.name));
    }
}
