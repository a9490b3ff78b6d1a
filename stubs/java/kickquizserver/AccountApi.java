// Part of the stand-in KickQuiz API server (see KickQuizServer): tokens and accounts.
package kickquizserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Registers handlers for the token grant and the account calls on the server's routes; each reads
 * request parameters and the shared Store and answers with a JSON object or throws ApiException.
 * The token call accepts only grant_type "password". With an X-Facebook-Token header and an empty
 * password it finds the player by Facebook id. Otherwise it tries the name, then the e-mail, and
 * compares passwords. It then issues a store token valid for TOKEN_SECONDS (14 × 24 × 3600 =
 * 1209600 s, 14 days), with GMT issue and expiry dates. Both registrations and the password reset
 * first require an admin caller, else 401; the other calls act on the caller. Invalid input comes
 * back as a Json.error reply, not an exception. pictureUrl, pictureBase64 and team are shared
 * static helpers; team searches every club of every seeded country and gives null when no TeamID
 * matches.
 */
public class AccountApi {

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final long TOKEN_SECONDS = 14 * 24 * 3600;

    private final KickQuizServer server;
    private final Store store;

    private AccountApi(KickQuizServer server) {
        this.server = server;
        store = server.store;
    }

    static void register(KickQuizServer server) {
        AccountApi api = new AccountApi(server);
        server.route("POST", "token", api::token);
        server.route("POST", "Account/RegisterPlayer", api::registerPlayer);
        server.route("POST", "Account/RegisterPlayerFacebook", api::registerPlayerFacebook);
        server.route("POST", "Account/ResetPassword", api::resetPassword);
        server.route("GET", "Account/GetPlayerDetails2", api::playerDetails);
        server.route("POST", "Account/ChangeEMail", api::changeEmail);
        server.route("POST", "Account/ChangePassword", api::changePassword);
        server.route("POST", "Account/SendFeedback", api::sendFeedback);
        server.route("POST", "Account/SetPremium", api::setPremium);
    }

    /** The picture URL of a player, or null for none. */
    public static String pictureUrl(KickQuizServer server, Player player) {
        return player.picture == null ? null : server.imageUrl("player_" + player.name.replace(' ', '_'));
    }

    /** The picture itself as Base64, as the older screens read it, or null for none. */
    public static String pictureBase64(Player player) {
        return player.picture == null ? null : Base64.getEncoder().encodeToString(player.picture);
    }

    /** The club of the seed's countries with this TeamID ({TeamID, TeamName}; its logo is the picture "team_<TeamID>"); null if there is none. */
    public static JsonObject team(KickQuizServer server, Integer teamId) {
        if (teamId == null) return null;
        for (com.google.gson.JsonElement country : server.seed.getAsJsonArray("countries")) {
            for (com.google.gson.JsonElement team : country.getAsJsonObject().getAsJsonArray("Teams")) {
                if (team.getAsJsonObject().get("TeamID").getAsInt() == teamId) return team.getAsJsonObject();
            }
        }
        return null;
    }

    // My details, or (with a name) another player's
    private Object playerDetails(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Player player = request.arg == null ? me : store.player(request.arg);
        if (player == null) return Json.error("Den Spieler " + request.arg + " gibt es nicht.");
        JsonObject reply = Json.ok();
        reply.addProperty("Username", player.name);
        reply.addProperty("EMail", player == me ? player.email : null);
        reply.addProperty("IsPremium", player.premium);
        reply.addProperty("Coins", player.coins);
        reply.addProperty("PictureURL", pictureUrl(server, player));
        reply.addProperty("RegistrationDate", Json.date(player.registrationDate));
        reply.addProperty("QuizzesFinishedCount", server.quiz.finishedCount(player));
        reply.addProperty("QuizzesWonCount", server.quiz.wonCount(player));
        reply.addProperty("FriendsCount", player.friends.size());
        JsonObject team = team(server, player.favouriteTeamId);
        reply.addProperty("FavouriteTeamID", player.favouriteTeamId);
        reply.addProperty("FavouriteTeamName", team == null ? null : team.get("TeamName").getAsString());
        reply.addProperty("FavouriteTeamLogoURL", team == null ? null : server.imageUrl("team_" + player.favouriteTeamId));
        return reply;
    }

