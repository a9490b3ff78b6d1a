// Part of the stand-in KickQuiz API server (see KickQuizServer): the players and their tokens, in
// memory, with the seed's players and admin account.
package kickquizserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Store {

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    Store(KickQuizServer server) {
        JsonObject admin = server.seed.getAsJsonObject("admin");
        Player root = add(new Player("admin", admin.get("email").getAsString(), admin.get("password").getAsString()));
        root.admin = true;
        for (JsonElement element : server.seed.getAsJsonArray("players")) {
            JsonObject seeded = element.getAsJsonObject();
            Player player = add(new Player(seeded.get("name").getAsString(), seeded.get("email").getAsString(), seeded.get("password").getAsString()));
            player.coins = seeded.get("coins").getAsInt();
        }
    }

    public Player add(Player player) {
        players.put(player.name.toLowerCase(), player);
        return player;
    }

    /** A player by name, whatever the case; null if there is none. */
    public Player player(String name) {
        return name == null ? null : players.get(name.toLowerCase());
    }

    public Player playerByEmail(String email) {
        for (Player player : players.values()) {
            if (player.email != null && player.email.equalsIgnoreCase(email)) return player;
        }
        return null;
    }

    public Player playerByFacebookId(String facebookId) {
        for (Player player : players.values()) {
            if (facebookId.equals(player.facebookId)) return player;
        }
        return null;
    }

    /** Every player but the admin account. */
    public Collection<Player> players() {
        Map<String, Player> all = new LinkedHashMap<>(players);
        all.values().removeIf(p -> p.admin);
        return all.values();
    }

    public String newToken(Player player) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, player.name.toLowerCase());
        return token;
    }

    public Player playerByToken(String token) {
        String name = tokens.get(token);
        return name == null ? null : players.get(name);
    }
}
