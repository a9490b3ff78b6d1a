/*
 * Drives the duel screens through Robolectric against the test server, whose stored quizzes,
 * players and counts the tests read directly. A duel starts from an intent built by duelIntent,
 * and question() waits for each round's fragment and checks it against the question's type. play()
 * answers the seven rounds and launches the ResultActivity that the question screen starts, and
 * rounds() waits for that screen's rows. Common.userName and Common.accessToken are static and
 * shared, so the acting player must be set by loggedIn or logIn before any screen is launched.
 * Tests that change Common's URLs restore them afterwards.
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
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import kickquizserver.Player;
import kickquizserver.QuizApi;

import opg360.de.kickquiz.activities.CopyResultActivity;
import opg360.de.kickquiz.activities.ResultActivity;
import opg360.de.kickquiz.activities.RoundResultActivity;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.activities.questions.FreeTextQuestionFragment;
import opg360.de.kickquiz.activities.questions.ImageQuestionFragment;
import opg360.de.kickquiz.activities.questions.WhichMatchQuestion;
import opg360.de.kickquiz.activities.questions.WhichPlayerQuestion;
import opg360.de.kickquiz.activities.questions.WhichSeasonQuestion;
import opg360.de.kickquiz.activities.questions.WhichTeamQuestion;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.Question;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The duel: start, answer seven questions, send, see the result, round details, give up, rematch. */
@Config(qualifiers = "w360dp-h800dp")
public class DuelTest extends AppTest {

    /** The screen of each question type 1 to 7. */
    static final Class<?>[] SCREENS = {null, FreeTextQuestionFragment.class, WhichMatchQuestion.class, WhichSeasonQuestion.class,
            WhichTeamQuestion.class, FreeTextQuestionFragment.class, WhichPlayerQuestion.class, ImageQuestionFragment.class};

    /**
     * Round indicators of the question screen, indexed by round number 0 to 6; INDICATORS[round]
     * holds the points shown for that round.
     */
    static final int[] INDICATORS = {R.id.indicatorTv0, R.id.indicatorTv1, R.id.indicatorTv2, R.id.indicatorTv3,
            R.id.indicatorTv4, R.id.indicatorTv5, R.id.indicatorTv6};

