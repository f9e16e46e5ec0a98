/*
 * Orders messages by timestamp, oldest first. A message with no timestamp goes after every
 * timestamped one, and two messages without timestamps compare equal.
 */
package be.syvirex.m.chat.model;

import java.util.Comparator;

public class MessagesComparator implements Comparator<Message> {
    @Override
    public int compare(Message lhs, Message rhs) {
        if (lhs.getTimestamp() != null || rhs.getTimestamp() != null) {
            if (lhs.getTimestamp() == null) {
                return 1;
            } else if (rhs.getTimestamp() == null) {
                return -1;
            } else {
                return lhs.getTimestamp().compareTo(rhs.getTimestamp());
            }
        } else {
            return 0;
        }
    }
}
