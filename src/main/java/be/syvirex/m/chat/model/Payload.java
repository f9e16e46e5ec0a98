/*
 * Base chat payload made of a type, a sender and non-null message text. Payload.fromJson picks a
 * subclass parser from the type string and falls back to a plain MESSAGE payload. build writes the
 * type, the sender and any non-empty text, then calls putFields, which subclasses extend to add
 * their own keys. Parsing and building share the KEY_ constants, so fromJson and putFields have to
 * agree on key names.
 */
package be.syvirex.m.chat.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import be.syvirex.m.Logger;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class Payload implements Serializable {
    public static final String KEY_TYPE = "type";
    public static final String KEY_SENDER = "sender";
    public static final String KEY_MESSAGE = "message";

    protected final Type type;

    @NotNull
    protected final Sender sender;

    /**
     * Never null, because setMessageText maps null to the empty string.
     */
    @NotNull
    private String messageText = "";

    public static class Sender implements Serializable {
        public static final String KEY_ID = "uid";
        public static final String KEY_NAME = "name";

        public final int uid;
        public final String name;

        public Sender(int uid, String name) {
            this.uid = uid;
            this.name = name;
        }

        public static Sender fromJson(JSONObject sender) throws JSONException {
            return new Sender(sender.getInt(KEY_ID), sender.getString(KEY_NAME));
        }

        /**
         * Placeholder sender with uid 0 and an empty name, used by Payload.empty().
         */
        public static Sender empty() {
            return new Sender(0, "");
        }
    }

    /**
     * Each value is the exact, case-sensitive string found under the type key, and fromJson
     * compares it with equals.
     */
    public enum Type {
        MESSAGE("message"),
        NEW_MESSAGE("new_message"),
        IMAGE("image"),
        NEW_IMAGE("new_image"),
        READ_CONFIRMATION("read_confirmation");

        public final String value;

        Type(String typeString) {
            value = typeString;
        }
    }

    public static Payload empty() {
        return new Payload(Sender.empty(), null);
    }

    public Payload(@NonNull Sender sender, @Nullable String messageText) {
        this(Type.MESSAGE, sender, messageText);
    }

    protected Payload(Type type, @NotNull Sender sender, @Nullable String messageText) {
        this.type = type;
        this.sender = sender;
        // Goes through setMessageText so that null text becomes empty for every subclass as well.
        setMessageText(messageText);
    }

    public static Payload fromJson(JSONObject payload) throws JSONException {
        Payload result;
        // getString throws if the type key is missing, so a payload without a type fails to parse
        // instead of falling back.
        String type = payload.getString(KEY_TYPE);

        if (Type.NEW_MESSAGE.value.equals(type)) {
            result = NewMessagePayload.fromJson(payload);
        } else if (Type.READ_CONFIRMATION.value.equals(type)) {
            result = ReadConfirmationPayload.fromJson(payload);
        } else if (Type.NEW_IMAGE.value.equals(type)) {
            result = NewImagePayload.fromJson(payload);
        } else if (Type.IMAGE.value.equals(type)) {
            result = ImagePayload.fromJson(payload);
        } else {
            // Any other type string lands here, "message" included. For example, type "video"
            // yields a MESSAGE payload and the original string is lost.
            String text = payload.optString(KEY_MESSAGE, "");
            Sender sender = Sender.fromJson(payload.getJSONObject(KEY_SENDER));
            result = new Payload(sender, text);
        }

        return result;
    }

    @Nullable
    public JSONObject build() {
        JSONObject message = new JSONObject();
        try {
            JSONObject sender = new JSONObject();
            sender.put(Sender.KEY_ID, this.sender.uid);
            sender.put(Sender.KEY_NAME, this.sender.name);

            message.put(KEY_TYPE, type.value);
            message.put(KEY_SENDER, sender);
            // Empty text is not written. The fallback branch of fromJson turns a missing key back
            // into empty text, but the image parsers read the key with getString.
            if (!TextUtils.isEmpty(messageText)) {
                message.put(KEY_MESSAGE, messageText);
            }

            // Subclass keys are added after the base keys. Overrides call super first, so
            // UserChannelPayload subclasses write channel before their own keys.
            putFields(message);
        } catch (JSONException e) {
            Logger.e("TWH", "", e);
            message = null;
        }
        return message;
    }

    public Type getType() {
        return type;
    }

    @NotNull
    public Sender getSender() {
        return sender;
    }

    @NonNull
    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(@Nullable String message) {
        this.messageText = message == null ? "" : message;
    }

    protected void putFields(JSONObject message) throws JSONException {}
}
