/*
 * Turns chat outcomes reported by the chat code into small event objects and posts them on the
 * application event bus. Each notify method builds one event from its own arguments and passes it
 * to postInUiThread, which defers the bus post to the UI thread, so subscribers get events there
 * whatever thread reported the outcome. The class keeps no state, so separate instances (each
 * BasePubnubCallback creates its own) all post to the same bus.
 */
package be.syvirex.m.chat;

import be.syvirex.m.chat.events.ChatConversationMessageReceivedEvent;
import be.syvirex.m.chat.events.ChatHistoryUpdateFailedEvent;
import be.syvirex.m.chat.events.ChatHistoryUpdatedEvent;
import be.syvirex.m.chat.events.JoinChannelFailedEvent;
import be.syvirex.m.chat.events.JoinedChannelEvent;
import be.syvirex.m.chat.events.LastMessageReceivedEvent;
import be.syvirex.m.chat.events.LastMessageRequestFailedEvent;
import be.syvirex.m.chat.events.MessageSendFailedEvent;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.services.chat.ChatService;

import nl.brisabex.android.MpApplication;

public class ChatEventsNotifier {

    public void notifyLastMessageRequestFailed(String channelId) {
        final LastMessageRequestFailedEvent event = new LastMessageRequestFailedEvent(channelId);
        postInUiThread(event);
    }

    public void notifyLastMessageReceived(String channelId, Message lastMessage) {
        final LastMessageReceivedEvent event = new LastMessageReceivedEvent(channelId, lastMessage);
        postInUiThread(event);
    }

    public void notifyJoinedChanel(ChatInfo chatInfo) {
        final JoinedChannelEvent e = new JoinedChannelEvent(chatInfo);
        postInUiThread(e);
    }

    public void notifyJoinChatFailed(int userFriendlyErrorText, String channelId) {
        final JoinChannelFailedEvent initFailedEvent = new JoinChannelFailedEvent(userFriendlyErrorText, channelId);
        postInUiThread(initFailedEvent);
    }

    public void notifyConversationMessageReceived(
            final String channelId,
            final Message message
    ) {
        final ChatConversationMessageReceivedEvent e = new ChatConversationMessageReceivedEvent(channelId, message);
        postInUiThread(e);
    }

    /**
     * The ChatService reference itself travels in the event, so subscribers receive it along with
     * the channel id.
     */
    public void notifyHistoryUpdated(String channelId, ChatService chatService) {
        ChatHistoryUpdatedEvent event = new ChatHistoryUpdatedEvent(channelId, chatService);
        postInUiThread(event);
    }

    public void notifyHistoryRequestFailed(String channelId) {
        final ChatHistoryUpdateFailedEvent event = new ChatHistoryUpdateFailedEvent(channelId);
        postInUiThread(event);
    }

    /**
     * Unlike a join failure, the error here is already a String and is forwarded unchanged.
     */
    public void notifyMessageSendFailed(String channel, String userFriendlyErrorMessage) {
        final MessageSendFailedEvent event = new MessageSendFailedEvent(channel, userFriendlyErrorMessage);
        postInUiThread(event);
    }

    /**
     * The event is captured as a final variable and posted later from a Runnable given to
     * MpApplication.runInUiThread, so the bus post never runs on the caller's thread; being
     * protected, this delivery step can be overridden by a subclass.
     */
    protected void postInUiThread(final Object event) {
        MpApplication.runInUiThread(new Runnable() {
            @Override
            public void run() {
                MpApplication.getEventBus().post(event);
            }
        });
    }
}
