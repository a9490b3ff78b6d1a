// Part of the stand-in KickQuiz API server (see KickQuizServer): statistics, counted from the finished
// quizzes QuizApi holds: my own, another player's (with the counts against me), and the highscore lists
// of all players, of me and the players I follow, and of the clubs by their fans.
package kickquizserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;

public class StatsApi {

    /** What a player (or a club's fans together) got from finished quizzes. */
    static class Counts {
        int finished, won, correct, questions, points;

        void add(Counts other) {
            finished += other.finished;
            won += other.won;
            correct += other.correct;
            questions += other.questions;
            points += other.points;
        }

        double pctWon() {
            return 100.0 * won / finished;
        }

        double pctCorrect() {
            return 100.0 * correct / questions;
        }

        double avgPoints() {
            return (double) points / finished;
        }
    }

    /** The three ways to rank: share of won quizzes, share of right answers, average points. */
    private enum By {
        PctWonQuizzes(Counts::pctWon, "%.1f %%"),
        PctCorrectQuestions(Counts::pctCorrect, "%.1f %%"),
        AvgPoints(Counts::avgPoints, "%.2f");

        final ToDoubleFunction<Counts> score;
        final String format;

        By(ToDoubleFunction<Counts> score, String format) {
            this.score = score;
            this.format = format;
        }
    }

    private final KickQuizServer server;

    private StatsApi(KickQuizServer server) {
        this.server = server;
    }

    static StatsApi register(KickQuizServer server) {
        StatsApi api = new StatsApi(server);
        server.route("GET", "Stats/MyPersonalStats", api::myStats);
        server.route("GET", "Stats/PlayerPersonalStats", api::playerStats);
        for (By by : By.values()) {
            server.route("GET", "Stats/GetHighscoresBy" + by, request -> api.players(request, by, false));
            server.route("GET", "Stats/GetFriendsHighscoresBy" + by, request -> api.players(request, by, true));
            server.route("GET", "Stats/GetFavTeamsHighscoresBy" + by, request -> api.clubs(request, by));
        }
        return api;
    }

    /** The player's counts over every quiz of theirs that both played. */
    Counts counts(Player player) {
        Counts counts = new Counts();
        for (QuizApi.Quiz quiz : server.quiz.quizzes.values()) {
            if (!quiz.isPlayer(player) || !quiz.finished()) continue;
            counts.finished++;
            if (quiz.winner() == player) counts.won++;
            for (QuizApi.Round round : quiz.results.get(player)) {
                if (round.correct) counts.correct++;
                counts.questions++;
            }
            counts.points += quiz.totalPoints(player);
        }
        return counts;
    }

    private Object myStats(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Counts counts = counts(me);
        JsonObject reply = new JsonObject();
        reply.addProperty("Username", me.name);
        reply.addProperty("QuizzesFinishedCount", counts.finished);
        reply.addProperty("QuizzesWonCount", counts.won);
        reply.addProperty("CorrectQuestionsCount", counts.correct);
        reply.addProperty("TotalQuestionsCount", counts.questions);
        reply.addProperty("TotalPoints", counts.points);
        return reply;
    }

    // A player's finished and won quizzes, and the finished quizzes between us: the ones they lost
    // against me, won against me, and all of them
    private Object playerStats(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Player player = server.store.player(request.arg);
        if (player == null || player.admin) throw new ApiException(404, "Den Spieler " + request.arg + " gibt es nicht.");
        Counts counts = counts(player);
        int lost = 0, won = 0, total = 0;
        for (QuizApi.Quiz quiz : server.quiz.quizzes.values()) {
            if (!quiz.finished() || !quiz.isPlayer(player) || quiz.other(player) != me) continue;
            total++;
            if (quiz.winner() == me) lost++;
            if (quiz.winner() == player) won++;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Username", player.name);
        reply.addProperty("QuizzesFinishedCount", counts.finished);
        reply.addProperty("QuizzesWonCount", counts.won);
        reply.addProperty("QuizzesLostAgainstMeCount", lost);
        reply.addProperty("QuizzesWonAgainstMeCount", won);
        reply.addProperty("TotalQuizzesPlayedAgainstMeCount", total);
        return reply;
    }

    // All players, or me and the players I follow; only those with a finished quiz
    private Object players(KickQuizServer.Request request, By by, boolean friends) throws ApiException {
        Player me = request.player();
        Map<String, Counts> rows = new LinkedHashMap<>();
        for (Player player : server.store.players()) {
            if (friends && player != me && !me.friends.contains(player.name)) continue;
            Counts counts = counts(player);
            if (counts.finished > 0) rows.put(player.name, counts);
        }
        return highscores(rows, by, null);
    }

    // The clubs, each with what its fans got together; only clubs whose fans finished a quiz
    private Object clubs(KickQuizServer.Request request, By by) throws ApiException {
        request.player();
        Map<String, Counts> rows = new LinkedHashMap<>();
        Map<String, String> logos = new LinkedHashMap<>();
        for (Player player : server.store.players()) {
            JsonObject team = AccountApi.team(server, player.favouriteTeamId);
            Counts counts = counts(player);
            if (team == null || counts.finished == 0) continue;
            String name = team.get("TeamName").getAsString();
            rows.computeIfAbsent(name, n -> new Counts()).add(counts);
            logos.put(name, server.imageUrl("team_" + player.favouriteTeamId));
        }
        return highscores(rows, by, logos);
    }

    // {HighscoreList: [{Username, PlayerRank, PlayerScore (as shown), PlayerLogoURL for clubs}]},
    // best first; equal scores share a rank
    private JsonObject highscores(Map<String, Counts> rows, By by, Map<String, String> logos) {
        List<Map.Entry<String, Counts>> ranked = new ArrayList<>(rows.entrySet());
        ranked.sort(Comparator.comparingDouble((Map.Entry<String, Counts> e) -> -by.score.applyAsDouble(e.getValue()))
                .thenComparing(e -> e.getKey().toLowerCase(Locale.ROOT)));
        JsonArray list = new JsonArray();
        int rank = 0;
        double previous = Double.NaN;
        for (int i = 0; i < ranked.size(); i++) {
            double score = by.score.applyAsDouble(ranked.get(i).getValue());
            if (score != previous) rank = i + 1;
            previous = score;
            JsonObject row = new JsonObject();
            row.addProperty("Username", ranked.get(i).getKey());
            row.addProperty("PlayerRank", rank);
            row.addProperty("PlayerScore", String.format(Locale.GERMANY, by.format, score));
            if (logos != null) row.addProperty("PlayerLogoURL", logos.get(ranked.get(i).getKey()));
            list.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("HighscoreList", list);
        return reply;
    }
}
