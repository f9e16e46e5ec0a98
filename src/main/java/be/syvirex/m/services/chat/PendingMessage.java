/*
 * Immutable holder that keeps a chat together with its message and a companion message for the
 * user channel, so both can be handled as one unit later.
 */
package be.syvirex.m.services.chat;

import be.syvirex.m.chat.model.Message;
import be.syvirex.m.model.chat.ChatInfo;

class PendingMessage {
    final ChatInfo chat;
    final Message message;
    final Message userChannelMessage;

    PendingMessage(ChatInfo chat, Message message, Message userChannelMessage) {
        this.chat = chat;
        this.message = message;
        this.userChannelMessage = userChannelMessage;
    }
}
