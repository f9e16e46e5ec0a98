/** The PubNub paths the app's SDK (3.7.10) calls, answered from the ChatStore, for the stand-in chat (see ApiServer). */
package apiserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /publish/{pub}/{sub}/0/{channel}/0/{json} → [1,"Sent","tt"];
 * /v2/subscribe/{sub}/{ch1,ch2}/0?tt= → at once for tt=0, otherwise the next message after tt,
 * one per answer with its own timetoken, waiting up to {@link #POLL_MS} for one;
 * /v2/history/sub-key/{sub}/channel/{ch}?count=&amp;start= → [[{message, timetoken}], first, last];
 * /v2/presence/sub_key/{sub}/channel/{ch}/leave; /v1/push/sub-key/{sub}/devices/{token}?add=|remove=.
 * Access as PubNub's access manager grants it with the auth parameter ("auth-&lt;uid&gt;"): a user
 * reads his own channel and his conversations, writes to his conversations unless one of the two
 * muted the other, and to any user's channel; anything else is 403.
 */
final class PubnubHandler implements ApiServer.Handler {

    /** How long a subscribe waits for a message before it answers with none (the SDK then asks again). */
    static final long POLL_MS = 15000;

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        List<String> s = new ArrayList<>();
        for (String segment : exchange.rawPath().split("/")) {
            s.add(ApiExchange.decode(segment.replace("+", "%2B")));     // a path keeps its "+"
        }
        // s.get(0) is the empty text before the first "/"
        if (s.size() == 8 && s.get(1).equals("publish")) {
            publish(exchange, s.get(2), s.get(3), s.get(5), s.get(7));
        } else if (s.size() == 6 && s.get(1).equals("v2") && s.get(2).equals("subscribe")) {
            subscribe(exchange, s.get(3), Arrays.asList(s.get(4).split(",")));
        } else if (s.size() == 7 && s.get(1).equals("v2") && s.get(2).equals("history")) {
            history(exchange, s.get(4), s.get(6));
        } else if (s.size() == 8 && s.get(2).equals("presence") && s.get(7).equals("leave")) {
            if (readable(exchange, s.get(4), Collections.singletonList(s.get(6)))) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("status", 200);
                answer.put("action", "leave");
                answer.put("message", "OK");
                answer.put("service", "Presence");
                exchange.sendJson(200, answer);
            }
        } else if (s.size() == 7 && s.get(1).equals("v1") && s.get(2).equals("push")) {
            String channel = exchange.param("add") != null ? exchange.param("add") : exchange.param("remove");
            if (channel != null && readable(exchange, s.get(4), Collections.singletonList(channel))) {
                // PubNub's push registration takes a type parameter (such as gcm or apns)
                // alongside add or remove; this stub never reads it and registers the device token
                // the same way for every push service.
                exchange.store().chat().registerPush(s.get(6), channel, exchange.param("add") != null);
                exchange.sendJson(200, Arrays.asList(1, "Modified Channels"));
            } else if (channel == null) {
                exchange.sendJson(400, Arrays.asList(0, "Missing channel"));
            }
        } else {
            return false;
        }
        return true;
    }

    private static void publish(ApiExchange exchange, String publishKey, String subscribeKey, String channel, String json)
            throws IOException {
        ChatStore chat = exchange.store().chat();
        if (!ChatStore.PUBLISH_KEY.equals(publishKey) || !ChatStore.SUBSCRIBE_KEY.equals(subscribeKey)) {
            exchange.sendJson(400, Arrays.asList(0, "Invalid Key"));
            return;
        }
        Integer uid = chat.uidOfAuthKey(exchange.param("auth"));
        ChatStore.Conversation conversation = chat.conversation(channel);
        boolean allowed = uid != null && (channel.matches("user-\\d+")
                || (conversation != null && conversation.hasUser(uid) && conversation.mutedBy == null));
        if (!allowed) {
            forbidden(exchange, channel);
            return;
        }
        Object message = ApiServer.MAPPER.readValue(json, Object.class);
        long timetoken;
        synchronized (chat) {
            timetoken = chat.publish(channel, exchange.param("uuid"), message, chat.nextTimetoken());
        }
        exchange.sendJson(200, Arrays.asList(1, "Sent", String.valueOf(timetoken)));
    }

    private static void subscribe(ApiExchange exchange, String subscribeKey, List<String> channels) throws IOException {
        if (!readable(exchange, subscribeKey, channels)) {
            return;
        }
        ChatStore chat = exchange.store().chat();
        long after = parseLong(exchange.param("tt"));
        List<Object> messages = new ArrayList<>();
        long timetoken = after;
        if (after == 0) {
            timetoken = chat.nextTimetoken();
        } else {
            ChatStore.Published next;
            try {
                // The subscribe waits at most POLL_MS, 15 seconds, before answering with no
                // message; PubNub's own servers hold a subscribe open for several minutes. The SDK
                // asks again either way.
                next = chat.next(channels, after, POLL_MS);
            } catch (InterruptedException e) {
                return;     // the server stops
            }
            if (next != null) {
                timetoken = next.timetoken;
                Map<String, Object> envelope = new LinkedHashMap<>();
                envelope.put("a", "1");
                envelope.put("f", 0);
                envelope.put("i", next.uuid);
                envelope.put("p", timetoken(timetoken));
                envelope.put("k", subscribeKey);
                envelope.put("c", next.channel);
                envelope.put("d", next.message);
                envelope.put("b", next.channel);
                // This stub puts at most one message into "m" per answer, even when several are
                // waiting after the timetoken, whereas PubNub's subscribe answers with all waiting
                // messages in one batch.
                messages.add(envelope);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("t", timetoken(timetoken));
        answer.put("m", messages);
        try {
            exchange.sendJson(200, answer);
        } catch (IOException e) {
            // the SDK dropped this poll: it subscribes anew whenever its channels change
        }
    }

    private static void history(ApiExchange exchange, String subscribeKey, String channel) throws IOException {
        if (!readable(exchange, subscribeKey, Collections.singletonList(channel))) {
            return;
        }
        String start = exchange.param("start");
        List<ChatStore.Published> page = exchange.store().chat().history(channel,
                start == null ? -1 : parseLong(start), Math.min(100, exchange.intParam("count", 100)));
        List<Object> messages = new ArrayList<>();
        for (ChatStore.Published published : page) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("message", published.message);
            entry.put("timetoken", published.timetoken);
            messages.add(entry);
        }
        long first = page.isEmpty() ? 0 : page.get(0).timetoken;
        long last = page.isEmpty() ? 0 : page.get(page.size() - 1).timetoken;
        exchange.sendJson(200, Arrays.asList(messages, first, last));
    }

    /** Whether the auth parameter's user may read all these channels; answers 400 or 403 when not. */
    private static boolean readable(ApiExchange exchange, String subscribeKey, List<String> channels) throws IOException {
        if (!ChatStore.SUBSCRIBE_KEY.equals(subscribeKey)) {
            exchange.sendJson(400, Arrays.asList(0, "Invalid Subscribe Key"));
            return false;
        }
        ChatStore chat = exchange.store().chat();
        Integer uid = chat.uidOfAuthKey(exchange.param("auth"));
        for (String channel : channels) {
            ChatStore.Conversation conversation = chat.conversation(channel);
            boolean allowed = uid != null && (channel.equals(ChatStore.userChannel(uid))
                    || (conversation != null && conversation.hasUser(uid)));
            if (!allowed) {
                forbidden(exchange, channel);
                return false;
            }
        }
        return true;
    }

    private static void forbidden(ApiExchange exchange, String channel) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 403);
        answer.put("error", true);
        answer.put("message", "Forbidden");
        answer.put("payload", Collections.singletonMap("channels", Collections.singletonList(channel)));
        answer.put("service", "Access Manager");
        exchange.sendJson(403, answer);
    }

    private static Map<String, Object> timetoken(long timetoken) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("t", String.valueOf(timetoken));
        t.put("r", 1);
        return t;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
