// Part of the stand-in KickQuiz API server (see KickQuizServer): searching players, following them
// ("friends"), friends lists and invitations by e-mail.
package kickquizserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SocialApi {

    private final KickQuizServer server;
    private final Store store;
    /** The invitations sent, each {Username of the inviter, Email}, oldest first. */
    public final List<JsonObject> invitations = new ArrayList<>();

    private SocialApi(KickQuizServer server) {
        this.server = server;
        store = server.store;
    }

    static SocialApi register(KickQuizServer server) {
        SocialApi api = new SocialApi(server);
        server.route("GET", "Quiz/SearchPlayers2", api::search);
        server.route("GET", "Quiz/AddFriend", request -> api.follow(request, true));
        server.route("GET", "Quiz/RemoveFriend", request -> api.follow(request, false));
        server.route("GET", "Quiz/GetFriends2", api::friends);
        server.route("POST", "Quiz/InviteFriendByEmail", api::invite);
        return api;
    }

    /** A list row: the player, and whether I follow them. */
    private JsonObject row(Player me, Player player) {
        JsonObject row = new JsonObject();
        row.addProperty("Username", player.name);
        row.addProperty("PictureURL", AccountApi.pictureUrl(server, player));
        row.addProperty("IsFriend", me.friends.contains(player.name));
        return row;
    }

    // The players whose name holds the text, whatever the case, without me; an empty text finds none
    private Object search(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        String text = request.arg == null ? "" : request.arg.toLowerCase(Locale.ROOT);
        List<Player> found = new ArrayList<>();
        for (Player player : store.players()) {
            if (!text.trim().isEmpty() && player != me && player.name.toLowerCase(Locale.ROOT).contains(text)) found.add(player);
        }
        found.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        JsonArray players = new JsonArray();
        for (Player player : found) players.add(row(me, player));
        JsonObject reply = new JsonObject();
        reply.add("Players", players);
        return reply;
    }

    private Object follow(KickQuizServer.Request request, boolean add) throws ApiException {
        Player me = request.player();
        Player player = store.player(request.arg);
        if (player == null || player.admin) return Json.error("Den Spieler " + request.arg + " gibt es nicht.");
        if (player == me) return Json.error("Du kannst dir nicht selbst folgen.");
        if (add) {
            me.friends.add(player.name);
        } else {
            me.friends.remove(player.name);
        }
        return Json.ok();
    }

    // My friends, or (with a name) that player's; IsFriend always says whether I follow them. The older
    // screens ask for mine and read the picture itself as Base64 in "Picture".
    private Object friends(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Player owner = request.arg == null ? me : store.player(request.arg);
        if (owner == null) return Json.error("Den Spieler " + request.arg + " gibt es nicht.");
        JsonArray players = new JsonArray();
        for (String name : owner.friends) {
            Player friend = store.player(name);
            JsonObject row = row(me, friend);
            if (request.arg == null) row.addProperty("Picture", AccountApi.pictureBase64(friend));
            players.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("Players", players);
        return reply;
    }

    private Object invite(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        String email = request.param("Email").trim();
        if (!AccountApi.EMAIL.matcher(email).matches()) return Json.error("Die E-Mail-Adresse " + email + " ist ungültig.");
        JsonObject invitation = new JsonObject();
        invitation.addProperty("Username", me.name);
        invitation.addProperty("Email", email);
        invitations.add(invitation);
        return Json.ok();
    }
}
