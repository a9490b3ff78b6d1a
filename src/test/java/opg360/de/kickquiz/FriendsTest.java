/*
 * Drives the search, friends and profile screens through Robolectric against the test server,
 * whose stored players and friend lists the tests change and read directly. Players are added to
 * the server store, and following is checked both by the row's mark and by the acting player's
 * friend list. Some server answers are held with the latch from holdCalls and released by counting
 * it down, so the screens can be checked while a load is still running and across restarts and
 * recreation. Helpers chain: search() types into the toolbar search, profile() opens the first
 * result, and rows() waits for a list to be laid out before reading it.
 */
package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import kickquizserver.Player;

import opg360.de.kickquiz.activities.ChooseFriendActivity;
import opg360.de.kickquiz.activities.MyFriendsActivity;
import opg360.de.kickquiz.activities.SearchActivity;
import opg360.de.kickquiz.activities.ShareEmailActivity;
import opg360.de.kickquiz.activities.UserProfileActivity;
import opg360.de.kickquiz.activities.fragments.FriendsFragment;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.activities.fragments.SearchFragment;
import opg360.de.kickquiz.activities.fragments.UserProfileFragment;
import opg360.de.kickquiz.activities.fragments.UserStatisticsActivity;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Friends and players: search, follow and unfollow, a player's friends list and profile, invite by e-mail. */
public class FriendsTest extends AppTest {

    static Player player(String name) {
        // Spaces are removed from the unique part so it fits inside an e-mail address; the
        // password is the same for every test player.
        return server.store.add(new Player(name, unique("p").replace(" ", "") + "@kickquiz.example", "geheim123"));
    }

    /** The main screen's toolbar search, with the text typed and the search's answer shown. */
    static SearchActivity search(String text) {
        MainActivity main = launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // The toolbar's search item starts SearchActivity; the shadow records that intent and it
        // is launched by hand.
        SearchActivity search = launch(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        find(search.getWindow().getDecorView(), text);
        return search;
    }

    /**
     * Types into the search field, lets the 1 s pause pass and waits for the answer; while the
     * answer is on the way, the earlier rows stay in step with the list.
     */
    static void find(View root, String text) {
        // The search answer is held until the list has been checked mid-load.
        CountDownLatch answer = holdCalls();
        ((TextView) root.findViewById(R.id.editTextSearch)).setText(text);
        // Advancing the clock by one second lets the search's pause end, so the request is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        inStep(root.findViewById(R.id.listUsers));
        answer.countDown();
        // The loading dialog closes once the released answer has been shown.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The list view was told of every change of its adapter's rows (else its next layout throws). */
    static void inStep(View list) {
        Adapter adapter = ((ListView) list).getAdapter();
        // An adapter that is not set yet counts as zero rows.
        assertEquals(((ListView) list).getCount(), adapter == null ? 0 : adapter.getCount());
    }

    /** Starts a screen as AppTest.launch does, keeping its controller. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // The lifecycle steps are done by hand so tests can pause, restart or recreate the screen
        // later.
        return Robolectric.buildActivity(screen, intent).create().start().postCreate(null).visible().resume();
    }

    /** The shown rows of a list, once it has laid them out. */
    static List<View> rows(ListView list) {
        // Waits for one laid-out child per adapter row, so positions in the returned list match
        // the adapter.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(text(row, R.id.name));
        return names;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The follow mark of a row: R.drawable.check or R.drawable.plus. */
    static int mark(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.checkBox)).getDrawable()).getCreatedFromResId();
    }

    static Intent started(Activity from, Class<?> to) {
        // Fails if the screen started another activity than the one expected.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T follow(Activity from, Class<T> to) {
        return launch(to, started(from, to));
    }

