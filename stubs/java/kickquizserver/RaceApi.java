// Part of the stand-in KickQuiz API server (see KickQuizServer): highscore races. A player plays a
// run of questions; each right answer adds one to the run's unsaved score, a wrong one ends the run
// and loses it. Saving banks the run's score when it beats the saved one and ends the run. A run
// starts, and costs the race's coins, when a player with no unsaved score gets a question. Also the
// coins bought in the shop (Account/AddCoins).
package kickquizserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RaceApi {

    /** How many of the best players the race's overview and status list. */
    static final int TOP = 10;

    /** One race of the seed, with every player's scores in it. */
    static class Race {
        JsonObject seed;
        int id;
        Date expiry;
        final Map<String, Entry> entries = new LinkedHashMap<>();
    }

    /** One player in one race. */
    public static class Entry {
        final Player player;
        public Integer saved;
        /** The running run's right answers; null when no run is going. */
        public Integer unsaved;
        /** The question handed out and not yet answered (a new one replaces it), and whether the app showed it. */
        Integer question;
        boolean received;
        /** The questions this player has had in this race, so none comes twice before all came. */
        final Set<Integer> asked = new LinkedHashSet<>();

        Entry(Player player) {
            this.player = player;
        }

        boolean takesPart() {
            return saved != null || unsaved != null;
        }

        int best() {
            return Math.max(saved == null ? 0 : saved, unsaved == null ? 0 : unsaved);
        }

        boolean bestIsSaved() {
            return unsaved == null || (saved != null && saved >= unsaved);
        }
    }

    private final KickQuizServer server;
    private final Map<Integer, Race> races = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> questions = new LinkedHashMap<>();
    private final Set<String> orders = new HashSet<>();

    private RaceApi(KickQuizServer server) {
        this.server = server;
        long now = System.currentTimeMillis();
        for (JsonElement element : server.seed.getAsJsonArray("races")) {
            Race race = new Race();
            race.seed = element.getAsJsonObject();
            race.id = race.seed.get("HiRaceId").getAsInt();
            race.expiry = new Date(now + race.seed.get("DaysLeft").getAsLong() * 24 * 3600 * 1000);
            for (JsonElement score : race.seed.getAsJsonArray("Scores")) {
                JsonObject seeded = score.getAsJsonObject();
                Entry entry = entry(race, server.store.player(seeded.get("Player").getAsString()));
                entry.saved = seeded.has("Saved") ? seeded.get("Saved").getAsInt() : null;
                entry.unsaved = seeded.has("Unsaved") ? seeded.get("Unsaved").getAsInt() : null;
            }
            races.put(race.id, race);
        }
        for (JsonElement element : server.seed.getAsJsonArray("raceQuestions")) {
            questions.put(element.getAsJsonObject().get("QuestionId").getAsInt(), element.getAsJsonObject());
        }
    }

    static RaceApi register(KickQuizServer server) {
        RaceApi api = new RaceApi(server);
        server.route("GET", "HiRace/Overview", api::overview);
        server.route("GET", "HiRace/Status", api::status);
        server.route("GET", "HiRace/Highscores", api::highscores);
        server.route("GET", "HiRace/GetNextQuestionForced", api::nextQuestion);
        server.route("POST", "HiRace/SetQuestionReceived", api::questionReceived);
        server.route("POST", "HiRace/CheckAnswer", api::checkAnswer);
        server.route("POST", "HiRace/SavePoints", api::savePoints);
        server.route("POST", "HiRace/Cancel", api::cancel);
        server.route("POST", "Account/AddCoins", api::addCoins);
        return api;
    }

    /** The player's scores in a race (made on first use). */
    public Entry entry(int raceId, Player player) {
        return entry(races.get(raceId), player);
    }

    private Entry entry(Race race, Player player) {
        return race.entries.computeIfAbsent(player.name.toLowerCase(), name -> new Entry(player));
    }

    private Race race(int id) throws ApiException {
        Race race = races.get(id);
        if (race == null) throw new ApiException(404, "Das Highscore Race " + id + " gibt es nicht.");
        return race;
    }

    private Race race(KickQuizServer.Request request) throws ApiException {
        return race(request.intParam("HiRaceId"));
    }

    /** The players taking part, best first; a saved score before an unsaved one of the same size. */
    private List<Entry> board(Race race) {
        List<Entry> board = new ArrayList<>();
        for (Entry entry : race.entries.values()) {
            if (entry.takesPart()) board.add(entry);
        }
        board.sort(Comparator.comparingInt(Entry::best).reversed()
                .thenComparing(entry -> !entry.bestIsSaved())
                .thenComparing(entry -> entry.player.name.toLowerCase()));
        return board;
    }

    /** The place a score has among the other players: one more than those who have more. */
    private int rank(List<Entry> board, Entry me, int score) {
        int rank = 1;
        for (Entry entry : board) {
            if (entry != me && entry.best() > score) rank++;
        }
        return rank;
    }

    private JsonObject row(List<Entry> board, Entry entry) {
        JsonObject row = new JsonObject();
        row.addProperty("IsSaved", entry.bestIsSaved());
        row.addProperty("PlayerRank", rank(board, entry, entry.best()));
        row.addProperty("Username", entry.player.name);
        row.addProperty("PlayerScore", entry.best());
        row.addProperty("PlayerLogoURL", AccountApi.pictureUrl(server, entry.player));
        return row;
    }

    private JsonObject raceJson(Race race, Player player) {
        Entry me = entry(race, player);
        List<Entry> board = board(race);
        JsonObject json = new JsonObject();
        json.addProperty("HiRaceId", race.id);
        json.addProperty("Name", race.seed.get("Name").getAsString());
        json.addProperty("Description", race.seed.get("Description").getAsString());
        json.addProperty("IsExpired", race.expiry.before(new Date()));
        json.addProperty("ExpiryDate", Json.date(race.expiry));
        json.addProperty("HiRaceImageURL", server.imageUrl(race.seed.get("HiRaceImage").getAsString()));
        json.addProperty("MyRankSaved", me.saved == null ? 0 : rank(board, me, me.saved));
        json.addProperty("MyScoreSaved", me.saved);
        json.addProperty("MyRankUnsaved", me.unsaved == null ? 0 : rank(board, me, me.unsaved));
        json.addProperty("MyScoreUnsaved", me.unsaved);
        json.addProperty("NumberOfCoinsPerGame", race.seed.get("NumberOfCoinsPerGame").getAsInt());
        json.add("Prizes", race.seed.get("Prizes"));
        json.addProperty("MyName", player.name);
        json.addProperty("IsPrivate", race.seed.get("IsPrivate").getAsBoolean());
        json.add("PrivateRaceKey", race.seed.get("PrivateRaceKey"));
        JsonArray list = new JsonArray();
        for (Entry entry : board.subList(0, Math.min(TOP, board.size()))) {
            list.add(row(board, entry));
        }
        json.add("HighscoreList", list);
        return json;
    }

    // The races, the private ones (with their keys, which the app checks) only when asked for
    private Object overview(KickQuizServer.Request request) throws ApiException {
        Player player = request.player();
        boolean withPrivate = "true".equalsIgnoreCase(request.params.get("IncludePrivateRaces"));
        JsonArray list = new JsonArray();
        for (Race race : races.values()) {
            if (withPrivate || !race.seed.get("IsPrivate").getAsBoolean()) list.add(raceJson(race, player));
        }
        JsonObject reply = new JsonObject();
        reply.add("HiRaces", list);
        return reply;
    }

    private Object status(KickQuizServer.Request request) throws ApiException {
        Player player = request.player();
        JsonObject reply = new JsonObject();
        reply.add("HiRace", raceJson(race(request.id()), player));
        return reply;
    }

    // Every player taking part, with the saved score behind an unsaved one
    private Object highscores(KickQuizServer.Request request) throws ApiException {
        request.player();
        List<Entry> board = board(race(request.id()));
        JsonArray list = new JsonArray();
        for (Entry entry : board) {
            JsonObject row = row(board, entry);
            row.addProperty("SavedScore", entry.saved);
            list.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("HighscoreList", list);
        return reply;
    }

    private Object nextQuestion(KickQuizServer.Request request) throws ApiException {
        Player player = request.player();
        Race race = race(request.id());
        if (race.expiry.before(new Date())) throw ApiException.badRequest("Das Highscore Race ist bereits beendet.");
        Entry entry = entry(race, player);
        if (entry.unsaved == null || entry.unsaved == 0) {
            int cost = race.seed.get("NumberOfCoinsPerGame").getAsInt();
            if (player.coins < cost) throw ApiException.badRequest("Du hast nicht genug Coins für dieses Race.");
            player.coins -= cost;
            entry.unsaved = 0;
        }
        if (entry.asked.containsAll(questions.keySet())) entry.asked.clear();
        JsonObject question = null;
        for (JsonObject candidate : questions.values()) {
            if (!entry.asked.contains(candidate.get("QuestionId").getAsInt())) {
                question = candidate;
                break;
            }
        }
        int id = question.get("QuestionId").getAsInt();
        entry.asked.add(id);
        entry.question = id;
        entry.received = false;
        JsonObject reply = new JsonObject();
        reply.add("Question", questionJson(question));
        return reply;
    }

    /** A question as the app reads it: pictures as URLs, and the right answer kept back (-1). */
    private JsonObject questionJson(JsonObject seeded) {
        JsonObject json = urls(seeded).getAsJsonObject();
        json.addProperty("CorrectAnswerIndex", -1);
        return json;
    }

    private JsonElement urls(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) array.add(urls(item));
            return array;
        }
        if (!element.isJsonObject()) return element;
        JsonObject json = new JsonObject();
        for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
            boolean picture = field.getKey().endsWith("URL") && field.getValue().isJsonPrimitive();
            json.add(field.getKey(), picture ? new com.google.gson.JsonPrimitive(server.imageUrl(field.getValue().getAsString())) : urls(field.getValue()));
        }
        return json;
    }

    private Object questionReceived(KickQuizServer.Request request) throws ApiException {
        Entry entry = entry(race(request), request.player());
        if (entry.question != null && entry.question == request.intParam("QuestionId")) entry.received = true;
        return new JsonObject();
    }

    // AnswerData is the position of the answer chosen, or empty when the time ran out
    private Object checkAnswer(KickQuizServer.Request request) throws ApiException {
        Entry entry = entry(race(request), request.player());
        int questionId = request.intParam("QuestionId");
        if (entry.question == null || entry.question != questionId || !entry.received) {
            throw ApiException.badRequest("Die Frage " + questionId + " ist nicht offen.");
        }
        int correct = questions.get(questionId).get("CorrectAnswerIndex").getAsInt();
        boolean right = request.param("AnswerData").equals(String.valueOf(correct));
        entry.question = null;
        entry.unsaved = right ? entry.unsaved + 1 : null;
        JsonObject reply = new JsonObject();
        reply.addProperty("IsAnswerCorrect", right);
        reply.addProperty("CorrectAnswerIndex", correct);
        return reply;
    }

    // Banks the run's score if it beats the saved one, and ends the run
    private Object savePoints(KickQuizServer.Request request) throws ApiException {
        Entry entry = entry(race(request), request.player());
        if (entry.unsaved != null && entry.unsaved > 0 && (entry.saved == null || entry.unsaved > entry.saved)) {
            entry.saved = entry.unsaved;
            entry.unsaved = null;
            entry.question = null;
        }
        return new JsonObject();
    }

    // Ends the run without saving
    private Object cancel(KickQuizServer.Request request) throws ApiException {
        Entry entry = entry(race(request), request.player());
        entry.unsaved = null;
        entry.question = null;
        return new JsonObject();
    }

    // Coins bought in the shop; each store order counts once
    private Object addCoins(KickQuizServer.Request request) throws ApiException {
        Player player = request.player();
        int coins = request.intParam("NumberOfCoins");
        String order = request.param("StoreTransactionInfo");
        if (coins <= 0 || order.isEmpty()) return Json.error("Der Kauf ist ungültig.");
        if (!orders.add(order)) return Json.error("Dieser Kauf wurde bereits gutgeschrieben.");
        player.coins += coins;
        JsonObject reply = Json.ok();
        reply.addProperty("Coins", player.coins);
        return reply;
    }
}
