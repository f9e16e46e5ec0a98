/** Chat endpoints of the stand-in marketplace API (see ApiServer): /my/keys, /my/conversations and the pictures sent in chats. */
package apiserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * For the logged-in user (X-TWH-Auth-Token, see ApiExchange#loggedInUser):
 * GET /my/keys (GetMyChatKeysRequest); GET /my/conversations with display_buyer, display_seller,
 * display_archived, display_active, offset and limit (GetChatsRequest: ads with their
 * "conversations"); and per conversation /my/conversations/{seller}/{ad}/{buyer}: GET (InitChatRequest,
 * the buyer starts a new one), PUT last_seen, PUT archive, POST mute_user, POST new_message (takes
 * it out of the archive for both) and POST images (multipart part "image": 201 and the picture's
 * sizes). A conversation JSON is model.chat.ChatInfo as the viewer sees it. Pictures sent in chats
 * are served at /chatimages/&lt;id&gt;.jpg.
 */
final class ChatHandler implements ApiServer.Handler {

    private static final Pattern IMAGE_PATH = Pattern.compile("^/chatimages/([0-9a-f]+)\\.jpg$");

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        Matcher image = IMAGE_PATH.matcher(exchange.path());
        if (image.matches() && "GET".equals(exchange.method())) {
            byte[] bytes = exchange.store().chat().image(image.group(1));
            if (bytes == null) {
                exchange.sendError(404, "not_found", "No picture " + image.group(1));
            } else {
                exchange.sendBytes(200, "image/jpeg", bytes);
            }
            return true;
        }
        List<String> segments = exchange.apiSegments();
        if (exchange.apiPath() == null || segments.size() < 2 || !"my".equals(segments.get(0))
                || !(segments.get(1).equals("keys") || segments.get(1).equals("conversations"))) {
            return false;
        }
        DataStore.User user = exchange.loggedInUser();
        if (user == null) {
            exchange.sendError(401, "not_logged_in", "Log in first");
        } else if (segments.equals(List.of("my", "keys")) && "GET".equals(exchange.method())) {
            exchange.sendJson(200, keys(user.uid));
        } else if (segments.size() == 2 && "GET".equals(exchange.method())) {
            list(exchange, user);
        } else if (segments.size() >= 5 && segments.size() <= 6) {
            conversation(exchange, user, segments);
        } else {
            return false;
        }
        return true;
    }

    private static Map<String, Object> keys(int uid) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("auth_key", ChatStore.authKey(uid));
        json.put("pubnub_keys", pubnubKeys());
        json.put("user_channel", channel(ChatStore.userChannel(uid)));
        return json;
    }

    private static void list(ApiExchange exchange, DataStore.User user) throws IOException {
        ChatStore chat = exchange.store().chat();
        boolean buyer = exchange.intParam("display_buyer", 0) == 1;
        boolean seller = exchange.intParam("display_seller", 0) == 1;
        boolean archived = exchange.intParam("display_archived", 0) == 1;
        boolean active = exchange.intParam("display_active", 0) == 1;
        Map<String, List<Object>> byAd = new LinkedHashMap<>();
        for (ChatStore.Conversation conversation : chat.conversationsOf(user.uid)) {
            String status = chat.status(conversation, user.uid);
            boolean role = conversation.sellerId == user.uid ? seller : buyer;
            boolean state = "active".equals(status) ? active : !"initialized".equals(status) && archived;
            if (role && state) {
                byAd.computeIfAbsent(conversation.adId, k -> new ArrayList<>()).add(conversationJson(exchange, conversation, user.uid));
            }
        }
        List<Object> result = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : byAd.entrySet()) {
            DataStore.StoredAd ad = exchange.store().ad(entry.getKey());
            Map<String, Object> json;
            if (ad == null) {    // a removed ad: the app shows its chats greyed out (no url)
                json = new LinkedHashMap<>();
                json.put("adv_id", Collections.singletonMap("value", entry.getKey()));
                json.put("url", "");
            } else {
                json = AdJson.ad(exchange, ad, null, false, false);
            }
            json.put("conversations", entry.getValue());
            result.add(json);
        }
        int offset = Math.max(0, exchange.intParam("offset", 0));
        int limit = Math.max(0, exchange.intParam("limit", 100));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("count", result.size());
        response.put("result", result.subList(Math.min(offset, result.size()), Math.min(offset + limit, result.size())));
        response.put("pubnub_keys", pubnubKeys());
        response.put("this_user", userJson(exchange, user, true));
        exchange.sendJson(200, response);
    }

    private static void conversation(ApiExchange exchange, DataStore.User user, List<String> segments) throws IOException {
        ChatStore chat = exchange.store().chat();
        int sellerId;
        int buyerId;
        try {
            sellerId = Integer.parseInt(segments.get(2));
            buyerId = Integer.parseInt(segments.get(4));
        } catch (NumberFormatException e) {
            exchange.sendError(404, "not_found", "No conversation " + exchange.apiPath());
            return;
        }
        String adId = segments.get(3);
        String action = segments.size() == 6 ? exchange.method() + " " + segments.get(5) : exchange.method();
        ChatStore.Conversation conversation = chat.conversation(sellerId + "-" + adId + "-" + buyerId);
        if (conversation == null && "GET".equals(action)) {
            DataStore.StoredAd ad = exchange.store().ad(adId);
            DataStore.User seller = exchange.store().user(sellerId);
            if (ad == null || ad.uid != sellerId || exchange.store().user(buyerId) == null || sellerId == buyerId) {
                exchange.sendError(404, "not_found", "No ad " + adId + " of user " + sellerId);
                return;
            }
            if (user.uid != buyerId || seller.chatEnabled != 1) {
                exchange.sendError(403, "forbidden", "No chat with this seller");
                return;
            }
            conversation = chat.conversation(sellerId, adId, buyerId);
        }
        if (conversation == null || !conversation.hasUser(user.uid)) {
            exchange.sendError(conversation == null ? 404 : 403, conversation == null ? "not_found" : "forbidden",
                    "Not your conversation");
            return;
        }
        synchronized (chat) {
            switch (action) {
                case "GET":
                    if (conversation.mutedBy != null && conversation.mutedBy != user.uid) {
                        exchange.sendError(403, "forbidden", "You were muted in this conversation");
                    } else {
                        exchange.sendJson(200, conversationJson(exchange, conversation, user.uid));
                    }
                    return;
                case "PUT last_seen":
                    conversation.lastSeen.put(user.uid, chat.nextTimetoken());
                    break;
                case "PUT archive":
                    conversation.archivedBy.add(user.uid);
                    break;
                case "POST mute_user":
                    Map<?, ?> body = ApiServer.MAPPER.readValue(exchange.body(), Map.class);
                    if (body.get("reason") == null) {
                        exchange.sendError(400, "reason_missing", "A reason is needed");
                        return;
                    }
                    conversation.mutedBy = user.uid;
                    break;
                case "POST new_message":
                    conversation.archivedBy.clear();
                    break;
                case "POST images":
                    uploadImage(exchange);
                    return;
                default:
                    exchange.sendError(404, "not_found", "No endpoint " + action + " " + exchange.apiPath());
                    return;
            }
        }
        exchange.sendJson(200, Collections.emptyMap());
    }

    /** Reads the part "image" of a multipart/form-data body; answers 201 {id, image} as ChatAddImageService reads it. */
    private static void uploadImage(ApiExchange exchange) throws IOException {
        String type = exchange.header("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        byte[] part = boundary.find() ? part(exchange.body(), boundary.group(1), "image") : null;
        BufferedImage picture = part == null ? null : ImageIO.read(new ByteArrayInputStream(part));
        if (picture == null) {
            exchange.sendError(400, "invalid_image", "The part \"image\" must be a picture");
            return;
        }
        String id = exchange.store().chat().putImage(part);
        String url = exchange.hostUrl() + "/chatimages/" + id + ".jpg";
        Map<String, Object> image = new LinkedHashMap<>();
        for (String size : new String[] {"preview", "listthumb", "normal"}) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("url", url);
            info.put("width", picture.getWidth());
            info.put("height", picture.getHeight());
            image.put(size, info);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("id", id);
        response.put("image", image);
        exchange.sendJson(201, response);
    }

    /** The bytes of the named part, or null. */
    private static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** model.chat.ChatInfo for the viewer uid. */
    static Map<String, Object> conversationJson(ApiExchange exchange, ChatStore.Conversation conversation, int uid) {
        ChatStore chat = exchange.store().chat();
        int other = conversation.otherUser(uid);
        Map<String, Object> channel = channel(conversation.channelId());
        channel.put("show_presence", 1);
        channel.put("this_user", Collections.singletonMap("last_seen", conversation.lastSeen.getOrDefault(uid, 0L)));
        channel.put("other_user", Collections.singletonMap("last_seen", conversation.lastSeen.getOrDefault(other, 0L)));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("status", chat.status(conversation, uid));
        json.put("pubnub_keys", pubnubKeys());
        json.put("conversation_channel", channel);
        json.put("this_user", userJson(exchange, exchange.store().user(uid), true));
        json.put("other_user", userJson(exchange, exchange.store().user(other), false));
        return json;
    }

    /** model.chat.ChatUserInfo; the access key only for the user himself. */
    private static Map<String, Object> userJson(ApiExchange exchange, DataStore.User user, boolean withAuthKey) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("uid", user.uid);
        json.put("name", user.name);
        if (withAuthKey) {
            json.put("auth_key", ChatStore.authKey(user.uid));
        }
        json.put("profile_pic", user.photo == null ? null : exchange.pictureUrl(user.photo));
        json.put("user_channel", channel(ChatStore.userChannel(user.uid)));
        return json;
    }

    private static Map<String, Object> channel(String channelId) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("channel_id", channelId);
        json.put("cipher_key", ChatStore.cipherKey(channelId));
        return json;
    }

    private static Map<String, Object> pubnubKeys() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("publish_key", ChatStore.PUBLISH_KEY);
        json.put("subscribe_key", ChatStore.SUBSCRIBE_KEY);
        return json;
    }
}
