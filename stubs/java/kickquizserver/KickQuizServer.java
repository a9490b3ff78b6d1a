// Stand-in for the KickQuiz API server (a game's server, not rebuilt): a small in-memory HTTP server
// answering the URLs of Common under /_v2/ with the fields the screens read, computed from what it
// stored and what the requests sent. It also takes the tracking events at POST /track and serves its
// placeholder pictures under /images/. Its seed data is seed.json beside it. Run it by itself with
// "java kickquizserver.KickQuizServer <port>", or in a test with KickQuizServer.start(port).
package kickquizserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class KickQuizServer {

    /** What a route does with a request: a JSON reply, or the bytes of a picture. */
    public interface Handler {
        Object handle(Request request) throws ApiException;
    }

    private static KickQuizServer instance;

    public final String baseUrl;
    public final JsonObject seed;
    public final Store store;
    public final TrackApi track;
    public final QuizApi quiz;
    public final RaceApi race;
    public final ChatApi chat;
    public final SocialApi social;
    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;

    private KickQuizServer(int port) throws IOException {
        baseUrl = "http://127.0.0.1:" + port + "/";
        try (InputStream in = KickQuizServer.class.getResourceAsStream("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        store = new Store(this);
        AccountApi.register(this);
        track = TrackApi.register(this);
        quiz = QuizApi.register(this);
        race = RaceApi.register(this);
        social = SocialApi.register(this);
        chat = ChatApi.register(this);
        ProfileApi.register(this);
        StatsApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts the server on this machine once per class loader; later calls return the running one. */
    public static synchronized KickQuizServer start(int port) throws IOException {
        if (instance == null) {
            instance = new KickQuizServer(port);
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        start(port);
        System.out.println("KickQuiz stand-in server on " + instance.baseUrl);
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a route: the method and the path below /_v2/ (or below / where it starts with "/"). */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + (path.startsWith("/") ? path.substring(1) : "_v2/" + path).toLowerCase(), handler);
    }

    public String imageUrl(String name) {
        return baseUrl + "images/" + name + ".png";
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String contentType = "application/json; charset=utf-8";
        try {
            Request request = new Request(exchange, store);
            Object reply = null;
            String path = request.path;
            String arg = null;
            Handler handler = routes.get(request.method + " " + path.toLowerCase());
            if (handler == null && path.contains("/")) {
                // the last path segment is an argument: an id or a (percent-encoded) name
                arg = path.substring(path.lastIndexOf('/') + 1);
                handler = routes.get(request.method + " " + path.substring(0, path.lastIndexOf('/')).toLowerCase());
            }
            if (handler == null) {
                throw new ApiException(404, "No route for " + request.method + " /" + path);
            }
            // decoded as a path segment: "%20" is a space, "+" stays a plus (form encoding is for queries and bodies)
            request.arg = arg == null ? null : URLDecoder.decode(arg.replace("+", "%2B"), "UTF-8");
            reply = handler.handle(request);
            if (reply instanceof byte[]) {
                body = (byte[]) reply;
                contentType = "image/png";
            } else {
                body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiException e) {
            status = e.status;
            body = e.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("Message", String.valueOf(e));
            body = error.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One request: its method, path below the host, query and form fields, JSON body and caller. */
    public static class Request {
        public final String method;
        public final String path;
        /** The last path segment, decoded, where the route takes one; else null. */
        public String arg;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final String body;
        public final HttpExchange exchange;
        private final Store store;

        Request(HttpExchange exchange, Store store) throws IOException {
            this.exchange = exchange;
            this.store = store;
            method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath();
            path = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
            parseForm(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(bytes);
            body = bytes.toString(StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body);
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A form or query field; an absent one is refused. */
        public String param(String name) throws ApiException {
            String value = params.get(name);
            if (value == null) throw ApiException.badRequest("The field " + name + " is missing.");
            return value;
        }

        public int intParam(String name) throws ApiException {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                throw ApiException.badRequest("The field " + name + " is no number.");
            }
        }

        /** The path argument as a number (an id). */
        public int id() throws ApiException {
            try {
                return Integer.parseInt(arg);
            } catch (NumberFormatException | NullPointerException e) {
                throw ApiException.badRequest("The id " + arg + " is no number.");
            }
        }

        public JsonObject json() throws ApiException {
            try {
                JsonElement element = JsonParser.parseString(body);
                return element.getAsJsonObject();
            } catch (RuntimeException e) {
                throw ApiException.badRequest("The body is no JSON object.");
            }
        }

        /** The player whose bearer token came with the request; a missing or unknown token is refused. */
        public Player player() throws ApiException {
            String auth = header("Authorization");
            Player player = auth != null && auth.startsWith("Bearer ") ? store.playerByToken(auth.substring(7)) : null;
            if (player == null) {
                throw new ApiException(401, "Authorization has been denied for this request.");
            }
            return player;
        }
    }
}
