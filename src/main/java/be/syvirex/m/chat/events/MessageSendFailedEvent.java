/*
 * Event posted when sending a message fails, carrying the channel id and an error text that is
 * already user-readable.
 */
package be.syvirex.m.chat.events;

public class MessageSendFailedEvent {

    public final String channelId;

    public final String userFriendlyErrorMessage;

    public MessageSendFailedEvent(String channelId, String userFriendlyErrorMessage) {
        this.channelId = channelId;
        this.userFriendlyErrorMessage = userFriendlyErrorMessage;
    }
}
