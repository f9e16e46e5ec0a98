/*
 * Answers a history request made only to fetch a chat's latest message: the first element of the
 * returned list, or null when the list is empty, goes to the notifier. A failure is reported to
 * the notifier, the log and Crashlytics.
 */
package be.syvirex.m.services.chat;

import android.support.annotation.NonNull;

import be.syvirex.m.Logger;
import be.syvirex.m.chat.callbacks.HistoryCallback;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.model.chat.ChatInfo;

import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

class LastMessageCallback extends HistoryCallback {
    LastMessageCallback(ChatService chatService, ChatInfo chat) {
        super(chatService, chat);
    }

    @Override protected void onHistoryReceived(final String channel, @NonNull final List<Message> history) {
        // Listeners must accept null, which is sent when the channel has no history.
        final Message lastMessage = history.isEmpty() ? null : history.get(0);
        notifier.notifyLastMessageReceived(channel, lastMessage);
    }

    @Override protected void onHistoryCallFailed(final String channel, @NotNull Exception e) {
        notifier.notifyLastMessageRequestFailed(channel);
        Logger.e("Pubnub", "Cannot parse chat history", e);
        MpApplication.getCrashlytics().logException(e);
    }
}
