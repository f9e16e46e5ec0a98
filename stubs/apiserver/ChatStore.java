/** Conversations about ads and the PubNub channels of the stand-in chat (see ChatHandler and PubnubHandler). */
package apiserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The chat side of the data: conversations (seller, ad, buyer) with each user's archive, mute and
 * last-seen state, and the messages published on each PubNub channel under their timetokens
 * (milliseconds * 10000, rising), which history and subscribe read back. Each user has a channel
 * "user-&lt;uid&gt;" and an access key "auth-&lt;uid&gt;"; the cipher keys are derived from the
 * channel names. Pushes (pn_gcm data of a message published on a channel a device registered)
 * wait per device token until someone takes them. All access is synchronized on this object.
 */
public final class ChatStore {

    public static final String PUBLISH_KEY = "pub-c-local";
    public static final String SUBSCRIBE_KEY = "sub-c-local";

    public static final class Conversation {
        public final int sellerId;
        public final String adId;
        public final int buyerId;
        public final Set<Integer> archivedBy = new HashSet<>();
        /** The user who muted the other one: the conversation is blocked for both. */
        public Integer mutedBy;
        /** uid → timetoken of the last PUT last_seen. */
        public final Map<Integer, Long> lastSeen = new HashMap<>();

        Conversation(int sellerId, String adId, int buyerId) {
            this.sellerId = sellerId;
            this.adId = adId;
            this.buyerId = buyerId;
        }

        public String channelId() {
            return sellerId + "-" + adId + "-" + buyerId;
        }

        public boolean hasUser(int uid) {
            return uid == sellerId || uid == buyerId;
        }

        public int otherUser(int uid) {
            return uid == sellerId ? buyerId : sellerId;
        }
    }

    /** One published message: its timetoken, the publisher's PubNub uuid and the JSON as sent. */
    public static final class Published {
        public final long timetoken;
        public final String channel;
        public final String uuid;
        public final Object message;

        Published(long timetoken, String channel, String uuid, Object message) {
            this.timetoken = timetoken;
            this.channel = channel;
            this.uuid = uuid;
            this.message = message;
        }
    }

    private final DataStore store;
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, List<Published>> channels = new HashMap<>();
    private final Map<String, Set<String>> pushChannelsByDevice = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> pushesByDevice = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Set<String> polled = new HashSet<>();
    private long lastTimetoken;

    ChatStore(DataStore store) {
        this.store = store;
    }

    /** Seeds "conversations": [{seller, ad, buyer, messages: [{from, text, minutes_ago}]}]. */
    @SuppressWarnings("unchecked")
    synchronized void seed(List<Map<String, Object>> seeds) {
        for (Map<String, Object> seed : seeds) {
            Conversation conversation = conversation(((Number) seed.get("seller")).intValue(), (String) seed.get("ad"),
                    ((Number) seed.get("buyer")).intValue());
            List<Map<String, Object>> messages = (List<Map<String, Object>>) seed.get("messages");
            for (Map<String, Object> message : messages == null ? Collections.<Map<String, Object>>emptyList() : messages) {
                long minutesAgo = ((Number) message.get("minutes_ago")).longValue();
                long timetoken = (System.currentTimeMillis() - minutesAgo * 60000) * 10000;
                say(conversation, ((Number) message.get("from")).intValue(), (String) message.get("text"), timetoken);
            }
        }
    }

    public static String userChannel(int uid) {
        return "user-" + uid;
    }

    public static String authKey(int uid) {
        return "auth-" + uid;
    }

    public static String cipherKey(String channel) {
        return "key-" + channel;
    }

    /** The uid of an access key, or null for an unknown key. */
    public Integer uidOfAuthKey(String authKey) {
        if (authKey == null || !authKey.matches("auth-\\d{1,9}")) {
            return null;
        }
        DataStore.User user = store.user(Integer.parseInt(authKey.substring(5)));
        return user == null ? null : user.uid;
    }

