// Part of the stand-in KickQuiz API server (see KickQuizServer): duels (quizzes), their questions and
// results.
package kickquizserver;

public class QuizApi {

    private final KickQuizServer server;

    private QuizApi(KickQuizServer server) {
        this.server = server;
    }

    static QuizApi register(KickQuizServer server) {
        QuizApi api = new QuizApi(server);
        return api;
    }

    /** How many quizzes the player has finished. */
    public int finishedCount(Player player) {
        return 0;
    }

    /** How many finished quizzes the player has won. */
    public int wonCount(Player player) {
        return 0;
    }
}