    /**
     * An empty opponentUser with random true asks for any opponent; the results test adds a quizID
     * extra to this intent to resume an existing quiz instead.
     */
    static Intent duelIntent(String opponentUser, boolean random) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityQuestion.class);
        intent.putExtra("opponentUser", opponentUser);
        intent.putExtra("random", random);
        return intent;
    }

    /**
     * Switches the static identity the app reads, so every screen launched afterwards acts as this
     * player; the player must already be in the server store, which issues the new token.
     */
    static void logIn(Player player) {
        Common.userName = player.name;
        Common.accessToken = server.store.newToken(player);
    }

    /** Waits for the round's question screen, its answers laid out; checks it is the screen of the question's type. */
    static Fragment question(ActivityQuestion activity) {
        // The fragment is ready once its grid has laid out one child per adapter row and the
        // fullScreen overlay is still disabled; the overlay is enabled only after the round is
        // answered or times out.
        waitFor(() -> {
            Fragment f = activity.getFragmentManager().findFragmentById(R.id.content_frame);
            return f != null && f.getView() != null && grid(f).getAdapter() != null && grid(f).getChildCount() == grid(f).getAdapter().getCount()
                    && !f.getView().findViewById(R.id.fullScreen).isEnabled();
        });
        // Looked up again because the fragment found inside the lambda is not visible here.
        Fragment f = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // roundNumber indexes the quiz's questions, and SCREENS is indexed by the question's type;
        // slot 0 is null, so a type 0 question would fail the class check.
        Question q = activity.quiz.questions.get(activity.roundNumber);
        assertEquals(SCREENS[q.type], f.getClass());
        assertEquals(q.question, text(f.getView(), R.id.question));
        return f;
    }

    static GridView grid(Fragment f) {
        return (GridView) f.getView().findViewById(R.id.gridView);
    }

    /**
     * Child index equals adapter position here because question() waited until every row was laid
     * out.
     */
    static TextView cell(Fragment f, int position) {
        return (TextView) grid(f).getChildAt(position).findViewById(R.id.textView);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int right(ActivityQuestion activity) {
        return activity.quiz.questions.get(activity.roundNumber).correctAnswerIndex;
    }

    /**
     * Passes the position as both the position and the row id of the item click.
     */
    static void tap(Fragment f, int position) {
        grid(f).performItemClick(grid(f).getChildAt(position), position, position);
    }

    /**
     * The colour the right answer's cell turns to, whether the player answered it, missed it or
     * let the time run out.
     */
    static int green() {
        return RuntimeEnvironment.getApplication().getResources().getColor(R.color.kickquiz_green);
    }

    /** Plays all seven rounds, each answered right or wrong; returns the result screen that opens. */
    static ResultActivity play(ActivityQuestion activity, boolean right) {
        // One pass per round; the assertion below fails if the screen skipped or repeated a round.
        for (int round = 0; round < 7; round++) {
            Fragment f = question(activity);
            assertEquals(round, activity.roundNumber);
            // A wrong answer is the next index modulo 4: with the right answer at 3 it taps 0,
            // with the right answer at 1 it taps 2.
            tap(f, right ? right(activity) : (right(activity) + 1) % 4);
            // Tapping the overlay moves on to the next round.
            f.getView().findViewById(R.id.fullScreen).performClick();
        }
        // After the seventh round the question screen finishes and starts the result screen; the
        // shadow records that intent instead of opening it.
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The default of 0 makes a missing quizID extra fail, unless the quiz id itself is 0.
        assertEquals(activity.quiz.quizID, result.getIntExtra("quizID", 0));
        return launch(ResultActivity.class, result);
    }

    /** Waits until the result screen has revealed its rounds. */
    static ListView rounds(ResultActivity result) {
        ListView list = (ListView) result.findViewById(R.id.listView);
        waitFor(() -> {
            // Each wait step advances the main looper's clock by 1.2 s so the delayed reveal of
            // the rows can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
            return list.getChildCount() == 7 && result.quiz != null;
        });
        return list;
    }

    @Test
    public void startsDuelsAgainstANamedAndARandomOpponentWithSevenQuestionsOfTheirTypes() {
        Player opponent = loggedIn("Gegner");
        Player me = loggedIn("Ich");

        ActivityQuestion named = launch(ActivityQuestion.class, duelIntent(opponent.name, false));
        play(named, true);
        // The server keeps quizzes by their id, so the app's quiz id finds the stored duel.
        QuizApi.Quiz quiz = server.quiz.quizzes.get(named.quiz.quizID);
        assertEquals(me, quiz.originator);
        assertEquals(opponent, quiz.player2);
        List<Integer> types = new ArrayList<>();
        for (Question q : named.quiz.questions) types.add(q.type);
        // Every question type from 1 to 7 must appear at least once among the duel's questions.
        assertTrue(types.containsAll(List.of(1, 2, 3, 4, 5, 6, 7)));

        // No name and random true: the server chooses the opponent.
        ActivityQuestion random = launch(ActivityQuestion.class, duelIntent("", true));
        play(random, false);
        QuizApi.Quiz randomQuiz = server.quiz.quizzes.get(random.quiz.quizID);
        assertEquals(me, randomQuiz.originator);
        assertNotEquals(me, randomQuiz.player2);
        // The random opponent has not played yet, so the originator's status is waiting.
        assertEquals(QuizApi.WAITING, randomQuiz.status(me));
    }

    @Test
    public void answersTurnGreenOrRedTheTimeRunsOutAndTheIndicatorsShowThePoints() {
        Player opponent = loggedIn("Gegner");
        loggedIn("Ich");
        ActivityQuestion activity = launch(ActivityQuestion.class, duelIntent(opponent.name, false));
        // Each holds the round in which that case happened, or -1 until it has been seen.
        int timedOut = -1, wrong = -1, right = -1;
        // Rounds go on until one has timed out, one was answered wrong and one was answered right.
        while (timedOut < 0 || wrong < 0 || right < 0) {
            Fragment f = question(activity);
            int round = activity.roundNumber;
            if (timedOut < 0 && List.of(3, 4, 6).contains(activity.quiz.questions.get(round).type)) {
                // a screen with hints (season, team or player): the time runs out, the right answer shows
                long end = System.currentTimeMillis() + 60000;
                while (!f.getView().findViewById(R.id.fullScreen).isEnabled()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    assertTrue("the time did not run out", System.currentTimeMillis() < end);
                }
                // After the time runs out, the grid no longer takes answers.
                assertFalse(grid(f).isEnabled());
                timedOut = round;
            } else if (wrong < 0) {
                // The next answer modulo 4 is always wrong because each grid has four answers.
                int position = (right(activity) + 1) % 4;
                tap(f, position);
                assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.wrong_answer), cell(f, position).getCurrentTextColor());
                wrong = round;
            } else {
                tap(f, right(activity));
                right = round;
            }
            // In all three cases the right answer is marked green.
            assertEquals(green(), cell(f, right(activity)).getCurrentTextColor());
            f.getView().findViewById(R.id.fullScreen).performClick();
        }
        // The next round's screen carries the points of all earlier rounds in its indicators.
        Fragment f = question(activity);
        assertEquals("0", text(f.getView(), INDICATORS[timedOut]));
        assertEquals("0", text(f.getView(), INDICATORS[wrong]));
        int points = Integer.parseInt(text(f.getView(), INDICATORS[right]));
        // A right answer scores between 10 and 25 points depending on how fast it came; timed-out
        // and wrong rounds score 0.
        assertTrue(points >= 10 && points <= 25);
        tap(f, right(activity));
    }

    @Test
    public void resultsAreSentAndShowMineThenBothColumnsTotalsAndTheWinner() {
        Player opponent = loggedIn("Gegner");
        Player me = loggedIn("Ich");
        ActivityQuestion mine = launch(ActivityQuestion.class, duelIntent(opponent.name, false));
        ResultActivity result = play(mine, true);
        ListView list = rounds(result);
        List<String> myPoints = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            View row = list.getChildAt(i);
            // The question screen keeps the points it sent, and the result row must show the same
            // value.
            assertEquals(String.valueOf(mine.quizResult.get(i).points), text(row, R.id.resultPlayer1));
            // Times are shown with one decimal and a trailing s, such as 3.2s.
            assertTrue(text(row, R.id.time1).matches("\\d+\\.\\ds"));
            // The opponent has not played yet, so their column and their total stay empty.
            assertEquals("", text(row, R.id.resultPlayer2));
            myPoints.add(text(row, R.id.resultPlayer1));
        }
        assertEquals(me.name, text(result.getWindow().getDecorView(), R.id.player1));
        assertEquals(opponent.name, text(result.getWindow().getDecorView(), R.id.player2));
        assertEquals("", text(result.getWindow().getDecorView(), R.id.resultP2));

        // the opponent resumes the quiz from the open list and answers all wrong
        logIn(opponent);
        // The quizID extra makes the question screen resume this duel instead of starting a new
        // one.
        Intent resume = duelIntent("", false).putExtra("quizID", mine.quiz.quizID);
        ResultActivity theirs = play(launch(ActivityQuestion.class, resume), false);
        rounds(theirs);
        // On the opponent's own screen their total is in the first column, and all-wrong answers
        // give 0.
        assertEquals("0", text(theirs.getWindow().getDecorView(), R.id.resultP1));

        logIn(me);
        // Reopened from the quiz id alone, this time as the originator.
        result = launch(ResultActivity.class, new Intent().putExtra("quizID", mine.quiz.quizID));
        list = rounds(result);
        int total = 0;
        for (int i = 0; i < 7; i++) {
            // The opponent's play must not change the originator's stored points.
            assertEquals(myPoints.get(i), text(list.getChildAt(i), R.id.resultPlayer1));
            assertEquals("0", text(list.getChildAt(i), R.id.resultPlayer2));
            assertTrue(text(list.getChildAt(i), R.id.time2).matches("\\d+\\.\\ds"));
            // Example: a round worth 17 points adds 22 to the expected total.
            total += Integer.parseInt(myPoints.get(i)) + 5; // first right answer of the round
        }
        View screen = result.getWindow().getDecorView();
        assertEquals(String.valueOf(total), text(screen, R.id.resultP1));
        assertEquals("0", text(screen, R.id.resultP2));
        // The winner's total gets the green border and the loser's total gets the red one.
        assertEquals(R.drawable.relativelayout_border_green_fat, shadowOf(screen.findViewById(R.id.resultP1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.relativelayout_border_red_fat, shadowOf(screen.findViewById(R.id.resultP2).getBackground()).getCreatedFromResId());
        // The server records the win for the originator and one finished duel for the opponent.
        assertEquals(1, server.quiz.wonCount(me));
        assertEquals(1, server.quiz.finishedCount(opponent));
    }

    @Test
    public void aTapOnARoundShowsItsQuestionHintsAndAnswers() {
        Player opponent = loggedIn("Gegner");
        loggedIn("Ich");
        ActivityQuestion activity = launch(ActivityQuestion.class, duelIntent(opponent.name, false));
        ResultActivity result = play(activity, true);
        ListView list = rounds(result);
        int round = 0;
        while (activity.quiz.questions.get(round).type != 2) round++;
        list.getChildAt(round).performClick(); // the first tap shows all rounds at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The second tap opens the details of that round.
        list.getChildAt(round).performClick();
        Intent details = shadowOf(result).getNextStartedActivity();
        assertEquals(RoundResultActivity.class.getName(), details.getComponent().getClassName());
        RoundResultActivity screen = launch(RoundResultActivity.class, details);
        Question q = activity.quiz.questions.get(round);
        View view = screen.getWindow().getDecorView();
        // Rounds are numbered from 1 on this screen: round index 0 shows as Runde 1.
        assertEquals("Runde " + (round + 1), text(view, R.id.roundNumber));
        assertEquals(q.question, text(view, R.id.question));
        assertTrue(text(view, R.id.hints).contains(q.goals.get(0).score));
        // One answer per line in the grid's order, so the right answer's index picks its line.
        String[] answers = text(view, R.id.answers).split("\n");
        assertEquals(4, answers.length);
        assertTrue(answers[q.correctAnswerIndex].endsWith("(korrekt)"));
        assertTrue(answers[q.correctAnswerIndex].startsWith(q.gameAnswers.get(q.correctAnswerIndex).homeTeamName + " - "));
    }

    @Test
    public void givingUpCancelsTheQuizAndClosesTheScreen() {
        Player opponent = loggedIn("Gegner");
        Player me = loggedIn("Ich");
        ActivityQuestion activity = launch(ActivityQuestion.class, duelIntent(opponent.name, false));
        // The give-up button asks for confirmation first; only the positive button cancels the
        // duel.
        question(activity).getView().findViewById(R.id.giveUp).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Möchtest du dieses Match wirklich aufgeben?", String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        QuizApi.Quiz quiz = server.quiz.quizzes.get(activity.quiz.quizID);
        // The same quiz has a status for each side: cancelled by me for the one who gave up,
        // cancelled by the opponent for the other.
        assertEquals(QuizApi.CANCELLED_BY_ME, quiz.status(me));
        assertEquals(QuizApi.CANCELLED_BY_OPPONENT, quiz.status(opponent));
    }

    @Test
    public void aQuestionsClockStopsWhenTheDuelScreenIsGone() throws InterruptedException {
        Player opponent = loggedIn("Gegner");
        loggedIn("Ich");
        // Entries 1 to 7 of SCREENS are the question types; FreeTextQuestionFragment appears
        // twice, so the set holds six screens.
        Set<Class<?>> screens = new HashSet<>(Arrays.asList(SCREENS).subList(1, 8));
        while (!screens.isEmpty()) {
            // a new duel, left on the first question whose screen is not checked yet
            ActivityController<ActivityQuestion> controller = Robolectric.buildActivity(ActivityQuestion.class, duelIntent(opponent.name, false))
                    .create().start().postCreate(null).visible().resume();
            ActivityQuestion activity = controller.get();
            Fragment f = question(activity);
            // remove returns true only the first time a screen class is met, so answered rounds
            // are skipped until an unchecked screen comes up.
            while (!screens.remove(f.getClass())) {
                tap(f, right(activity));
                f.getView().findViewById(R.id.fullScreen).performClick();
                f = question(activity);
            }
            // The width of this bar is expected to shrink while the question's clock runs.
            View bar = f.getView().findViewById(R.id.progressIndicator);
            // The whole duel screen is taken down while the question is still open.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // The real sleeps let wall-clock timers come due, and the idles after them run
            // whatever those timers posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // Baseline width taken once the teardown has been flushed; it must not change over the
            // next 100 ms.
            int width = bar.getLayoutParams().width;
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(f.getClass().getSimpleName() + " still counts down", width, bar.getLayoutParams().width);
        }
    }

    @Test
    public void theResultScreensSayWhenTheResultsFailToLoadAndIgnoreRoundTapsWithoutTheQuestions() {
        Player opponent = loggedIn("Gegner");
        loggedIn("Ich");
        ActivityQuestion activity = launch(ActivityQuestion.class, duelIntent(opponent.name, false));
        question(activity);
        // Common's URLs are static and shared, so the originals are kept and restored in finally.
        String questionsUrl = Common.url_resume_quiz, resultsUrl = Common.url_get_quiz_results;
        Intent quiz = new Intent().putExtra("quizID", activity.quiz.quizID);
        try {
            // The result screens then cannot load the questions, while the results themselves
            // still load.
            Common.url_resume_quiz = Common.base_url + "Quiz/Unreachable";
            ResultActivity result = play(activity, true);
            ListView list = (ListView) result.findViewById(R.id.listView);
            // Unlike rounds(), this waits only for the seven rows, because the result screen gets
            // no questions here.
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
                return list.getChildCount() == 7;
            });
            settle();
            // Tapping a round twice would otherwise open its details; without the questions no
            // screen may start.
            list.getChildAt(0).performClick(); // the first tap shows all rounds at once
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.getChildAt(0).performClick();
            assertNull(shadowOf(result).getNextStartedActivity());

            CopyResultActivity copy = launch(CopyResultActivity.class, quiz);
            // The copy screen has loaded once the first round's first cell holds text.
            waitFor(() -> !text(copy.getWindow().getDecorView(), R.id.r1p1).isEmpty());
            settle();
            copy.findViewById(R.id.round1).performClick();
            assertNull(shadowOf(copy).getNextStartedActivity());

            // With the results address failing too, each result screen must report the failure.
            Common.url_get_quiz_results = Common.base_url + "Quiz/Unreachable";
            for (Class<? extends Activity> screen : List.of(ResultActivity.class, CopyResultActivity.class)) {
                // Cleared so that a toast from the previous screen cannot satisfy the wait.
                ShadowToast.reset();
                launch(screen, quiz);
                waitFor(() -> "Die Ergebnisse konnten nicht geladen werden.".equals(ShadowToast.getTextOfLatestToast()));
            }
        } finally {
            Common.url_resume_quiz = questionsUrl;
            Common.url_get_quiz_results = resultsUrl;
        }
    }

    @Test
    public void rematchStartsANewDuelAgainstTheSamePlayer() {
        Player opponent = loggedIn("Gegner");
        Player me = loggedIn("Ich");
        ActivityQuestion first = launch(ActivityQuestion.class, duelIntent(opponent.name, false));
        // The first duel is lost so that the rematch starts from the loser's result screen.
        ResultActivity result = play(first, false);
        rounds(result);
        result.findViewById(R.id.revanche).performClick();
        Intent rematch = shadowOf(result).getNextStartedActivity();
        // The rematch asks for the same opponent by name, not a random one, and the result screen
        // closes.
        assertEquals(opponent.name, rematch.getStringExtra("opponentUser"));
        assertFalse(rematch.getBooleanExtra("random", true));
        assertTrue(result.isFinishing());
        ActivityQuestion second = launch(ActivityQuestion.class, rematch);
        Fragment f = question(second);
        // A rematch is a new quiz on the server, not the old one reopened.
        assertNotEquals(first.quiz.quizID, second.quiz.quizID);
        QuizApi.Quiz quiz = server.quiz.quizzes.get(second.quiz.quizID);
        assertEquals(me, quiz.originator);
        assertEquals(opponent, quiz.player2);
        tap(f, right(second));
    }

    @Test
    public void aFanDuelFindsAFanOfTheClubAndAnUnknownOpponentClosesTheScreen() {
        Player fan = loggedIn("Fan");
        // Only this player's favourite club is set to 23, so the club duel against 23 must pick a
        // player with that club.
        fan.favouriteTeamId = 23;
        Player me = loggedIn("Ich");
        // For club 99 only a different opponent is required, not a fan of that club.
        for (int club : new int[]{23, 99}) {
            // A club duel carries only the club extra, with no opponent name.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityQuestion.class).putExtra("club", club);
            ActivityQuestion activity = launch(ActivityQuestion.class, intent);
            Fragment f = question(activity);
            Player opponent = server.quiz.quizzes.get(activity.quiz.quizID).player2;
            assertNotEquals(me, opponent);
            if (club == 23) assertEquals(Integer.valueOf(23), opponent.favouriteTeamId);
            tap(f, right(activity));
        }
        // A unique name that no stored player has, so the duel cannot start; the screen shows a
        // toast and closes.
        ActivityQuestion unknown = launch(ActivityQuestion.class, duelIntent(unique("Niemand"), false));
        waitFor(unknown::isFinishing);
        assertEquals("Das Spiel konnte nicht gestartet werden.", ShadowToast.getTextOfLatestToast());
    }
}
