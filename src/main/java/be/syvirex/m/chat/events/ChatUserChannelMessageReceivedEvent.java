/*
 * Event pairing a channel id with a UserChannelMessage received on it; both fields are public,
 * final and set once in the constructor.
 */
package be.syvirex.m.chat.events;

import be.syvirex.m.model.chat.UserChannelMessage;

public class ChatUserChannelMessageReceivedEvent {
    public final String channelId;
    public final UserChannelMessage message;

    public ChatUserChannelMessageReceivedEvent(
            String channelId,
            UserChannelMessage message
    ) {
        this.channelId = channelId;
        this.message = message;
    }
}
