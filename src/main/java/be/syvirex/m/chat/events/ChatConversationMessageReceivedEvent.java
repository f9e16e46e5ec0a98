/*
 * Event with final fields carrying a message received on a conversation channel together with that
 * channel's id, posted by ChatEventsNotifier on the bus.
 */
package be.syvirex.m.chat.events;

import be.syvirex.m.chat.model.Message;

public class ChatConversationMessageReceivedEvent {

    private final String channelId;
    private final Message message;

    public ChatConversationMessageReceivedEvent(
            final String channelId,
            final Message message
    ) {
        this.channelId = channelId;
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public String getChannelId() {
        return channelId;
    }
}
