/*
 * User-channel payload reporting that a conversation message was read. It names the channel and
 * the message id and has no text, and putFields adds the messageId key after the channel key.
 * fromJson requires the sender, messageId and channel keys.
 */
package be.syvirex.m.chat.model;

import android.support.annotation.NonNull;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadConfirmationPayload extends UserChannelPayload {
    public static final String MESSAGE_ID = "messageId";

    @NotNull
    private final String conversationMessageId;

    public static ReadConfirmationPayload fromJson(JSONObject payload) throws JSONException {
        Sender sender = Sender.fromJson(payload.getJSONObject(KEY_SENDER));
        String convMessageId = payload.getString(MESSAGE_ID);
        String convChannelId = payload.getString(KEY_CHANNEL);
        // The constructor takes the channel id first and the message id second, the reverse of the
        // order in which they were read above.
        return new ReadConfirmationPayload(sender, convChannelId, convMessageId);
    }

    public ReadConfirmationPayload(@NonNull Sender sender,
                                   @NotNull String conversationChannelId,
                                   @NotNull String conversationMessageId) {
        // The null text becomes empty in Payload, so build writes no message key.
        super(Type.READ_CONFIRMATION, sender, conversationChannelId, null);
        this.conversationMessageId = conversationMessageId;
    }

    @Override
    protected void putFields(JSONObject message) throws JSONException {
        super.putFields(message);

        message.put(MESSAGE_ID, conversationMessageId);
    }
}
