/*
 * Orders chats by the message returned from getLastMessageFromHistory, newest first. A chat with
 * no such message goes after every chat that has one, and two chats without one compare equal.
 */
package be.syvirex.m.chat.model;

import be.syvirex.m.model.chat.ChatInfo;

import java.util.Comparator;

public class ChatsByLastMessageComparator implements Comparator<ChatInfo> {
    private MessagesComparator messagesComparator = new MessagesComparator();

    @Override
    public int compare(ChatInfo lhs, ChatInfo rhs) {
        if (lhs.getLastMessageFromHistory() != null || rhs.getLastMessageFromHistory() != null) {
            // reversed order: most recent last message first
            if (lhs.getLastMessageFromHistory() == null) {
                return 1;
            } else if (rhs.getLastMessageFromHistory() == null) {
                return -1;
            } else {
                // The arguments are swapped before calling MessagesComparator, which orders oldest
                // first, so the order is reversed.
                return messagesComparator.compare(
                        rhs.getLastMessageFromHistory(),
                        lhs.getLastMessageFromHistory());
            }
        } else {
            return 0;
        }
    }
}
