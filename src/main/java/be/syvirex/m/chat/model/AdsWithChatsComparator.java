/*
 * Orders ads so that ads with no conversations come before ads that have some. When both ads have
 * conversations, they are ordered by their first conversation's last message, using
 * ChatsByLastMessageComparator.
 */
package be.syvirex.m.chat.model;

import be.syvirex.m.model.chat.ChatInfo;

import java.util.Comparator;

import nl.brisabex.android.datamodel.Ad;

public class AdsWithChatsComparator implements Comparator<Ad> {

    private final Comparator<ChatInfo> chatsComparator = new ChatsByLastMessageComparator();

    @Override
    public int compare(Ad lhs, Ad rhs) {
        if (!lhs.getConversations().isEmpty() || !rhs.getConversations().isEmpty()) {
            if (lhs.getConversations().isEmpty()) {
                return -1;
            } else if (rhs.getConversations().isEmpty()) {
                return 1;
            } else {
                // Only the element at index 0 of each list is compared, so the result depends on
                // the order of getConversations().
                return chatsComparator.compare(lhs.getConversations().get(0), rhs.getConversations().get(0));
            }
        } else {
            return 0;
        }
    }
}
