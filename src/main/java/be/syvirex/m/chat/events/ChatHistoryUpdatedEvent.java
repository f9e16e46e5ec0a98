/*
 * Event posted when a channel's history is updated, carrying the channel id and a ChatService
 * reference for subscribers.
 */
package be.syvirex.m.chat.events;

import be.syvirex.m.services.chat.ChatService;

public class ChatHistoryUpdatedEvent {
    public final ChatService chatService;
    public final String channelId;

    public ChatHistoryUpdatedEvent(String channelId, ChatService chatService) {
        this.channelId = channelId;
        this.chatService = chatService;
    }
}
