// Part of the stand-in KickQuiz API server (see KickQuizServer): duels (quizzes), their questions and
// results, a player's lists and counts of them, and the home screen's summary.
package kickquizserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class QuizApi {

    /** Questions per quiz: one of each type 1 to 7, in random order. */
    public static final int ROUNDS = 7;
    /** Time to answer one question, in ms. */
    public static final int ANSWER_MS = 15000;
    /** How long both players have to play a quiz. */
    public static final long DAYS_TO_PLAY = 7;

    /** How a quiz was started (QuizType). */
    public static final int TYPE_NAMED = 1, TYPE_RANDOM = 2, TYPE_FAN = 3;

    /** A quiz's status as one of its players sees it. */
    public static final int OPEN = 1, WAITING = 2, FINISHED = 3, CANCELLED_BY_ME = 21, CANCELLED_BY_OPPONENT = 22,
            I_WAS_LATE = 41, OPPONENT_LATE = 42, EXPIRED = 43;

    /** One player's answer to one round, as the server scored it. */
    public static class Round {
        /** The answer's position as the app sent it; "" when the time ran out. */
        public String answerData = "";
        public boolean correct;
        /** Time taken in ms, -1 when the time ran out. */
        public int timeMs = -1;
        public int points;
        public int timeBonus;
    }

    /** A duel: two players, seven questions, each player's rounds once sent, and how it ended. */
    public static class Quiz {
        public final int id;
        public final int type;
        public final Player originator;
        public final Player player2;
        /** The seed's questions, round by round. */
        public final List<JsonObject> questions;
        /** The id of each round's question in this quiz (QQID). */
        public final int[] qqids = new int[ROUNDS];
        /** Each player's seven rounds, once sent. */
        public final Map<Player, Round[]> results = new HashMap<>();
        public final Date creationDate = new Date();
        public Date expiryDate = new Date(creationDate.getTime() + DAYS_TO_PLAY * 24 * 3600 * 1000);
        /** The player who gave up, or null. */
        public Player cancelledBy;
        /** When both had played or one gave up; null until then. */
        public Date closed;
        /** Players who removed the ended quiz from their lists. */
        public final Set<Player> hiddenFor = new HashSet<>();
        /** Players who have seen the ended quiz in their finished list. */
        public final Set<Player> seenEndedBy = new HashSet<>();

        Quiz(int id, int type, Player originator, Player player2, List<JsonObject> questions) {
            this.id = id;
            this.type = type;
            this.originator = originator;
            this.player2 = player2;
            this.questions = questions;
        }

        public boolean isPlayer(Player player) {
            return player == originator || player == player2;
        }

        public Player other(Player player) {
            return player == originator ? player2 : originator;
        }

        public boolean played(Player player) {
            return results.containsKey(player);
        }

        public boolean finished() {
            return played(originator) && played(player2);
        }

        public boolean expired() {
            return !finished() && cancelledBy == null && new Date().after(expiryDate);
        }

        /** Still to be played by someone: neither finished, cancelled nor expired. */
        public boolean running() {
            return !finished() && cancelledBy == null && !expired();
        }

        /** When it ended (both played, one gave up, or the time ran out); null while it runs. */
        public Date closeDate() {
            return closed != null ? closed : expired() ? expiryDate : null;
        }

        /** The status as the player sees it: OPEN (to play), WAITING (for the other), FINISHED, 21/22, 41/42/43. */
        public int status(Player player) {
            if (finished()) return FINISHED;
            if (cancelledBy != null) return cancelledBy == player ? CANCELLED_BY_ME : CANCELLED_BY_OPPONENT;
            if (expired()) {
                if (!played(player) && played(other(player))) return I_WAS_LATE;
                if (played(player)) return OPPONENT_LATE;
                return EXPIRED;
            }
            return played(player) ? WAITING : OPEN;
        }

        /** 5 points for the faster of two right answers (or the only right one), once both played. */
        public int firstCorrectBonus(Player player, int round) {
            if (!finished()) return 0;
            Round mine = results.get(player)[round];
            Round theirs = results.get(other(player))[round];
            return mine.correct && (!theirs.correct || mine.timeMs < theirs.timeMs) ? 5 : 0;
        }

        public int totalPoints(Player player) {
            if (!played(player)) return 0;
            int total = 0;
            for (int round = 0; round < ROUNDS; round++) {
                Round r = results.get(player)[round];
                total += r.points + r.timeBonus + firstCorrectBonus(player, round);
            }
            return total;
        }

        public boolean draw() {
            return finished() && totalPoints(originator) == totalPoints(player2);
        }

        /** The player with more points once both played; null before, or on a draw. */
        public Player winner() {
            if (!finished() || draw()) return null;
            return totalPoints(originator) > totalPoints(player2) ? originator : player2;
        }
    }

    private final KickQuizServer server;
    private final Random random = new Random();
    /** Every quiz by its id, oldest first. */
    public final Map<Integer, Quiz> quizzes = new LinkedHashMap<>();
    private int nextQuizId = 1;
    private int nextQqid = 1;

    private QuizApi(KickQuizServer server) {
        this.server = server;
    }

    static QuizApi register(KickQuizServer server) {
        QuizApi api = new QuizApi(server);
        server.route("POST", "Quiz/StartQuiz", api::startQuiz);
        server.route("POST", "Quiz/StartQuizRandomOpponent", api::startQuizRandom);
        server.route("POST", "Quiz/StartFanQuizRandomOpponent", api::startFanQuiz);
        server.route("GET", "Quiz/GetQuizQuestions", api::quizQuestions);
        server.route("POST", "Quiz/SetQuizResults", api::setQuizResults);
        server.route("GET", "Quiz/GetQuizResults2", api::quizResults);
        server.route("GET", "Quiz/CancelQuiz", api::cancelQuiz);
        server.route("GET", "Quiz/Summary", api::summary);
        server.route("GET", "Quiz/GetOpenQuizzesCount", request -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("OpenQuizzesCount", api.withStatus(request.player(), OPEN).size());
            return reply;
        });
        server.route("GET", "Quiz/GetQuizCounts", request -> {
            Player me = request.player();
            JsonObject reply = new JsonObject();
            reply.addProperty("OpenQuizzesCount", api.withStatus(me, OPEN).size());
            reply.addProperty("WaitingQuizzesCount", api.withStatus(me, WAITING).size());
            reply.addProperty("FinishedQuizzesCount", api.ended(me).size());
            return reply;
        });
        server.route("GET", "Quiz/GetOpenQuizzes2", request -> api.list("OpenQuizzes", request.player(), api.withStatus(request.player(), OPEN)));
        server.route("GET", "Quiz/GetWaitingQuizzes2", request -> api.list("WaitingQuizzes", request.player(), api.withStatus(request.player(), WAITING)));
        server.route("GET", "Quiz/GetFinishedExpiredCancelledQuizzes2", request -> {
            JsonObject reply = api.list("FinishedExpiredCancelledQuizzes", request.player(), api.ended(request.player()));
            reply.add("FinishedQuizzes", reply.get("FinishedExpiredCancelledQuizzes"));
            return reply;
        });
        server.route("POST", "Quiz/ResetUnreadFinishedQuizzes", request -> {
            Player me = request.player();
            for (Quiz quiz : api.ended(me)) quiz.seenEndedBy.add(me);
            return new JsonObject();
        });
        return api;
    }

    /** The player's quizzes, oldest first, without those the player removed. */
    public List<Quiz> quizzesOf(Player player) {
        List<Quiz> list = new ArrayList<>();
        for (Quiz quiz : quizzes.values()) {
            if (quiz.isPlayer(player) && !quiz.hiddenFor.contains(player)) list.add(quiz);
        }
        return list;
    }

    /** How many quizzes the player has finished. */
    public int finishedCount(Player player) {
        int count = 0;
        for (Quiz quiz : quizzes.values()) {
            if (quiz.isPlayer(player) && quiz.finished()) count++;
        }
        return count;
    }

    /** How many finished quizzes the player has won. */
    public int wonCount(Player player) {
        int count = 0;
        for (Quiz quiz : quizzes.values()) {
            if (quiz.isPlayer(player) && quiz.winner() == player) count++;
        }
        return count;
    }

    // Against a named player: OpponentUsername
    private Object startQuiz(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Player opponent = server.store.player(request.param("OpponentUsername").trim());
        if (opponent == null || opponent.admin) throw new ApiException(404, "Den Spieler " + request.param("OpponentUsername") + " gibt es nicht.");
        if (opponent == me) throw ApiException.badRequest("Du kannst nicht gegen dich selbst spielen.");
        return quizJson(newQuiz(TYPE_NAMED, me, opponent));
    }

    private Object startQuizRandom(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        return quizJson(newQuiz(TYPE_RANDOM, me, randomOf(others(me))));
    }

    // A fan of the club TeamID, or any other player if the club has no fan
    private Object startFanQuiz(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        int teamId = request.intParam("TeamID");
        List<Player> fans = new ArrayList<>();
        for (Player player : others(me)) {
            if (player.favouriteTeamId != null && player.favouriteTeamId == teamId) fans.add(player);
        }
        return quizJson(newQuiz(TYPE_FAN, me, randomOf(fans.isEmpty() ? others(me) : fans)));
    }

    private List<Player> others(Player me) {
        List<Player> others = new ArrayList<>(server.store.players());
        others.remove(me);
        return others;
    }

    private Player randomOf(List<Player> players) throws ApiException {
        if (players.isEmpty()) throw new ApiException(404, "Es gibt keinen Gegner.");
        return players.get(random.nextInt(players.size()));
    }

    // One question of each type, picked at random among the seed's, in random order
    public Quiz newQuiz(int type, Player originator, Player player2) {
        List<JsonObject> questions = new ArrayList<>();
        for (int questionType = 1; questionType <= ROUNDS; questionType++) {
            List<JsonObject> ofType = new ArrayList<>();
            for (JsonElement element : server.seed.getAsJsonArray("questions")) {
                if (element.getAsJsonObject().get("Type").getAsInt() == questionType) ofType.add(element.getAsJsonObject());
            }
            questions.add(ofType.get(random.nextInt(ofType.size())));
        }
        Collections.shuffle(questions, random);
        Quiz quiz = new Quiz(nextQuizId++, type, originator, player2, questions);
        for (int round = 0; round < ROUNDS; round++) quiz.qqids[round] = nextQqid++;
        quizzes.put(quiz.id, quiz);
        return quiz;
    }

    /** The quiz with the id of the path, if the caller plays in it. */
    private Quiz quizOf(KickQuizServer.Request request, Player player) throws ApiException {
        Quiz quiz = quizzes.get(request.id());
        if (quiz == null) throw new ApiException(404, "Das Spiel " + request.arg + " gibt es nicht.");
        if (!quiz.isPlayer(player)) throw new ApiException(403, "Das Spiel " + quiz.id + " ist nicht deins.");
        return quiz;
    }

    private Object quizQuestions(KickQuizServer.Request request) throws ApiException {
        return quizJson(quizOf(request, request.player()));
    }

    // {QuizID, Questions}: the seed's questions with their QQID, picture names turned into URLs
    private JsonObject quizJson(Quiz quiz) {
        JsonObject reply = new JsonObject();
        reply.addProperty("QuizID", quiz.id);
        JsonArray questions = new JsonArray();
        for (int round = 0; round < ROUNDS; round++) {
            JsonObject question = (JsonObject) withUrls(quiz.questions.get(round));
            question.addProperty("QQID", quiz.qqids[round]);
            questions.add(question);
        }
        reply.add("Questions", questions);
        return reply;
    }

    private JsonElement withUrls(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) copy.add(withUrls(item));
            return copy;
        }
        if (!element.isJsonObject()) return element.deepCopy();
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
            boolean picture = field.getKey().endsWith("URL") && field.getValue().isJsonPrimitive();
            copy.add(field.getKey(), picture ? new JsonPrimitive(server.imageUrl(field.getValue().getAsString())) : withUrls(field.getValue()));
        }
        return copy;
    }

    // JSON {QuizID, Results: [{RoundNumber (0..6), QQID, AnswerData, AnswerCorrectness, Time_ms}]}.
    // The server judges the answer itself; a round not sent counts as unanswered.
    private Object setQuizResults(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        JsonObject body = request.json();
        Quiz quiz = quizzes.get(body.has("QuizID") ? body.get("QuizID").getAsInt() : -1);
        if (quiz == null || !quiz.isPlayer(me)) throw new ApiException(404, "Das Spiel gibt es nicht.");
        if (quiz.played(me)) throw ApiException.badRequest("Du hast dieses Spiel schon gespielt.");
        if (!quiz.running()) throw ApiException.badRequest("Das Spiel ist beendet.");
        Round[] rounds = new Round[ROUNDS];
        for (int round = 0; round < ROUNDS; round++) rounds[round] = new Round();
        for (JsonElement element : body.getAsJsonArray("Results")) {
            JsonObject result = element.getAsJsonObject();
            int round = result.get("RoundNumber").getAsInt();
            if (round < 0 || round >= ROUNDS || result.get("QQID").getAsInt() != quiz.qqids[round]) {
                throw ApiException.badRequest("Die Runde " + round + " gehört nicht zu diesem Spiel.");
            }
            Round r = rounds[round];
            r.answerData = result.get("AnswerData").isJsonNull() ? "" : result.get("AnswerData").getAsString();
            r.timeMs = Math.min(result.get("Time_ms").getAsInt(), ANSWER_MS);
            r.correct = r.timeMs >= 0 && r.answerData.equals(quiz.questions.get(round).get("CorrectAnswerIndex").getAsString());
            r.points = r.correct ? 10 : 0;
            r.timeBonus = r.correct ? (ANSWER_MS - r.timeMs) / 1000 : 0;
        }
        quiz.results.put(me, rounds);
        if (quiz.finished()) quiz.closed = new Date();
        JsonObject reply = new JsonObject();
        reply.addProperty("QuizID", quiz.id);
        return reply;
    }

    // Both players' rounds; the other player's only once both played
    private Object quizResults(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Quiz quiz = quizOf(request, me);
        JsonObject reply = new JsonObject();
        reply.addProperty("QuizID", quiz.id);
        Player winner = quiz.winner();
        reply.addProperty("WinnerUsername", winner == null ? null : winner.name);
        reply.addProperty("IsDraw", quiz.draw());
        JsonArray rounds = new JsonArray();
        for (int round = 0; round < ROUNDS; round++) {
            JsonObject result = new JsonObject();
            result.addProperty("QQID", quiz.qqids[round]);
            result.addProperty("RoundNumber", round);
            result.addProperty("QuestionType", quiz.questions.get(round).get("Type").getAsInt());
            rounds.add(result);
        }
        for (String prefix : new String[]{"Originator", "Player2"}) {
            Player player = prefix.equals("Originator") ? quiz.originator : quiz.player2;
            boolean shown = quiz.played(player) && (player == me || quiz.finished());
            reply.addProperty(prefix + "Username", player.name);
            reply.addProperty(prefix + "PictureURL", AccountApi.pictureUrl(server, player));
            reply.addProperty(prefix + "TotalPoints", shown ? quiz.totalPoints(player) : 0);
            reply.addProperty("QuizStatus" + prefix, quiz.status(player));
            for (int round = 0; round < ROUNDS; round++) {
                Round r = shown ? quiz.results.get(player)[round] : new Round();
                JsonObject result = rounds.get(round).getAsJsonObject();
                result.addProperty(prefix + "Points", r.points);
                result.addProperty(prefix + "AnswerData", shown ? r.answerData : null);
                result.addProperty(prefix + "AnswerCorrectness", r.correct ? 1 : 0);
                result.addProperty(prefix + "FirstCorrectBonus", shown ? quiz.firstCorrectBonus(player, round) : 0);
                result.addProperty(prefix + "Time_ms", r.timeMs);
                result.addProperty(prefix + "TimeBonus", r.timeBonus);
            }
        }
        reply.add("QuestionResults", rounds);
        return reply;
    }

    // Gives up a running quiz; an ended one is removed from the caller's lists instead
    private Object cancelQuiz(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Quiz quiz = quizOf(request, me);
        if (quiz.running()) {
            quiz.cancelledBy = me;
            quiz.closed = new Date();
        } else {
            quiz.hiddenFor.add(me);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("QuizID", quiz.id);
        reply.addProperty("Status", quiz.status(me));
        return reply;
    }

    /** The player's quizzes with this status, newest first. */
    public List<Quiz> withStatus(Player player, int status) {
        List<Quiz> list = new ArrayList<>();
        for (Quiz quiz : quizzesOf(player)) {
            if (quiz.status(player) == status) list.add(0, quiz);
        }
        return list;
    }

    /** The player's ended quizzes (finished, cancelled or expired) still in their list, last ended (or newest) first. */
    public List<Quiz> ended(Player player) {
        List<Quiz> list = new ArrayList<>();
        for (Quiz quiz : quizzesOf(player)) {
            if (!quiz.running()) list.add(0, quiz);
        }
        list.sort((a, b) -> b.closeDate().compareTo(a.closeDate()));
        return list;
    }

    // My counters, my last results (G won, V lost, U draw; newest first, at most 7) and the news
    private Object summary(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        int unread = 0;
        for (Quiz quiz : ended(me)) {
            if (!quiz.seenEndedBy.contains(me)) unread++;
        }
        List<Quiz> finished = new ArrayList<>();
        for (Quiz quiz : quizzes.values()) {
            if (quiz.isPlayer(me) && quiz.finished()) finished.add(0, quiz);
        }
        finished.sort((a, b) -> b.closed.compareTo(a.closed));
        StringBuilder results = new StringBuilder();
        for (Quiz quiz : finished.subList(0, Math.min(7, finished.size()))) {
            results.append(quiz.draw() ? 'U' : quiz.winner() == me ? 'G' : 'V');
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("OpenQuizzesCount", withStatus(me, OPEN).size());
        reply.addProperty("UnreadFinishedQuizzesCount", unread);
        reply.addProperty("UnreadMessagesCount", server.chat.unreadCount(me));
        reply.addProperty("LastGameResults", results.toString());
        List<JsonObject> news = new ArrayList<>();
        for (JsonElement item : server.seed.getAsJsonArray("news")) news.add(item.getAsJsonObject());
        news.sort((a, b) -> b.get("Date").getAsString().compareTo(a.get("Date").getAsString()));
        JsonArray newsList = new JsonArray();
        for (JsonObject item : news) newsList.add(item.deepCopy());
        reply.add("NewsList", newsList);
        return reply;
    }

    // A list of quizzes as the player sees them: the opponent is the other player. The older screens read
    // the same under older names, and the opponent's picture itself as Base64 in "OpponentPicture".
    private JsonObject list(String name, Player me, List<Quiz> quizList) {
        JsonArray rows = new JsonArray();
        for (Quiz quiz : quizList) {
            Player other = quiz.other(me);
            JsonObject row = new JsonObject();
            row.addProperty("QuizID", quiz.id);
            row.addProperty("QuizType", quiz.type);
            String quizPicture = server.imageUrl("quiz_type_" + quiz.type);
            row.addProperty("QuizPictureURL", quizPicture);
            row.addProperty("QuizPicture", quizPicture);
            row.addProperty("OpponentUsername", other.name);
            row.addProperty("OpponentPictureURL", AccountApi.pictureUrl(server, other));
            row.addProperty("OpponentPicture", AccountApi.pictureBase64(other));
            row.addProperty("OriginatorUsername", quiz.originator.name);
            row.addProperty("CreationDate", Json.date(quiz.creationDate));
            row.addProperty("ExpiryDate", Json.date(quiz.expiryDate));
            if (!quiz.running()) {
                Player winner = quiz.winner();
                String closeDate = Json.date(quiz.closeDate());
                row.addProperty("CloseDate", closeDate);
                row.addProperty("FinishedDate", closeDate);
                row.addProperty("WinnerUsername", winner == null ? null : winner.name);
                row.addProperty("Status", quiz.status(me));
            }
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add(name, rows);
        return reply;
    }
}
