/*
 * Event posted once a channel is joined, carrying that chat's ChatInfo.
 */
package be.syvirex.m.chat.events;

import be.syvirex.m.model.chat.ChatInfo;

public class JoinedChannelEvent {
    public final ChatInfo chat;

    public JoinedChannelEvent(ChatInfo chat) {
        this.chat = chat;
    }
}
