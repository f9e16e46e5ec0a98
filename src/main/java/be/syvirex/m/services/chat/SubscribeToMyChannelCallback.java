/*
 * Subscription callback for the user's own channel: messages are forwarded to
 * chatService.onNewUserChannelMessage, while errors are mostly dropped.
 */
package be.syvirex.m.services.chat;

import be.syvirex.m.TwhConnectivityChangeReceiver;

import com.pubnub.api.PubnubError;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

class SubscribeToMyChannelCallback extends BaseSubscribeCallback {
    public SubscribeToMyChannelCallback(ChatService chatService) {
        super(chatService, "SUBSCRIBE TO MY CHANNEL");
    }

    @Override protected void _successCallback(final String channel, final JSONObject message, final String timetoken) {
        chatService.onNewUserChannelMessage(channel, message, timetoken);
    }

    @Override protected void _errorCallback(final String channel, @Nullable final PubnubError error) {
        // Only code 100 acts, enabling TwhConnectivityChangeReceiver with the service as context;
        // a null error or any other code is ignored.
        if (error != null && error.errorCode == 100) { // Not allowed to subscribe since we're offline
            TwhConnectivityChangeReceiver.setEnabled(chatService, true);
        }
    }
}
