/*
 * Builds the intents that open ChatActivity. One carries a channel id computed from seller, ad and
 * buyer, and one carries a serialized ChatInfo. The third is a one-shot PendingIntent for
 * notifications that opens SpringboardActivity and passes ChatActivity to it as an ActivityInfo to
 * launch.
 */
package be.syvirex.m.activities.chat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import be.syvirex.m.activities.ActivityInfo;
import be.syvirex.m.activities.ShBaseDrawerActivity;
import be.syvirex.m.activities.SpringboardActivity;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.services.chat.ChatService;

import nl.brisabex.android.datamodel.Ad;

public class ChatActivityIntents {

    public static Intent startChatIntent(Context context, int sellerId, Ad ad, int buyerId) {
        Intent chat = new Intent(context, ChatActivity.class);
        // The channel id is computed by ChatService.channelId, so the ad must be non-null here.
        chat.putExtra(ChatActivity.EXTRA_CHANNEL_ID, ChatService.channelId(sellerId, ad.getAdId(), buyerId));
        return chat;
    }

    public static Intent startChatIntent(Context context, ChatInfo chat) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CHAT_INFO, chat);
        return intent;
    }

    public static PendingIntent openChatFromNotificationIntent(Context context, String channelId, int pendingIntentRequestCode) {
        Bundle chatExtras = new Bundle();
        chatExtras.putString(ChatActivity.EXTRA_CHANNEL_ID, channelId);
        ActivityInfo chat = new ActivityInfo(ChatActivity.class, chatExtras, ChatActivity.REQUEST_CODE);

        Intent homepage = new Intent(context, SpringboardActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running springboard and drops the activities above
        // it.
        homepage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        homepage.putExtra("activity_info_to_launch", chat);
        homepage.putExtra(ShBaseDrawerActivity.EXTRA_LAUNCH_TOKEN, ShBaseDrawerActivity.launchToken());

        // ONE_SHOT lets the notification fire once; CANCEL_CURRENT replaces any pending intent
        // with the same request code, so the new channel extras apply.
        return PendingIntent.getActivity(
                context,
                pendingIntentRequestCode,
                homepage,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
        );
    }
}
