/*
 * Event posted when fetching a channel's history fails, naming that channel.
 */
package be.syvirex.m.chat.events;

public class ChatHistoryUpdateFailedEvent {

    public final String channelId;

    public ChatHistoryUpdateFailedEvent(String channelId) {
        this.channelId = channelId;
    }
}
