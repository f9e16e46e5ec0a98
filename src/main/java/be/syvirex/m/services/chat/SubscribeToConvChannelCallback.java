/*
 * Subscription callback for conversation channels: each received message is forwarded to
 * chatService.onNewConversationMessage with its channel and timetoken, and any error becomes a
 * join-chat failure.
 */
package be.syvirex.m.services.chat;

import be.syvirex.m.R;

import com.pubnub.api.PubnubError;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

class SubscribeToConvChannelCallback extends BaseSubscribeCallback {
    public SubscribeToConvChannelCallback(ChatService chatService) {
        super(chatService, "SUBSCRIBE");
    }

    @Override protected void _errorCallback(final String channel, @Nullable final PubnubError error) {
        // The error, even when null, is not inspected; every failure maps to the same
        // unknown-error string resource.
        notifier.notifyJoinChatFailed(R.string.error_message_chat_unknown_error, channel);
    }

    @Override protected void _successCallback(final String channel, final JSONObject message, final String timetoken) {
        chatService.onNewConversationMessage(channel, message, timetoken);
    }
}