    /** The conversation of this channel id, or null. */
    public synchronized Conversation conversation(String channelId) {
        return conversations.get(channelId);
    }

    /** The conversation of a seller, ad and buyer, made when it does not exist yet. */
    public synchronized Conversation conversation(int sellerId, String adId, int buyerId) {
        Conversation conversation = new Conversation(sellerId, adId, buyerId);
        return conversations.computeIfAbsent(conversation.channelId(), k -> conversation);
    }

    public synchronized List<Conversation> conversationsOf(int uid) {
        List<Conversation> result = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.hasUser(uid)) {
                result.add(conversation);
            }
        }
        return result;
    }

    /** initialized (no message yet), active, archived (by this user) or blocked (muted by either user). */
    public synchronized String status(Conversation conversation, int uid) {
        if (conversation.mutedBy != null) {
            return "blocked";
        }
        if (conversation.archivedBy.contains(uid)) {
            return "archived";
        }
        return messages(conversation.channelId()).isEmpty() ? "initialized" : "active";
    }

    public synchronized long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        return lastTimetoken;
    }

    /** Stores a message, wakes the subscribers and queues its pn_gcm data for the devices registered on the channel. */
    @SuppressWarnings("unchecked")
    public synchronized long publish(String channel, String uuid, Object message, long timetoken) {
        List<Published> list = channels.computeIfAbsent(channel, k -> new ArrayList<>());
        int index = list.size();
        while (index > 0 && list.get(index - 1).timetoken > timetoken) {
            index--;
        }
        list.add(index, new Published(timetoken, channel, uuid, message));
        Object gcm = message instanceof Map ? ((Map<String, Object>) message).get("pn_gcm") : null;
        if (gcm instanceof Map && ((Map<String, Object>) gcm).get("data") instanceof Map) {
            for (Map.Entry<String, Set<String>> device : pushChannelsByDevice.entrySet()) {
                if (device.getValue().contains(channel)) {
                    pushesByDevice.computeIfAbsent(device.getKey(), k -> new ArrayList<>())
                            .add((Map<String, Object>) ((Map<String, Object>) gcm).get("data"));
                }
            }
        }
        notifyAll();
        return timetoken;
    }

    public synchronized List<Published> messages(String channel) {
        List<Published> list = channels.get(channel);
        return list == null ? Collections.<Published>emptyList() : new ArrayList<>(list);
    }

    /** The newest count messages before the timetoken start (-1: none), oldest first. */
    public synchronized List<Published> history(String channel, long start, int count) {
        List<Published> before = new ArrayList<>();
        for (Published published : messages(channel)) {
            if (start < 0 || published.timetoken < start) {
                before.add(published);
            }
        }
        return before.subList(Math.max(0, before.size() - count), before.size());
    }

    /** Whether a client has polled the channel for messages (is connected to it, as PubNub's presence tells). */
    public synchronized boolean isPolled(String channel) {
        return polled.contains(channel);
    }

    /** The first message on one of the channels after the timetoken, waiting for one up to waitMs; null when none came. */
    public synchronized Published next(List<String> channelIds, long after, long waitMs) throws InterruptedException {
        polled.addAll(channelIds);
        long deadline = System.currentTimeMillis() + waitMs;
        while (true) {
            Published first = null;
            for (String channel : channelIds) {
                for (Published published : messages(channel)) {
                    if (published.timetoken > after && (first == null || published.timetoken < first.timetoken)) {
                        first = published;
                    }
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (first != null || left <= 0) {
                return first;
            }
            wait(left);
        }
    }

    public synchronized void registerPush(String device, String channel, boolean add) {
        Set<String> registered = pushChannelsByDevice.computeIfAbsent(device, k -> new HashSet<>());
        if (add) {
            registered.add(channel);
        } else {
            registered.remove(channel);
        }
    }

    /** The pushes waiting for this device (GCM data maps), oldest first; they are taken away. */
    public synchronized List<Map<String, Object>> takePushes(String device) {
        List<Map<String, Object>> pushes = pushesByDevice.remove(device);
        return pushes == null ? Collections.<Map<String, Object>>emptyList() : pushes;
    }

    public synchronized String putImage(byte[] bytes) {
        String id = randomId();
        images.put(id, bytes);
        return id;
    }

    public synchronized byte[] image(String id) {
        return images.get(id);
    }

    /**
     * The user writes a text in the conversation as the app does: the message on the
     * conversation channel, its new_message copy with push data on the other user's channel, and
     * the report of a new message, which takes the conversation out of the archive, and his last_seen; when the
     * other user wrote last, also the read_confirmation of that message on the other user's channel. Returns the
     * message id, or null when the conversation is blocked (PubNub refuses the publish).
     */
    public synchronized String say(Conversation conversation, int fromUid, String text, long timetoken) {
        if (conversation.mutedBy != null) {
            return null;
        }
        DataStore.User from = store.user(fromUid);
        String id = randomId();
        Map<String, Object> sender = new LinkedHashMap<>();
        sender.put("uid", fromUid);
        sender.put("name", from == null ? "" : from.name);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "message");
        payload.put("sender", sender);
        payload.put("message", text);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", id);
        message.put("payload", encrypt(payload, cipherKey(conversation.channelId())));
        String uuid = md5(String.valueOf(fromUid).getBytes(StandardCharsets.UTF_8));
        List<Published> earlier = messages(conversation.channelId());
        publish(conversation.channelId(), uuid, message, timetoken);

        String otherChannel = userChannel(conversation.otherUser(fromUid));
        payload.put("type", "new_message");
        payload.put("channel", conversation.channelId());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("conversationId", conversation.channelId());
        data.put("type", "1");
        data.put("userId", String.valueOf(fromUid));
        data.put("message_id", id);
        Map<String, Object> copy = new LinkedHashMap<>();
        copy.put("pn_gcm", Collections.singletonMap("data", data));
        copy.put("message_id", id);
        copy.put("type", "new_message");
        copy.put("payload", encrypt(payload, cipherKey(otherChannel)));
        lastTimetoken = Math.max(lastTimetoken, timetoken + 1);
        publish(otherChannel, uuid, copy, timetoken + 1);
        Published last = earlier.isEmpty() ? null : earlier.get(earlier.size() - 1);
        if (last != null && !uuid.equals(last.uuid)) {     // his app confirms the other's last message, read on opening the chat
            String readId = (String) ((Map<?, ?>) last.message).get("id");
            Map<String, Object> read = new LinkedHashMap<>();
            read.put("type", "read_confirmation");
            read.put("sender", sender);
            read.put("channel", conversation.channelId());
            read.put("messageId", readId);
            Map<String, Object> confirmation = new LinkedHashMap<>();
            confirmation.put("message_id", readId);
            confirmation.put("type", "read_confirmation");
            confirmation.put("payload", encrypt(read, cipherKey(otherChannel)));
            lastTimetoken = Math.max(lastTimetoken, timetoken + 2);
            publish(otherChannel, uuid, confirmation, timetoken + 2);
        }
        conversation.archivedBy.clear();
        conversation.lastSeen.put(fromUid, timetoken);      // his app has the chat open: he has read it
        return id;
    }

    /** PubnubCrypto's cipher: AES-256-CBC, key the first 32 hex digits of SHA-256(cipher key), IV "0123456789012345", Base64. */
    static String encrypt(Object json, String cipherKey) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(cipherKey.getBytes(StandardCharsets.UTF_8));
            String key = hex(hash).substring(0, 32);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("0123456789012345".getBytes(StandardCharsets.UTF_8)));
            byte[] plain = ApiServer.MAPPER.writeValueAsBytes(json);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomId() {
        byte[] bytes = new byte[128];
        new SecureRandom().nextBytes(bytes);
        return md5(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