    /** The player's profile, opened from the search list, its details shown. */
    static UserProfileActivity profile(String name) {
        SearchActivity search = search(name);
        // The name is unique, so the first row of the results is the wanted player.
        rows((ListView) search.findViewById(R.id.listUsers)).get(0).performClick();
        UserProfileActivity profile = follow(search, UserProfileActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return profile;
    }

    @Test
    public void searchPlayersFromTheToolbar() {
        Player me = loggedIn("Sucher");
        // One key shared by both names, so a search for it finds just these two players.
        String key = unique("x").substring(2);
        Player franz = player("Franz " + key + "bauer");
        Player gerd = player(key + " Netzer");
        me.friends.add(gerd.name);
        SearchActivity search = search(key);
        ListView list = (ListView) search.findViewById(R.id.listUsers);
        assertEquals(View.VISIBLE, search.findViewById(R.id.llIntent).getVisibility());
        // The followed player is expected first, although he was added to the store second.
        assertEquals(Arrays.asList(gerd.name, franz.name), names(list));
        assertEquals(R.drawable.check, mark(rows(list).get(0)));
        assertEquals(R.drawable.plus, mark(rows(list).get(1)));

        // Only "Franz <key>bauer" contains "z <key>"; Gerd's name starts with the key itself.
        find(search.getWindow().getDecorView(), "z " + key);
        assertEquals(Collections.singletonList(franz.name), names(list));

        // Empty text clears the list and hides the llIntent area again.
        find(search.getWindow().getDecorView(), "");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.llIntent).getVisibility());
    }

    @Test
    public void followAndUnfollowFromSearchAndFriendsList() {
        Player me = loggedIn("Fan");
        String key = unique("x").substring(2);
        Player star = player("Gerd " + key);
        Player pal = player("Paul " + key);
        star.friends.add(pal.name);

        SearchActivity search = search(star.name);
        View row = rows((ListView) search.findViewById(R.id.listUsers)).get(0);
        // The mark changes at once, while the server's friend list changes only when the request
        // is done, so that is waited for.
        click(row, R.id.checkBox);
        assertEquals(R.drawable.check, mark(row));
        waitFor(() -> me.friends.contains(star.name));
        click(row, R.id.checkBox);
        assertEquals(R.drawable.plus, mark(row));
        waitFor(() -> !me.friends.contains(star.name));

        // The second part follows a player from another player's friends list, reached through
        // that player's profile.
        UserProfileActivity profile = profile(star.name);
        click(profile.getWindow().getDecorView(), R.id.buttonFriends);
        FriendsFragment friends = follow(profile, FriendsFragment.class);
        row = rows((ListView) friends.findViewById(R.id.listFriends)).get(0);
        assertEquals(pal.name, text(row, R.id.name));
        click(row, R.id.checkBox);
        assertEquals(R.drawable.check, mark(row));
        waitFor(() -> me.friends.contains(pal.name));
        click(row, R.id.checkBox);
        assertEquals(R.drawable.plus, mark(row));
        waitFor(() -> !me.friends.contains(pal.name));
    }

    @Test
    public void seeAPlayersFriendsFiltered() {
        Player me = loggedIn("Zuschauer");
        String key = unique("x").substring(2);
        Player kaiser = player("Kaiser " + key);
        for (String name : new String[]{"Anna ", "Johann ", "Hans "}) kaiser.friends.add(player(name + key).name);
        me.friends.add("Hans " + key);

        UserProfileActivity profile = profile(kaiser.name);
        click(profile.getWindow().getDecorView(), R.id.buttonFriends);
        FriendsFragment friends = follow(profile, FriendsFragment.class);
        ListView list = (ListView) friends.findViewById(R.id.listFriends);
        // The list keeps the order in which the friends were added.
        assertEquals(Arrays.asList("Anna " + key, "Johann " + key, "Hans " + key), names(list));
        assertEquals(R.drawable.plus, mark(rows(list).get(0)));
        // Only Hans is followed by the acting player, so his row shows the check mark.
        assertEquals(R.drawable.check, mark(rows(list).get(2)));

        // The filter is case-sensitive: "ann" matches "Johann" but not "Anna".
        type(friends, R.id.editTextFavorites, "ann");
        assertEquals(Collections.singletonList("Johann " + key), names(list));
        type(friends, R.id.editTextFavorites, "");
        assertEquals(3, names(list).size());
    }

    /** A duel the winner wins by one right answer, played through the server. */
    static void duel(Player winner, Player loser) throws Exception {
        JSONParser http = new JSONParser();
        String token = server.store.newToken(winner);
        // The winner starts a quiz against the loser by user name.
        JSONObject quiz = http.makeHttpRequestWithBearer(Common.url_start_quiz_username, "POST",
                Collections.singletonList(new BasicNameValuePair("OpponentUsername", loser.name)), token);
        JSONObject question = quiz.getJSONArray("Questions").getJSONObject(0);
        // Round 0 answered with the correct index in 3000 ms, sent as the winner's only result.
        JSONObject round = new JSONObject().put("RoundNumber", 0).put("QQID", question.getInt("QQID"))
                .put("AnswerData", question.getString("CorrectAnswerIndex")).put("Time_ms", 3000);
        http.makeJSONRequest(Common.url_set_quiz_results, "POST", new JSONObject().put("QuizID", quiz.getInt("QuizID"))
                .put("Results", new JSONArray().put(round)), token);
        // The loser sends no rounds at all, which closes the duel with the winner ahead.
        http.makeJSONRequest(Common.url_set_quiz_results, "POST", new JSONObject().put("QuizID", quiz.getInt("QuizID"))
                .put("Results", new JSONArray()), server.store.newToken(loser));
    }

    @Test
    public void openAPlayersProfileAndChallengeThem() throws Exception {
        Player me = loggedIn("Herausforderer");
        Player kalle = player(unique("Kalle"));
        kalle.picture = new byte[]{1, 2, 3};
        kalle.favouriteTeamId = 2;
        kalle.friends.add(me.name);
        // The duel gives Kalle one win out of one game on his profile.
        duel(kalle, me);

        UserProfileActivity profile = profile(kalle.name);
        View root = profile.getWindow().getDecorView();
        assertEquals(kalle.name, text(root, R.id.playerName));
        assertEquals("1", root.findViewById(R.id.playerImage).getTag());
        assertEquals("Insgesamt hat " + kalle.name + " 1 von 1 Spielen gewonnen.", text(root, R.id.awardText));
        // Kalle's only friend is the acting player, so the count is 1.
        assertEquals(kalle.name + " hat aktuell 1 Spieler auf seiner Favoritenliste.", text(root, R.id.friendsText));
        // Favourite team id 2 is shown as this club's name.
        assertEquals("Borussia Dortmund", text(root, R.id.club));

        click(root, R.id.newQuiz);
        Intent duel = started(profile, ActivityQuestion.class);
        assertEquals(kalle.name, duel.getStringExtra("opponentUser"));
        assertFalse(duel.getBooleanExtra("random", true));
        launch(ActivityQuestion.class, duel);
        // The acting player already has the earlier duel, so the new one is the second quiz in the
        // list.
        waitFor(() -> server.quiz.quizzesOf(me).size() == 2);
        assertEquals(kalle, server.quiz.quizzesOf(me).get(1).player2);

        click(root, R.id.buttonFriends);
        // Both buttons pass the profile's user name on to the screen they start.
        assertEquals(kalle.name, started(profile, FriendsFragment.class).getStringExtra("userName"));
        click(root, R.id.moreStats);
        assertEquals(kalle.name, started(profile, UserStatisticsActivity.class).getStringExtra("userName"));
    }

    @Test
    public void inviteAFriendByEmail() {
        Player me = loggedIn("Werber");
        MainActivity main = launchMain();
        // Opens drawer row 2, the screen holding the share button.
        drawerRow(main, 2);
        click(main.getWindow().getDecorView(), R.id.share);
        // Item 1 of the share dialog chooses the e-mail invitation.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShareEmailActivity share = follow(main, ShareEmailActivity.class);

        // An address without an @ is rejected with an alert, and no invitation reaches the server.
        type(share, R.id.email, "freund-at-kickquiz");
        click(share.getWindow().getDecorView(), R.id.share);
        assertEquals("Bitte gib eine gülige E-Mail-Adresse an.", waitForAlert());
        assertTrue(server.social.invitations.stream().noneMatch(i -> i.get("Username").getAsString().equals(me.name)));

        // A valid address is sent, and the server stores it together with the sender's user name.
        type(share, R.id.email, "freund@kickquiz.example");
        click(share.getWindow().getDecorView(), R.id.share);
        assertEquals("E-Mail wurde erfolgreich versandt.", waitForAlert());
        assertTrue(server.social.invitations.stream().anyMatch(i -> i.get("Username").getAsString().equals(me.name)
                && i.get("Email").getAsString().equals("freund@kickquiz.example")));
    }

    @Test
    public void olderCopiesOpen() {
        Player me = loggedIn("Alt");
        Player uwe = player(unique("Uwe"));
        me.friends.add(uwe.name);

        MainActivity main = launchMain();
        // SearchFragment runs inside the main screen; its search field and list are looked up from
        // the content frame.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SearchFragment()).commitNow();
        find(main.findViewById(R.id.content_frame), "Uwe");
        // A second search narrows the results to the exact name.
        find(main.findViewById(R.id.content_frame), uwe.name);
        View row = rows((ListView) main.findViewById(R.id.listUsers)).get(0);
        // The player already follows Uwe, so the first tap unfollows him and the second follows
        // him again.
        click(row, R.id.checkBox);
        waitFor(() -> !me.friends.contains(uwe.name));
        click(row, R.id.checkBox);
        waitFor(() -> me.friends.contains(uwe.name));
        // Tapping the row opens the profile fragment in the same content frame.
        row.performClick();
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return f instanceof UserProfileFragment && f.getView() != null && uwe.name.equals(text(f.getView(), R.id.playerName));
        });

        MyFriendsActivity myFriends = launch(MyFriendsActivity.class, new Intent(main, MyFriendsActivity.class).putExtra("userName", me.name));
        assertEquals(Collections.singletonList(uwe.name), names((ListView) myFriends.findViewById(R.id.listFriends)));

        ChooseFriendActivity choose = launch(ChooseFriendActivity.class, new Intent(main, ChooseFriendActivity.class));
        rows((ListView) choose.findViewById(R.id.listFriends)).get(0).performClick();
        // Choosing a friend starts a duel against that friend.
        assertEquals(uwe.name, started(choose, ActivityQuestion.class).getStringExtra("opponentUser"));

        // Unfollowing works from MyFriendsActivity's list too.
        click(rows((ListView) myFriends.findViewById(R.id.listFriends)).get(0), R.id.checkBox);
        waitFor(() -> !me.friends.contains(uwe.name));
    }

    /**
     * The three friends-list screens, each opened with a userName extra and showing its list in
     * listFriends.
     */
    static final List<Class<? extends Activity>> FRIENDS_LISTS = Arrays.asList(MyFriendsActivity.class, ChooseFriendActivity.class, FriendsFragment.class);

    @Test
    public void friendsListsReloadWhenComingBack() throws Exception {
        Player me = loggedIn("Heimkehrer");
        Player uwe = player(unique("Uwe"));
        Player udo = player(unique("Udo"));
        me.friends.add(uwe.name);
        for (Class<? extends Activity> screen : FRIENDS_LISTS) {
            // Removed again so that each screen first shows only Uwe.
            me.friends.remove(udo.name);
            ActivityController<? extends Activity> list = start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("userName", me.name));
            ListView friends = (ListView) list.get().findViewById(R.id.listFriends);
            assertEquals(Collections.singletonList(uwe.name), names(friends));

            // Udo is added while the screen is shown, so only a reload on return can show him.
            me.friends.add(udo.name);
            CountDownLatch answer = holdCalls();
            // Taking the screen to the background and back triggers the reload; the reload's
            // answer is held.
            list.pause().stop().restart().start().resume();
            // The list must stay consistent with its adapter before and after the held answer
            // arrives.
            inStep(friends);
            answer.countDown();
            callsDone();
            inStep(friends);
            waitFor(() -> friends.getAdapter().getCount() == 2);
            assertEquals(Arrays.asList(uwe.name, udo.name), names(friends));
        }
    }

    @Test
    public void turnFriendsListsWhileLoadingWithAFilter() {
        Player me = loggedIn("Dreher");
        Player uwe = player(unique("Uwe"));
        me.friends.add(uwe.name);
        for (Class<? extends Activity> screen : FRIENDS_LISTS) {
            CountDownLatch answer = holdCalls();
            ActivityController<? extends Activity> list = start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("userName", me.name));
            // The loading dialog shown while the held list load waits.
            Dialog loading = ShadowDialog.getLatestDialog();
            ((EditText) list.get().findViewById(screen == ChooseFriendActivity.class ? R.id.editTextSearch : R.id.editTextFavorites)).setText("Uw");
            // Recreating during the load must close the old loading dialog.
            list.recreate();
            assertFalse(loading.isShowing());
            answer.countDown();
            // Once the answer is released, the recreated screen shows the list filtered by "Uw".
            assertEquals(Collections.singletonList(uwe.name), names((ListView) list.get().findViewById(R.id.listFriends)));
        }
    }

    @Test
    public void turnAProfileWhileLoading() {
        loggedIn("Dreher");
        Bundle kalle = new Bundle();
        kalle.putString("userName", player(unique("Kalle")).name);
        UserProfileFragment profile = new UserProfileFragment();
        profile.setArguments(kalle);
        MainActivity main = launchMain();
        // The profile's load is held so the main screen is recreated while the load is still
        // running.
        CountDownLatch answer = holdCalls();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, profile).commitNow();
        Dialog loading = ShadowDialog.getLatestDialog();
        main.recreate();
        waitFor(main::isDestroyed);
        assertFalse(loading.isShowing());
        answer.countDown();
        // The late answer reaches a destroyed screen; letting it run out shows it does not fail.
        settle();
    }

    @Test
    public void leaveTheSearchWithinTheSecond() {
        loggedIn("Eilig");
        ActivityController<SearchActivity> search = start(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // Typing starts the one-second pause before the search is sent.
        type(search.get(), R.id.editTextSearch, "Franz");
        search.pause().stop().destroy();
        MainActivity main = launchMain();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SearchFragment()).commitNow();
        type(main, R.id.editTextSearch, "Franz");
        // The search fragment is replaced by an empty one before its pause ends.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment()).commitNow();
        int shown = ShadowDialog.getShownDialogs().size();
        // Once the pause has passed, no new dialog may appear, because neither left search may
        // still send its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