    // OAuth password grant: a name or e-mail with its password, or a Facebook id with an empty password
    // and the Facebook token in X-Facebook-Token.
    private Object token(KickQuizServer.Request request) throws ApiException {
        if (!"password".equals(request.params.get("grant_type"))) {
            throw grantError("unsupported_grant_type", "The grant type is not supported.");
        }
        String username = request.param("username");
        String password = request.param("password");
        Player player;
        String facebookToken = request.header("X-Facebook-Token");
        if (facebookToken != null && password.isEmpty()) {
            if (facebookToken.isEmpty()) {
                throw grantError("invalid_grant", "The Facebook token is missing.");
            }
            player = store.playerByFacebookId(username);
            if (player == null) {
                throw grantError("facebook_unassigned", "No player is assigned to this Facebook account.");
            }
        } else {
            player = store.player(username);
            if (player == null) player = store.playerByEmail(username);
            if (player == null || password.isEmpty() || !password.equals(player.password)) {
                throw grantError("invalid_grant", "The user name or password is incorrect.");
            }
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date();
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", store.newToken(player));
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", TOKEN_SECONDS);
        reply.addProperty("userName", player.name);
        reply.addProperty(".issued", http.format(now));
        reply.addProperty(".expires", http.format(new Date(now.getTime() + TOKEN_SECONDS * 1000)));
        return reply;
    }

    private static ApiException grantError(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return new ApiException(400, body);
    }

    private Player admin(KickQuizServer.Request request) throws ApiException {
        Player caller = request.player();
        if (!caller.admin) throw new ApiException(401, "Authorization has been denied for this request.");
        return caller;
    }

    /** Why a new name can't be had, or null if it can. */
    private String nameRefused(String name) {
        if (name.trim().length() < 3) return "Der Benutzername muss mindestens 3 Zeichen lang sein.";
        if (store.player(name.trim()) != null) return "Der Benutzername " + name.trim() + " ist bereits vergeben.";
        return null;
    }

    private Object registerPlayer(KickQuizServer.Request request) throws ApiException {
        admin(request);
        String name = request.param("Username").trim();
        String email = request.param("Email").trim();
        String password = request.param("Password");
        String refused = nameRefused(name);
        if (refused != null) return Json.error(refused);
        if (!EMAIL.matcher(email).matches()) return Json.error("Die E-Mail-Adresse ist ungültig.");
        if (store.playerByEmail(email) != null) return Json.error("Die E-Mail-Adresse " + email + " ist bereits registriert.");
        if (password.length() < 6) return Json.error("Das Passwort muss mindestens 6 Zeichen lang sein.");
        if (!password.equals(request.param("ConfirmPassword"))) return Json.error("Die Passwörter stimmen nicht überein.");
        store.add(new Player(name, email, password));
        return Json.ok();
    }

    private Object registerPlayerFacebook(KickQuizServer.Request request) throws ApiException {
        admin(request);
        String name = request.param("Username").trim();
        String facebookId = request.param("FacebookUserId");
        if (request.param("FacebookAccessToken").isEmpty() || facebookId.isEmpty()) {
            return Json.error("Die Facebook-Anmeldung fehlt.");
        }
        if (store.playerByFacebookId(facebookId) != null) return Json.error("Dieses Facebook-Konto ist bereits registriert.");
        String refused = nameRefused(name);
        if (refused != null) return Json.error(refused);
        Player player = store.add(new Player(name, null, ""));
        player.facebookId = facebookId;
        return Json.ok();
    }

    private Object resetPassword(KickQuizServer.Request request) throws ApiException {
        admin(request);
        String nameOrEmail = request.param("EmailOrUsername").trim();
        Player player = store.player(nameOrEmail);
        if (player == null) player = store.playerByEmail(nameOrEmail);
        if (player == null || player.email == null) {
            return Json.error("Zu " + nameOrEmail + " gibt es kein Konto mit E-Mail-Adresse.");
        }
        // a new password, as the mail to the player would carry it
        player.password = java.util.UUID.randomUUID().toString().substring(0, 8);
        return Json.ok();
    }

    private Object changeEmail(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        String email = request.param("Email").trim();
        if (!EMAIL.matcher(email).matches()) return Json.error("Die E-Mail-Adresse ist ungültig.");
        Player owner = store.playerByEmail(email);
        if (owner != null && owner != me) return Json.error("Die E-Mail-Adresse " + email + " ist bereits registriert.");
        me.email = email;
        return Json.ok();
    }

    private Object changePassword(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        String password = request.param("NewPassword");
        if (!request.param("OldPassword").equals(me.password)) return Json.error("Das alte Passwort ist falsch.");
        if (password.length() < 6) return Json.error("Das Passwort muss mindestens 6 Zeichen lang sein.");
        if (!password.equals(request.param("ConfirmPassword"))) return Json.error("Die Passwörter stimmen nicht überein.");
        me.password = password;
        return Json.ok();
    }

    private Object sendFeedback(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        String text = request.param("Text").trim();
        if (text.isEmpty()) return Json.error("Das Feedback ist leer.");
        me.feedback.add(text);
        return Json.ok();
    }

    // A purchase in a store (StoreType 2 = Google Play) makes the caller premium; it needs the
    // store's transaction (its order id).
    private Object setPremium(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        request.intParam("StoreType");
        request.param("Currency");
        request.param("Price");
        if (request.param("StoreTransactionInfo").trim().isEmpty()) return Json.error("Der Kauf fehlt.");
        me.premium = true;
        return Json.ok();
    }
}
