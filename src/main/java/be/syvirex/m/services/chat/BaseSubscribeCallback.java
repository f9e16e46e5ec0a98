package be.syvirex.m.services.chat;

import be.syvirex.m.chat.callbacks.BasePubnubCallback;

import com.pubnub.api.PubnubError;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Handles the callbacks of subscribe calls.
 */
public abstract class BaseSubscribeCallback extends BasePubnubCallback {

    public BaseSubscribeCallback(ChatService chatService, String action) {
        super(chatService, action);
    }

    @Override
    public void connectCallback(String channelName, Object message) {
        super.connectCallback(channelName, message);
        // The subscribe/unsubscribe lock is released on connect and on error, but not on reconnect
        // or disconnect.
        chatService.releaseSubUnsubLock();
        chatService.addToSubscribedChannels(channelName);
        // Pending messages are sent only after the channel is recorded as subscribed.
        chatService.sendPendingMessages(channelName);
    }

    @Override
    public void successCallback(String channelName, Object message, String timeToken) {
        super.successCallback(channelName, message, timeToken);

        // Messages that are not a JSONObject are dropped silently.
        if (message instanceof JSONObject) {
            _successCallback(channelName, (JSONObject) message, timeToken);
        }
    }

    @Override
    public void errorCallback(String channel, PubnubError error) {
        super.errorCallback(channel, error);
        chatService.releaseSubUnsubLock();
        chatService.removeFromSubscribedChannels(channel);
        _errorCallback(channel, error);
    }

    /**
     * The exception is logged and not passed on to the error callback.
     *
     * @param channels        the channels object that failed
     * @param cryptoException the exception that happened on the subscribe call.
     */
    @Override
    public void exceptionCallback(String channels, Exception cryptoException) {
        super.exceptionCallback(channels, cryptoException);
        chatService.releaseSubUnsubLock();
        MpApplication.getCrashlytics().logException(cryptoException);
        // Subclasses get a null error here, so _errorCallback must accept null.
        _errorCallback(channels, null);
    }

    @Override
    public void reconnectCallback(String channelName, Object e) {
        super.reconnectCallback(channelName, e);
        // Reconnect only restores the subscribed state and does not touch the lock.
        chatService.addToSubscribedChannels(channelName);
    }

    @Override
    public void disconnectCallback(String channelName, Object e) {
        super.disconnectCallback(channelName, e);
        chatService.removeFromSubscribedChannels(channelName);
    }

    /**
     * Specify the event handler method for successful requests
     */
    protected abstract void _successCallback(String channel, JSONObject message, String timetoken);

    /**
     * Specify the event handler method for failed requests
     */
    protected abstract void _errorCallback(String channel, @Nullable PubnubError error);
}
