/*
 * Receives GCM push payloads and reads a numeric message type, which may arrive as a string or as
 * an int. For chat-message pushes it builds a serializable ChatPushNotificationInfo from the
 * bundle and starts ChatService with it under EXTRA_CHAT_INFO. Pushes of any other type are logged
 * and dropped. Chat pushes that lack a required id are reported to Crashlytics instead of being
 * forwarded.
 */
package be.syvirex.m.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.services.chat.ChatService;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.Serializable;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TwhGcmListenerService extends GcmListenerService {

    public static final String EXTRA_CHAT_INFO = "new_gcm_message";

    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_NEW_CHAT_MESSAGE = 1;

    @Override
    public void onMessageReceived(String from, @Nullable Bundle data) {
        Logger.d("TWH", "New GCM message, data = " + data);

        int type = TYPE_UNKNOWN;

        if (data != null) {
            // Only a non-null bundle is inspected. With null data the type stays TYPE_UNKNOWN, so
            // fromBundle below is only reached with a bundle.
            type = getStringOrInt(data, "type", TYPE_UNKNOWN);
        }

        if (type == TYPE_NEW_CHAT_MESSAGE) {
            // Yields null unless message_id, userId and conversationId are all present in the
            // payload.
            ChatPushNotificationInfo chatPushNotificationInfo = ChatPushNotificationInfo.fromBundle(data);
            if (chatPushNotificationInfo != null) {
                Intent chatService = new Intent(getApplicationContext(), ChatService.class);
                chatService.putExtra(EXTRA_CHAT_INFO, chatPushNotificationInfo);
                startService(chatService);
            } else {
                String msg = String.format("Cannot process GCM message: type = %s, data = %s", type, String.valueOf(data));
                MpApplication.getCrashlytics().logException(new IllegalArgumentException(msg));
            }
        } else {
            Logger.w("TWH", "Unknown GCM message type, skipping it");
        }
    }

    @SuppressWarnings("SameParameterValue")
    private int getStringOrInt(@NotNull Bundle data, String key, int defaultValue) {
        int value;
        String typeAsString = data.getString(key);
        if (TextUtils.isEmpty(typeAsString)) {
            value = data.getInt(key, defaultValue);
        } else {
            try {
                value = Integer.parseInt(typeAsString);
            } catch (NumberFormatException nfe) {
                MpApplication.getCrashlytics().logException(nfe);
                value = TYPE_UNKNOWN;
            }
        }
        return value;
    }

    /**
     * Serializable so it can travel to ChatService as an Intent extra.
     */
    public static class ChatPushNotificationInfo implements Serializable {
        @NotNull public final String channelId;
        @NotNull public final String senderId;
        @NotNull public final String messageId;

        @Nullable
        private static ChatPushNotificationInfo fromBundle(Bundle data) {
            String messageId = data.getString("message_id");
            String userId = data.getString("userId");
            String conversationId = data.getString("conversationId");
            if (messageId != null && userId != null && conversationId != null) {
                return new ChatPushNotificationInfo(conversationId, userId, messageId);
            } else {
                return null;
            }
        }

        public ChatPushNotificationInfo(@NonNull String channelId, @NonNull String senderId, @NonNull String messageId) {
            this.channelId = channelId;
            this.senderId = senderId;
            this.messageId = messageId;
        }
    }
}
