// Part of the stand-in KickQuiz API server (see KickQuizServer): my picture, my favourite club, the
// clubs to choose from and the device registration for push messages.
package kickquizserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ProfileApi {

    private final KickQuizServer server;
    /** Each player's push registration id (Google), by player. */
    private final Map<Player, String> registrationIds = new HashMap<>();

    private ProfileApi(KickQuizServer server) {
        this.server = server;
    }

    static ProfileApi register(KickQuizServer server) {
        ProfileApi api = new ProfileApi(server);
        server.route("POST", "Account/changeplayerpicture", api::changePicture);
        server.route("GET", "Account/GetTeamsOfCountries", api::teamsOfCountries);
        server.route("POST", "Account/ChangePlayerDetails", api::changeDetails);
        server.route("GET", "Account/GetPlayerFavouriteTeam", api::favouriteTeam);
        server.route("POST", "Account/SetNotificationDeviceRegistrationGoogle", api::setRegistrationId);
        return api;
    }

    // A JSON body {"Picture": "<Base64 JPEG>"}; without "Picture" (or without a body) the picture is removed
    private Object changePicture(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        JsonObject body = request.body.trim().isEmpty() ? new JsonObject() : request.json();
        JsonElement picture = body.get("Picture");
        if (picture == null || picture.isJsonNull()) {
            me.picture = null;
            return Json.ok();
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(picture.getAsString().replaceAll("\\s", ""));
            if (bytes.length == 0) return Json.error("Das Bild ist leer.");
            me.picture = bytes;
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            return Json.error("Das Bild ist kein Base64-Text.");
        }
        return Json.ok();
    }

    // The seed's countries with their clubs and logos
    private Object teamsOfCountries(KickQuizServer.Request request) throws ApiException {
        request.player();
        JsonArray countries = new JsonArray();
        for (JsonElement element : server.seed.getAsJsonArray("countries")) {
            JsonObject seeded = element.getAsJsonObject();
            String code = seeded.get("CountryCode").getAsString();
            JsonArray teams = new JsonArray();
            for (JsonElement team : seeded.getAsJsonArray("Teams")) {
                int id = team.getAsJsonObject().get("TeamID").getAsInt();
                JsonObject row = new JsonObject();
                row.addProperty("TeamID", id);
                row.addProperty("TeamName", team.getAsJsonObject().get("TeamName").getAsString());
                row.addProperty("TeamLogoURL", server.imageUrl("team_" + id));
                teams.add(row);
            }
            JsonObject country = new JsonObject();
            country.addProperty("CountryCode", code);
            country.addProperty("CountryLogoURL", server.imageUrl("country_" + code));
            country.add("Teams", teams);
            countries.add(country);
        }
        JsonObject reply = Json.ok();
        reply.add("TeamsOfCountry", countries);
        return reply;
    }

    private Object changeDetails(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        int teamId = request.intParam("FavouriteTeamID");
        if (AccountApi.team(server, teamId) == null) return Json.error("Den Verein " + teamId + " gibt es nicht.");
        me.favouriteTeamId = teamId;
        return Json.ok();
    }

    // My favourite club's TeamID, 0 for none
    private Object favouriteTeam(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        JsonObject reply = Json.ok();
        reply.addProperty("FavouriteTeamID", me.favouriteTeamId == null ? 0 : me.favouriteTeamId);
        return reply;
    }

    private Object setRegistrationId(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        String id = request.param("RegistrationID").trim();
        if (id.isEmpty()) return Json.error("Die RegistrationID fehlt.");
        registrationIds.put(me, id);
        return Json.ok();
    }
}
