// Part of the stand-in KickQuiz API server (see KickQuizServer): highscore races.
package kickquizserver;

public class RaceApi {

    private final KickQuizServer server;

    private RaceApi(KickQuizServer server) {
        this.server = server;
    }

    static RaceApi register(KickQuizServer server) {
        RaceApi api = new RaceApi(server);
        return api;
    }
}
