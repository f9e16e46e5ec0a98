/*
 * Event posted when fetching a channel's latest message fails, carrying only the channel id.
 */
package be.syvirex.m.chat.events;

public class LastMessageRequestFailedEvent {
    private final String channelId;

    public LastMessageRequestFailedEvent(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
