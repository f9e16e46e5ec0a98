/*
 * Logs every PubNub callback for one named action under the "Pubnub" tag, giving subclasses a
 * logging base to add behaviour on. The action string set at construction prefixes each line, so
 * action "HISTORY" succeeding on channel "c1" logs "HISTORY : SUCCESS : c1". Subclasses share the
 * ChatService passed in and a ChatEventsNotifier that each callback instance creates for itself.
 */
package be.syvirex.m.chat.callbacks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import be.syvirex.m.Logger;
import be.syvirex.m.chat.ChatEventsNotifier;
import be.syvirex.m.services.chat.ChatService;

import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

public class BasePubnubCallback extends Callback {

    @NonNull protected final ChatService chatService;
    @NonNull private final String action;
    @NonNull protected final ChatEventsNotifier notifier;

    public BasePubnubCallback(@NonNull ChatService chatService, @NonNull String action) {
        this.chatService = chatService;
        this.action = action;
        this.notifier = new ChatEventsNotifier();
    }

    @Override
    public void connectCallback(@NonNull String channel, @NonNull Object message) {
        // message.getClass() and toString() are called directly, so these callbacks rely on a
        // non-null message as the @NonNull annotations state.
        Logger.i("Pubnub", action + " : CONNECT : " + channel + " : " + message.getClass() + " : " + message.toString());
    }

    @Override
    public void disconnectCallback(
            @NonNull String channel,
            @NonNull Object message
    ) {
        Logger.i("Pubnub", action + " : DISCONNECT : " + channel + " : " + message.getClass() + " : " + message.toString());
    }

    @Override
    public void reconnectCallback(
            @NonNull String channel,
            @NonNull Object message
    ) {
        Logger.i("Pubnub", action + " : RECONNECT : " + channel + " : " + message.getClass() + " : " + message.toString());
    }

    @Override
    public void successCallback(
            @NonNull String channel,
            @NonNull Object message
    ) {
        // Success logs only the channel at info level; the full payload, which can be large, goes
        // to debug level on the next line.
        Logger.i("Pubnub", action + " : SUCCESS : " + channel);
        Logger.d("Pubnub", action + " : SUCCESS : " + channel + " : " + message.getClass() + " : " + message.toString());
    }

    @Override
    public void errorCallback(@NonNull String channel, @Nullable PubnubError error) {
        // A null error is logged as the text "null" so building the log line never dereferences
        // it.
        String errorText = error == null ? "null" : error.toString();
        Logger.e("Pubnub", action + " ERROR : " + channel + " : " + errorText, null);
    }

    public void exceptionCallback(
            @NonNull String channel,
            @NonNull Exception e
    ) {
        Logger.e("Pubnub", action + " : EXCEPTION : " + channel, e);
    }
}
