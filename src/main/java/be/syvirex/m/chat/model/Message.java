/*
 * Chat message envelope holding an id, a Payload, a timestamp and read and send flags. Messages
 * come in through fromHistoryObject or fromJson, which hand payload parsing to Payload.fromJson.
 * They go out through build, which wraps the id and the built payload in a SecureJsonObject.
 * Equality and hashing use only the id. newConversationMessageFromUserChannelMessage converts a
 * user-channel message into a conversation message and sets its read flag.
 */
package be.syvirex.m.chat.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.model.chat.UserChannelMessage;
import be.syvirex.m.services.chat.ChatException;
import be.syvirex.m.util.Md5;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Random;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.ChatImage;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
    protected static final String MESSAGE_ID_NOT_NEEDED = "";
    public static final String KEY_ID = "id";
    public static final String KEY_PAYLOAD = "payload";

    private Calendar timestamp;
    private boolean read = false;
    private boolean readByOtherUser = false;

    private boolean failedToSend = false;

    @NotNull
    protected final Payload payload;

    private final String id;

    public Message(@NonNull Payload payload) {
        this.payload = payload;

        // The id is the MD5 digest of 128 bytes from java.util.Random, so each message created
        // locally gets a new id.
        byte[] randomBytes = new byte[128];
        new Random().nextBytes(randomBytes);
        id = Md5.md5(randomBytes);
    }

    public Message(String id, @NonNull Payload payload) {
        this.payload = payload;
        this.id = id;
    }

    public static Message fromHistoryObject(JSONObject historyObject) throws JSONException {
        JSONObject messageObject = historyObject.getJSONObject("message");
        Message message = Message.fromJson(messageObject);
        // History entries keep the timetoken next to the message object rather than inside it.
        long time = historyObject.getLong("timetoken");
        message.setTimestamp(time);
        return message;
    }

    public static Message fromJson(JSONObject message) throws JSONException {
        String id = message.getString(KEY_ID);
        Payload payload = Payload.fromJson(message.getJSONObject(KEY_PAYLOAD));
        return new Message(id, payload);
    }

    @NonNull
    public Payload getPayload() {
        return payload;
    }

    public String getId() {
        return id;
    }

    public SecureJsonObject build() throws JSONException {
        SecureJsonObject message = new SecureJsonObject();
        try {
            // A null or empty id is left out of the JSON entirely.
            if (!TextUtils.isEmpty(id)) {
                message.put(KEY_ID, id);
            }
            // If payload.build() hits a JSON error it returns null, and org.json's put with a null
            // value leaves the payload key out instead of throwing.
            message.put(KEY_PAYLOAD, payload.build());
            putOwnFields(message);
        } catch (JSONException e) {
            Logger.e("TWH", "", e);
            throw new JSONException(e.getMessage());
        }
        return message;
    }

    /**
     * Hook that subclasses override to add top-level keys next to id and payload; the default adds
     * nothing.
     */
    protected void putOwnFields(JSONObject message) throws JSONException {}

    @JsonIgnore
    public void setTimestampOrNull(final String timetoken) {
        // A null or non-numeric timetoken makes parseLong throw NumberFormatException, which
        // clears the timestamp and reports the failure instead of propagating.
        try {
            long longValue = Long.parseLong(timetoken);
            this.setTimestamp(longValue);
        } catch (NumberFormatException ex) {
            this.setTimestamp(null);
            MpApplication.getCrashlytics().logException(new ChatException(ex));
        }
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isReadByOtherUser() {
        return readByOtherUser;
    }

    /**
     * @return true if our read state changed and false otherwise
     */
    public boolean setReadByOtherUser(boolean readByOtherUser) {
        // The change is computed before the assignment. For example, false to true returns true,
        // and true to true returns false.
        boolean read = this.readByOtherUser != readByOtherUser;
        this.readByOtherUser = readByOtherUser;
        return read;
    }

    @JsonIgnore
    public void setTimestamp(long pnTimetoken) {
        // The Calendar uses the app's time zone and locale.
        Calendar calendar = Calendar.getInstance(MpApplication.getTimeZone(), MpApplication.getLocale());
        // Dividing by 10000 turns the timetoken into milliseconds. For example, 15000000000000000
        // becomes 1500000000000 ms.
        calendar.setTimeInMillis(pnTimetoken / 10000);
        setTimestamp(calendar);
    }

    @JsonIgnore
    @Nullable
    public Calendar getTimestamp() {
        return timestamp;
    }

    @JsonIgnore
    public void setTimestamp(Calendar createdAt) {
        this.timestamp = createdAt;
    }

    @JsonIgnore
    public boolean isFailedToSend() {
        return failedToSend;
    }

    @JsonIgnore
    public void setFailedToSend(boolean failedToSend) {
        this.failedToSend = failedToSend;
    }

    public static boolean isMyMessage(Message message) {
        // A message counts as mine when the payload sender's uid equals the logged-in user id.
        return message.getPayload().getSender().uid == MpApplication.getInstance().getLoggedInUserId();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the id only. Two messages with null ids are equal, which matches hashCode
        // returning 0 for a null id.
        return o instanceof Message && (((Message) o).id == null ? this.id == null : ((Message) o).id.equals(this.id));
    }

    @Override
    public int hashCode() {
        return this.id == null ? 0 : this.id.hashCode();
    }

    public static Message newConversationMessageFromUserChannelMessage(UserChannelMessage userChannelMessage, String openChatConversationChannel) {
        // The cast throws ClassCastException if the user-channel message's payload is not a
        // UserChannelPayload.
        UserChannelPayload payload = (UserChannelPayload)userChannelMessage.getPayload();

        Payload conversationPayload;
        // A NEW_IMAGE payload becomes an ImagePayload whose ChatImage is built from the message
        // text. Every other type becomes a plain MESSAGE payload.
        if (userChannelMessage.getPayload().getType() == Payload.Type.NEW_IMAGE) {
            conversationPayload = new ImagePayload(payload.getSender(), payload.getMessageText(),
                    new ChatImage(payload.getMessageText()));
        } else {
            conversationPayload = new Payload(payload.getSender(), payload.getMessageText());
        }
        Message conversationMessage = new Message(userChannelMessage.getConversationMessageId(), conversationPayload);
        conversationMessage.setTimestamp(userChannelMessage.getTimestamp());

        // The message is marked read if its conversation message id equals the passed string, or
        // if the logged-in user sent it.
        boolean isOpenConversationMessage = userChannelMessage.getConversationMessageId().equals(openChatConversationChannel);
        boolean isMyMessage = Message.isMyMessage(conversationMessage);
        conversationMessage.setRead(isOpenConversationMessage | isMyMessage);
        return conversationMessage;
    }
}
