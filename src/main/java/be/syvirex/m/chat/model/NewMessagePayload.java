/*
 * User-channel payload of type NEW_MESSAGE that points to a conversation channel. fromJson treats
 * the message text as optional and defaults it to empty, but it requires the sender and channel
 * keys. The second constructor copies the sender and text from a conversation Message and pairs
 * them with the given channel id.
 */
package be.syvirex.m.chat.model;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessagePayload extends UserChannelPayload {
    public static NewMessagePayload fromJson(JSONObject payload) throws JSONException {
        // optString means a payload with no message key still parses, with empty text.
        String text = payload.optString(KEY_MESSAGE, "");
        Sender sender = Sender.fromJson(payload.getJSONObject(KEY_SENDER));
        String conversationChannelId = payload.getString(KEY_CHANNEL);
        return new NewMessagePayload(sender, conversationChannelId, text);
    }

    public NewMessagePayload(Sender sender, String conversationChannelId, @Nullable String messageText) {
        super(Type.NEW_MESSAGE, sender, conversationChannelId, messageText);
    }

    public NewMessagePayload(Message messageToConversationChannel,
                             String conversationChannelId) {
        // The copied text goes through UserChannelPayload's 256-character firstNChars call, so it
        // may end up shorter than the source message.
        this(messageToConversationChannel.getPayload().getSender(),
                conversationChannelId,
                messageToConversationChannel.getPayload().getMessageText());
    }
}
