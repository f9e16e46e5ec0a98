/*
 * Builds the chat notification posted when a new message arrives while other chats are unread. The
 * title is fixed, and the text names the senders. An inbox-style body lists the new message first,
 * then one line per unread chat. Senders are counted as a set of names, so repeated names collapse
 * into one. Tapping opens the inbox on the selling tab if any unread chat is a selling chat,
 * otherwise on the buying tab. The id, icon, priority and category come from
 * SystemNotifier.ChatBaseNotification.
 */
package be.syvirex.m.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import be.syvirex.m.R;
import be.syvirex.m.activities.InboxActivity;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.chat.model.UserChannelPayload;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.model.chat.UserChannelMessage;
import be.syvirex.m.services.chat.ChatService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * User has at least one unread chat and receives a new message.
 * Show an Inbox style notifications.
 */
class ManyNewChatsNotification extends SystemNotifier.ChatBaseNotification {

    protected final List<ChatInfo> unreadChats;
    protected final UserChannelMessage newMessage;

    protected ManyNewChatsNotification(Context context, List<ChatInfo> unreadChats, UserChannelMessage userChannelMessage) {
        super(context);
        this.unreadChats = unreadChats;
        this.newMessage = userChannelMessage;
    }

    protected List<String> getInboxLines() {
        List<String> lines = new ArrayList<>();
        // The cast assumes the new message carries a UserChannelPayload; any other payload type
        // throws ClassCastException here.
        UserChannelPayload payload = (UserChannelPayload) newMessage.getPayload();
        // The new message's line always comes first, followed by the unread chats in list order.
        lines.add(inboxLine(payload.getSender().name, getNotificationText(payload)));
        for (ChatInfo unreadChat : unreadChats) {
            lines.add(inboxLine(unreadChat.otherUserName(), getLastMessageText(unreadChat)));
        }
        return lines;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.notification_title_many_chats);
    }

    @Override
    public String getText() {
        // Names are collected into a set so each sender counts once, e.g. unread chats from A, A
        // and B plus a new message from A give {A, B}, size 2, so the text reads "from A and B".
        Set<String> senderNames = new HashSet<>();
        for (ChatInfo unreadChat : unreadChats) {
            senderNames.add(unreadChat.otherUserName());
        }
        String newMessageSenderName = newMessage.getPayload().getSender().name;
        senderNames.add(newMessageSenderName);

        String text;
        if (senderNames.size() == 1) {
            text = context.getString(R.string.notification_text_from_s, newMessageSenderName);
        } else if (senderNames.size() == 2) {
            // After removing the new message's sender, exactly one name is left, which
            // toArray()[0] picks.
            senderNames.remove(newMessageSenderName);
            text = context.getString(R.string.notification_text_from_s_and_s, newMessageSenderName, senderNames.toArray()[0]);
        } else {
            // The count excludes the new message's sender, e.g. three distinct names give the new
            // sender "and 2 others".
            text = context.getString(R.string.notification_text_from_s_and_n_others, newMessageSenderName, senderNames.size() - 1);
        }
        return text;
    }

    @Override
    public PendingIntent getContentIntent() {
        // The tab is chosen the same way as in inboxActiveTab and is passed straight to
        // openInboxIntent.
        return openInboxIntent(context, hasSellingChat() ? InboxActivity.sellingChatsTabId() : InboxActivity.buyingChatsTabId());
    }

    @Override
    public NotificationCompat.Style getStyle() {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String inboxLine : getInboxLines()) {
            style.addLine(inboxLine);
        }
        return style;
    }

    protected String inboxLine(String from, String message) {
        return from + ": " + message;
    }

    protected String getLastMessageText(ChatInfo chat) {
        Message lastMessage = chat.getLastMessageFromHistory();
        // A chat with no history gives empty text, so its inbox line reads "name: ".
        return lastMessage != null ? getNotificationText(lastMessage.getPayload()) : "";
    }

    private boolean hasSellingChat() {
        for (ChatInfo unreadChat : unreadChats) {
            // The null and empty checks run before ChatService is asked about the channel id. The
            // first selling chat found ends the loop with true.
            if (unreadChat.conversation_channel != null && !TextUtils.isEmpty(unreadChat.conversationChannelId())
                && ChatService.isSellingChat(unreadChat.conversationChannelId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected int inboxActiveTab() {
        return hasSellingChat() ? InboxActivity.sellingChatsTabId() : InboxActivity.buyingChatsTabId();
    }

}
