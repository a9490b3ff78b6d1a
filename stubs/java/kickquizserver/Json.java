// Part of the stand-in KickQuiz API server (see KickQuizServer): the reply shapes its screens read.
package kickquizserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Json {

    /** An Account reply without error. */
    public static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("IsError", false);
        reply.add("ErrorMessage", null);
        return reply;
    }

    /** An Account reply that refuses, with the message the screens show. */
    public static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("IsError", true);
        reply.addProperty("ErrorMessage", message);
        return reply;
    }

    /** A time as the screens parse it, "yyyy-MM-dd'T'HH:mm:ss". */
    public static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }
}
