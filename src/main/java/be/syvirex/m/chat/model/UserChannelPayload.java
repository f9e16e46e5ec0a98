/*
 * Base for payloads that point to a conversation channel. Each one stores a conversation channel
 * id and writes it under the channel key in putFields. Message text goes through
 * MpUiTextUtils.firstNChars with a 256-character limit before it reaches Payload, so every
 * subclass stores the result of that call.
 */
package be.syvirex.m.chat.model;

import nl.brisabex.android.utils.MpUiTextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChannelPayload extends Payload {
    public static final String KEY_CHANNEL = "channel";
    private final String conversationChannelId;
    public static final int MESSAGE_TEXT_MAX_LENGTH_CHARS = 256;

    protected UserChannelPayload(Type type,
                                 @NotNull Sender sender,
                                 String conversationChannelId,
                                 @Nullable String messageText) {
        super(type, sender, MpUiTextUtils.firstNChars(messageText, MESSAGE_TEXT_MAX_LENGTH_CHARS));
        this.conversationChannelId = conversationChannelId;
    }

    public String getConversationChannelId() {
        return conversationChannelId;
    }

    @Override
    protected void putFields(JSONObject message) throws JSONException {
        super.putFields(message);

        // With a null channel id, org.json's put leaves the channel key out instead of writing it.
        message.put(KEY_CHANNEL, conversationChannelId);
    }
}
