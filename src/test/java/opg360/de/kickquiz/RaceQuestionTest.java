/*
 * Tests the race question screen with one fresh screen per question of race 2, whose questions
 * arrive in type order, so each loop pass checks that the question's type equals the loop counter.
 * The helpers find the fragment on screen, tap an answer once the grid is laid out, deliver
 * finished background calls, and advance the main looper's clock. The three tests cover three
 * cases: a failed answer check or picture load ends the question with a toast; a countdown that
 * runs out while ticks are queued sends a single answer; and leaving the screen stops both the
 * countdown and the delayed switch to the wrong-answer screen.
 */
package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import opg360.de.kickquiz.activities.HighscoreWrongAnswer;
import opg360.de.kickquiz.activities.highscorequestions.HighScoreQuestionActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The race's question screens, one of each type (race 2 asks them in the order of their types, 1 to 8). */
public class RaceQuestionTest extends AppTest {

    /**
     * The tests read this fragment's private "timer" and "millisUntilFinish" fields through
     * reflection, so it must be the one in content_frame.
     */
    static Fragment shown(HighScoreQuestionActivity question) {
        return question.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Waits through RaceTest.answers first, so the child at the position exists; the position is
     * also passed as the item id.
     */
    static void tap(HighScoreQuestionActivity question, int position) {
        GridView grid = RaceTest.answers(question);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** Waits until every background call started so far has answered, and delivers the answers. */
    static void drain() {
        // The replies must be in before the looper idles, or idling would find nothing posted to
        // deliver.
        callsDone();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling for a span of the fake clock runs delayed posts due within it, such as a screen
     * switch scheduled after an answer is shown.
     */
    static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    @Test
    public void anAnswerThatCannotBeCheckedOrAPictureThatDoesNotLoadEndTheQuestionWithAnError() {
        loggedIn("Offline");
        // Kept so the valid token can be put back after each refused check.
        String token = Common.accessToken;
        for (int type = 1; type <= 8; type++) {
            HighScoreQuestionActivity question = RaceTest.start(HighScoreQuestionActivity.class, RaceTest.race(2, "null"));
            int right = RaceTest.rightAnswer(question);
            assertEquals(type, question.question.type);
            Common.accessToken = "abgelaufen"; // the check is refused: no reply to read
            tap(question, right);
            drain();
            // Restored right after the reply is delivered, so the next pass can start its
            // question.
            Common.accessToken = token;
            assertTrue(question.isFinishing());
            assertEquals("Die Antwort konnte nicht geprüft werden.", ShadowToast.getTextOfLatestToast());
            // Three seconds cover any delayed switch, so a null next activity shows that the error
            // ended the question without going on.
            idleSeconds(3);
            assertNull(shadowOf(question).getNextStartedActivity());
        }

        // the picture question (7) again, its picture missing on the server
        for (int other = 1; other <= 6; other++) {
            assertNotNull(new JSONParser().makeHttpRequestWithBearer(Common.url_get_next_question_high_race + "/2", "GET", null, Common.accessToken));
        }
        JsonObject pictureQuestion = null;
        // If several seeded questions had type 7, the last one would win.
        for (JsonElement seeded : server.seed.getAsJsonArray("raceQuestions")) {
            if (seeded.getAsJsonObject().get("Type").getAsInt() == 7) pictureQuestion = seeded.getAsJsonObject();
        }
        String picture = pictureQuestion.get("QuestionImageURL").getAsString();
        // The prefixed path makes the picture missing on the server while the question itself
        // stays the same.
        pictureQuestion.addProperty("QuestionImageURL", "fehlt/" + picture);
        try {
            HighScoreQuestionActivity question = RaceTest.start(HighScoreQuestionActivity.class, RaceTest.race(2, "null"));
            // No answer is tapped: the screen has to end on its own once the picture fails.
            waitFor(question::isFinishing);
            assertEquals(7, question.question.type);
            assertEquals("Das Bild konnte nicht geladen werden.", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so later tests see the original path even if an assertion fails.
            pictureQuestion.addProperty("QuestionImageURL", picture);
        }
    }

    @Test
    public void theTimeRunningOutWhileTheScreenIsBusySendsOneAnswer() throws InterruptedException {
        loggedIn("Busy");
        for (int type = 1; type <= 8; type++) {
            HighScoreQuestionActivity question = RaceTest.start(HighScoreQuestionActivity.class, RaceTest.race(2, "null"));
            GridView grid = RaceTest.answers(question);
            assertEquals(type, question.question.type);
            Fragment shown = shown(question);
            waitFor(() -> ReflectionHelpers.getField(shown, "timer") != null); // the picture question's starts with its picture
            // With 10 ms left, the next tick finishes the countdown.
            ReflectionHelpers.setField(shown, "millisUntilFinish", 10L);
            Thread.sleep(300); // the ticks queue up unhandled: the first of them ends the time
            // A disabled grid shows the time-out answer was taken.
            waitFor(() -> !grid.isEnabled());
            drain();
            idleSeconds(3);
            // Exactly one wrong-answer screen and no toast: the queued ticks neither sent a second
            // answer nor raised an error.
            Intent next = shadowOf(question).getNextStartedActivity();
            assertEquals(HighscoreWrongAnswer.class.getName(), next.getComponent().getClassName());
            assertNull(shadowOf(question).getNextStartedActivity());
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void leavingAQuestionStopsItsCountdownAndTheWrongAnswerScreen() throws InterruptedException {
        loggedIn("Leaver");
        for (int type = 1; type <= 8; type++) {
            // left during the countdown
            ActivityController<HighScoreQuestionActivity> controller = Robolectric.buildActivity(HighScoreQuestionActivity.class, RaceTest.race(2, "null")).setup();
            RaceTest.answers(controller.get());
            Fragment shown = shown(controller.get());
            assertEquals(type, controller.get().question.type);
            // The full teardown must stop the countdown.
            controller.pause().stop().destroy();
            Thread.sleep(100);
            settle();
            // Two readings taken 50 ms apart, with any pending work delivered in between, must
            // match, or the countdown is still ticking.
            long left = ReflectionHelpers.getField(shown, "millisUntilFinish");
            Thread.sleep(50);
            settle();
            assertEquals(left, (long) ReflectionHelpers.getField(shown, "millisUntilFinish"));
        }
        for (int type = 1; type <= 8; type++) {
            // left while the wrong answer is shown, before the wrong-answer screen opens
            ActivityController<HighScoreQuestionActivity> controller = Robolectric.buildActivity(HighScoreQuestionActivity.class, RaceTest.race(2, "null")).setup();
            HighScoreQuestionActivity question = controller.get();
            int right = RaceTest.rightAnswer(question);
            GridView grid = RaceTest.answers(question);
            // Wraps around to reach a wrong answer: with four answers and the right one at 3, it
            // taps 0.
            tap(question, (right + 1) % grid.getChildCount());
            // The right answer turning green marks the reveal, before the wrong-answer screen is
            // due.
            waitFor(() -> shadowOf(grid.getChildAt(right).getBackground()).getCreatedFromResId() == R.drawable.relativelayout_transparent_transparent_border_green_fat);
            controller.pause().stop().destroy();
            // Idling past the reveal must start nothing, because the screen was destroyed.
            idleSeconds(3);
            assertEquals(type, question.question.type);
            assertNull(shadowOf(question).getNextStartedActivity());
        }
    }
}
