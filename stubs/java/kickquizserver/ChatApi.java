// Part of the stand-in KickQuiz API server (see KickQuizServer): chat messages between players, the
// overview of my conversations and my unread count.
package kickquizserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every chat message in one in-memory list and serves the conversation overview, a single
 * conversation, sending and the caller's unread count. The overview walks the list newest first,
 * so the first message met for each partner is the latest one, and the LinkedHashMap keeps
 * partners in that order. Opening a chat marks the partner's messages to the caller as read, which
 * lowers unreadCount. A new message's id is the list size plus one, so ids run 1, 2, 3 in list
 * order. Sending to an admin gets the same reply as sending to a player who does not exist.
 */
public class ChatApi {

    /** One message; read once its receiver has opened the chat. */
    private static class Message {
        int id;
        Player sender;
        Player receiver;
        Date date = new Date();
        String text;
        boolean read;
    }

    private final KickQuizServer server;
    private final Store store;
    /** Every message, oldest first; a message's id is its place in this list plus one. */
    private final List<Message> messages = new ArrayList<>();

    private ChatApi(KickQuizServer server) {
        this.server = server;
        store = server.store;
    }

    static ChatApi register(KickQuizServer server) {
        ChatApi api = new ChatApi(server);
        server.route("GET", "ChatOverview2", api::overview);
        server.route("GET", "Chat", api::chat);
        server.route("POST", "Chat/Send", api::send);
        server.route("GET", "UnreadMessagesCount", request -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("UnreadMessagesCount", api.unreadCount(request.player()));
            return reply;
        });
        return api;
    }

    /** How many messages to the player are unread. */
    public int unreadCount(Player player) {
        int count = 0;
        for (Message message : messages) {
            if (message.receiver == player && !message.read) count++;
        }
        return count;
    }

    private static JsonObject item(Player me, Message message) {
        JsonObject item = new JsonObject();
        item.addProperty("SentByMe", message.sender == me);
        item.addProperty("SenderUsername", message.sender.name);
        item.addProperty("Date", Json.date(message.date));
        item.addProperty("Message", message.text);
        item.addProperty("MessageId", message.id);
        return item;
    }

    // One entry per chat partner with the last message and my unread count, newest chat first
    private Object overview(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Map<Player, Message> last = new LinkedHashMap<>();
        Map<Player, Integer> unread = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (message.sender != me && message.receiver != me) continue;
            Player partner = message.sender == me ? message.receiver : message.sender;
            last.putIfAbsent(partner, message);
            unread.merge(partner, message.receiver == me && !message.read ? 1 : 0, Integer::sum);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Player, Message> chat : last.entrySet()) {
            Message message = chat.getValue();
            JsonObject entry = new JsonObject();
            entry.addProperty("LastMessageSentByMe", message.sender == me);
            entry.addProperty("LastSenderUsername", message.sender.name);
            entry.addProperty("UnreadMessagesCount", unread.get(chat.getKey()));
            entry.addProperty("ChatPartnerUsername", chat.getKey().name);
            entry.addProperty("LastDate", Json.date(message.date));
            entry.addProperty("LastMessage", message.text);
            entry.addProperty("LastMessageId", message.id);
            entry.addProperty("ChatPartnerPictureURL", AccountApi.pictureUrl(server, chat.getKey()));
            list.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("ChatOverviewItemList", list);
        return reply;
    }

    // The messages between me and the partner, oldest first; the partner's to me are read from now on
    private Object chat(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Player partner = store.player(request.arg);
        if (partner == null) return Json.error("Den Spieler " + request.arg + " gibt es nicht.");
        JsonArray list = new JsonArray();
        for (Message message : messages) {
            if ((message.sender == me && message.receiver == partner) || (message.sender == partner && message.receiver == me)) {
                list.add(item(me, message));
                if (message.receiver == me) message.read = true;
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("ChatItemList", list);
        return reply;
    }

    private Object send(KickQuizServer.Request request) throws ApiException {
        Player me = request.player();
        Player receiver = store.player(request.param("ReceiverUsername"));
        String text = request.param("Message");
        if (receiver == null || receiver.admin) return Json.error("Den Spieler " + request.params.get("ReceiverUsername") + " gibt es nicht.");
        if (receiver == me) return Json.error("Du kannst dir nicht selbst schreiben.");
        if (text.trim().isEmpty()) return Json.error("Die Nachricht ist leer.");
        Message message = new Message();
        message.id = messages.size() + 1;
        message.sender = me;
        message.receiver = receiver;
        message.text = text;
        messages.add(message);
        JsonObject reply = new JsonObject();
        reply.add("SentChatItem", item(me, message));
        return reply;
    }
}
