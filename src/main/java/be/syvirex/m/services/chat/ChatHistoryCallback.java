/*
 * Handles the reply to a paged chat history request: received messages are added to the matching
 * ChatInfo, its paging flag is updated and listeners are told through the notifier. The channel's
 * in-progress marker in chatService is then cleared, so another page can be requested for that
 * channel.
 */
package be.syvirex.m.services.chat;

import android.support.annotation.NonNull;

import be.syvirex.m.chat.callbacks.HistoryCallback;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.model.chat.ChatInfo;

import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

class ChatHistoryCallback extends HistoryCallback {
    ChatHistoryCallback(ChatService chatService, ChatInfo chat) {
        super(chatService, chat);
    }

    @Override protected void onHistoryReceived(final String channel, @NonNull final List<Message> history) {
        // Cleared before the chat lookup, so the channel is unblocked even when the chat is no
        // longer known.
        chatService.chatsWithLoadHistoryCallInProgress.remove(channel);
        final ChatInfo chat = chatService.findChat(channel);
        if (chat != null) {
            chat.addToHistory(history);
            // A full page means more may exist; for example, a page one message short of
            // MESSAGES_PER_ONE_HISTORY_CALL turns paging off for this chat.
            chat.setHasMoreMessages(history.size() == ChatService.MESSAGES_PER_ONE_HISTORY_CALL);

            notifier.notifyHistoryUpdated(channel, chatService);

            if ("active".equals(chat.status) && history.isEmpty()) {
                MpApplication.getGaTracker().sendException("empty_history_for_active_chat", "empty_history_for_active_chat");
            }
        }
    }

    @Override protected void onHistoryCallFailed(final String channel, @NotNull Exception e) {
        final ChatInfo chat = chatService.findChat(channel);
        if (chat != null) {
            chatService.chatsWithLoadHistoryCallInProgress.remove(channel);
            chat.setHasMoreMessages(false);

            notifier.notifyHistoryRequestFailed(channel);
        }
    }
}
