/*
 * Event carrying the latest message fetched for a channel together with its channel id; both are
 * set once in the constructor and read through getters.
 */
package be.syvirex.m.chat.events;

import be.syvirex.m.chat.model.Message;

public class LastMessageReceivedEvent {
    private final String channelId;
    private final Message lastMessage;

    public LastMessageReceivedEvent(String channelId, Message lastMessage) {
        this.channelId = channelId;
        this.lastMessage = lastMessage;
    }

    public String getChannelId() {
        return channelId;
    }

    public Message getLastMessage() {
        return lastMessage;
    }
}
