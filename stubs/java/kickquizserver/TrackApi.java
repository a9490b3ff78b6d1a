// Part of the stand-in KickQuiz API server (see KickQuizServer): the push SDK's tracking stream,
// POST /track, and the pictures under /images/ (placeholders, or a player's own).
package kickquizserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class TrackApi {

    private final String apiKey;
    /** The events accepted, oldest first, each the atom as it came. */
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());

    private TrackApi(KickQuizServer server) {
        apiKey = server.seed.get("elrarel_api_key").getAsString();
    }

    static TrackApi register(KickQuizServer server) {
        TrackApi api = new TrackApi(server);
        server.route("POST", "/track", api::track);
        server.route("GET", "/images", request -> {
            // a player's stored picture at their PictureURL, else a placeholder
            for (Player player : server.store.players()) {
                if ((server.baseUrl + "images/" + request.arg).equals(AccountApi.pictureUrl(server, player))) return player.picture;
            }
            return placeholder(request.arg);
        });
        return api;
    }

    // An event counts only with Authorization = SHA-1 of the body and the API key, in hex.
    private Object track(KickQuizServer.Request request) throws ApiException {
        if (!sha1(request.body + apiKey).equals(request.header("Authorization"))) {
            throw new ApiException(401, "The signature of the event is wrong.");
        }
        JsonObject event = request.json();
        if (!event.has("event")) throw ApiException.badRequest("The event is missing.");
        events.add(event);
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        return reply;
    }

    public List<String> eventNames() {
        List<String> names = new ArrayList<>();
        synchronized (events) {
            for (JsonObject event : events) names.add(event.get("event").getAsString());
        }
        return names;
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 64x64 PNG of one solid square, its colour taken from the name. */
    static byte[] placeholder(String file) {
        int rgb = (file == null ? "" : file).hashCode() & 0xffffff;
        int n = 64;
        byte[] raw = new byte[n * (1 + n * 3)];
        for (int y = 0, i = 0; y < n; y++) {
            raw[i++] = 0;
            for (int x = 0; x < n; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        writeInt(png, data.length);
        png.writeBytes(head);
        png.writeBytes(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
