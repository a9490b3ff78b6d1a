// Part of the stand-in KickQuiz API server (see KickQuizServer): a refused request and its reply.
package kickquizserver;

import com.google.gson.JsonObject;

public class ApiException extends Exception {

    public final int status;
    public final JsonObject body;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
        body = new JsonObject();
        body.addProperty("Message", message);
    }

    public ApiException(int status, JsonObject body) {
        super(body.toString());
        this.status = status;
        this.body = body;
    }

    public static ApiException badRequest(String message) {
        return new ApiException(400, message);
    }
}
