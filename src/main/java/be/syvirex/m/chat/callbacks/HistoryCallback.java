/*
 * Handles the PubNub history reply for one conversation channel: checks it is a JSON array, takes
 * its first element as the stored messages, decrypts and parses each, marks each read or unread,
 * and hands the list to a subclass. The channel id, cipher key and this user's last-seen time are
 * read from the ChatInfo once, at construction. Success and parse failures reach onHistoryReceived
 * or onHistoryCallFailed through MpApplication.runInUiThread, while a non-array reply and a PubNub
 * error call onHistoryCallFailed directly on the thread PubNub calls back on.
 */
package be.syvirex.m.chat.callbacks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import be.syvirex.m.Logger;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.chat.model.SecureJsonObject;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.services.chat.ChatException;
import be.syvirex.m.services.chat.ChatService;

import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback called with the latest messages of the conversation channel.
 */
public abstract class HistoryCallback extends BasePubnubCallback {

    /**
     * This stored id, not the channel argument PubNub passes to the callbacks, is what the
     * subclass hooks receive.
     */
    private final String conversationChannelId;
    private final String conversationChannelCipherKey;
    private final Calendar thisUserLastSeen;

    public HistoryCallback(
            @NonNull ChatService chatService,
            @NonNull ChatInfo chatInfo
    ) {
        super(chatService, "HISTORY");

        this.conversationChannelId = chatInfo.conversationChannelId();
        this.conversationChannelCipherKey = chatInfo.conversationChannelCipherKey();

        // isRead calls compareTo on this value, so it must be non-null whenever the history holds
        // another user's message that has a timestamp.
        this.thisUserLastSeen = chatInfo.conversation_channel.thisUserLastSeen();
    }

    @Override
    public void successCallback(
            @NonNull final String channel,
            @NonNull Object response
    ) {
        super.successCallback(channel, response);

        // A reply of any other shape is reported as a ChatException straight away, without going
        // through the UI thread.
        if (!(response instanceof JSONArray)) {
            onHistoryCallFailed(conversationChannelId, new ChatException("History is not an array"));
            return;
        }

        try {
            JSONArray r = (JSONArray) response;
            // Element 0 of the reply holds the message objects; getJSONArray throws JSONException
            // if it is missing or not an array, which the catch below turns into a failure.
            JSONArray messageObjects = r.getJSONArray(0);

            if (messageObjects.length() == 0) {
                // An empty history skips parsing and delivers Collections.emptyList(), which is
                // immutable, so onHistoryReceived must not add to it.
                callOnHistoryReceivedInUiThread(Collections.<Message>emptyList());
            } else {
                final List<Message> messages = parseHistory(messageObjects);
                callOnHistoryReceivedInUiThread(messages);
            }
        } catch (JSONException e) {
            // Only a failure of the outer structure ends up here; per-message failures are caught
            // inside parseHistory.
            MpApplication.getCrashlytics().logException(e);
            Logger.e("TWH", "Cannot parse channel history", e);
            callOnHistoryCallFailedInUiThread(e);
        }
    }

    private void callOnHistoryReceivedInUiThread(final List<Message> messages) {
        MpApplication.runInUiThread(new Runnable() {
            @Override
            public void run() {
                onHistoryReceived(conversationChannelId, messages);
            }
        });
    }

    private void callOnHistoryCallFailedInUiThread(final Exception e) {
        MpApplication.runInUiThread(new Runnable() {
            @Override
            public void run() {
                onHistoryCallFailed(conversationChannelId, e);
            }
        });
    }

    @NonNull
    protected List<Message> parseHistory(JSONArray messageObjects)
            throws JSONException {

        // Each entry is handled in its own try, so a bad entry is logged and dropped while the
        // rest are kept; the returned list can therefore be shorter than the input, or empty.
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < messageObjects.length(); ++i) {
            JSONObject historyObject = messageObjects.getJSONObject(i);

            try {
                // The payload is decrypted with the conversation channel's cipher key before
                // Message parses it.
                JSONObject decryptedHistoryObject =
                        new SecureJsonObject(historyObject)
                                .decryptPayload(conversationChannelCipherKey);

                Message message = Message.fromHistoryObject(decryptedHistoryObject);
                message.setRead(isRead(message));

                messages.add(message);
            } catch (JSONException | PubnubException e) {
                MpApplication.getCrashlytics().logException(e);
                Logger.e("TWH", "Cannot parse message from channel history", e);
            }
        }
        return messages;
    }

    /**
     * Returns true if message has been read by this user.
     */
    private boolean isRead(@NonNull Message message) {
        // Own messages always count as read. For others, a missing timestamp means unread, and so
        // does a timestamp at or after last seen: with last seen 10:00, a message at 10:05 or
        // exactly 10:00 is unread, one at 09:59 is read.
        boolean isMyMessage = Message.isMyMessage(message);
        boolean isRead = true;

        // My own messages are read per definition.
        if (!isMyMessage) {
            Calendar messageTime = message.getTimestamp();

            if (messageTime == null) {
                isRead = false;
            } else if (thisUserLastSeen.compareTo(messageTime) <= 0) {
                isRead = false;
            }
        }
        return isRead;
    }

    @Override
    public void errorCallback(
            @NonNull String channel,
            @Nullable PubnubError error
    ) {
        super.errorCallback(channel, error);

        // A null error becomes an empty exception message, so onHistoryCallFailed still gets a
        // non-null exception.
        String errorString = error == null ? "" : error.getErrorString();
        onHistoryCallFailed(conversationChannelId, new ChatException(errorString));
    }

    /**
     * Called with last messages.
     */
    protected abstract void onHistoryReceived(
            String channelId,
            @NonNull List<Message> messages
    );

    /**
     * Called when history call fails: when the response is not an array, when failing to parse
     * the response or on a PubNub error.
     */
    protected abstract void onHistoryCallFailed(
            String channelId,
            @NonNull Exception exception
    );
}
