/*
 * Decides which notification model to show and posts it through NotificationManager. All chat
 * models share CHAT_NOTIFICATION_ID, so each new chat notification replaces the previous one,
 * while the SYI draft reminder has its own id. notifyNewMessage chooses between the single-chat
 * and many-chats models. A new image message on Wi-Fi is downloaded first, and its notification is
 * posted from the Picasso callbacks, with pendingTargets holding the Target until then. The draft
 * reminder decodes the first draft picture on an AsyncTask before posting. The nested chat models
 * share ChatBaseNotification for id, icon, priority, category and the inbox intent.
 */
package be.syvirex.m.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import be.syvirex.m.R;
import be.syvirex.m.TwhConnectivityChangeReceiver;
import be.syvirex.m.activities.ActivityInfo;
import be.syvirex.m.activities.InboxActivity;
import be.syvirex.m.activities.ShBaseDrawerActivity;
import be.syvirex.m.activities.SpringboardActivity;
import be.syvirex.m.activities.chat.ChatActivityIntents;
import be.syvirex.m.chat.model.Payload;
import be.syvirex.m.chat.model.UserChannelPayload;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.model.chat.UserChannelMessage;

import com.ebay.fw.common.utils.BitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * class that can be used to notify the user.
 * <p/>
 * TODO: use/add one of the notify() methods when you want to notify the user.
 */
public class SystemNotifier {

    /**
     * Identifier of the chat notification that can be used to update / cancel the notification
     * with the {@link android.app.NotificationManager}.
     */
    public static final int CHAT_NOTIFICATION_ID = 1;

    /**
     * Identifier of the SYI draft notification that can be used to update / cancel the notification
     * with the {@link android.app.NotificationManager}.
     */
    public static final int SYI_DRAFT_NOTIFICATION_ID = 2;

    /**
     * Request code for when the user clicks on the SYI draft notification action.
     */
    static final int SYI_DRAFT_ACTION_INTENT_REQUEST_CODE = 3;

    /**
     * Request code for when the user clicks on the SYI draft notification content.
     */
    static final int SYI_DRAFT_CONTENT_INTENT_REQUEST_CODE = 2;

    /**
     * Request code for when the user clicks on a chat notification.
     */
    static final int CHAT_NOTIFICATION_INTENT_REQUEST_CODE = 1;

    /**
     * Targets are keyed by image URL and removed in either load callback. A second load of the
     * same URL replaces the earlier entry in the map.
     */
    @NotNull
    private Map<String, Target> pendingTargets = new HashMap<>();

    private final Context context;

    public SystemNotifier(Context context) {
        this.context = context;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void cancelChatNotification() {
        getNotificationManager().cancel(CHAT_NOTIFICATION_ID);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void cancelSyiDraftNotification() {
        getNotificationManager().cancel(SYI_DRAFT_NOTIFICATION_ID);
    }

    /**
     * Notifies the user that he has a draft configured in Sell Your Item.
     *
     * @param syiDraft The current Sell Your Item draft
     */
    public void notifySyiDraft(final SyiAd syiDraft) {
        // The first picture is loaded only when the draft has images and the platform check is
        // false. Otherwise the reminder is posted at once with a null picture, so the default icon
        // is used.
        if (!syiDraft.getImages().isEmpty() && !MpApplication.getPlatformUtils().isAndroid4()) {
            loadFirstPictureAndShowNotification(syiDraft);
        } else {
            SyiDraftNotification notification = new SyiDraftNotification(context, syiDraft.getTitle(MpApplication.getLocale()), null);
            notify(notification);
        }
    }

    /**
     * Notify the user that there is a new message.
     * Uses the information from the given list of currently unread chats to
     * render a list of most recent unread chats or if the list is empty a
     * notification for the single new message.
     *
     * @param unreadChats Chats that the user didn't read yet. May be empty.
     */
    public void notifyNewMessage(@NotNull List<ChatInfo> unreadChats, @NotNull UserChannelMessage userChannelMessage) {
        // With no other unread chats, the message is always shown as a single-chat notification.
        if (unreadChats.isEmpty()) {
            notifyNewMessageInOneUnreadChat(userChannelMessage);
        } else {
            int unreadChatWithNewMessageIndex = -1;
            // The cast assumes the message payload is a UserChannelPayload.
            String newMessageChannelId = ((UserChannelPayload) userChannelMessage.getPayload()).getConversationChannelId();
            for (int unreadChatIndex = 0; unreadChatIndex < unreadChats.size(); unreadChatIndex++) {
                // Each unread chat must carry a conversation_channel here, because its channel_id
                // is read without a null check.
                String unreadChatChannelId = unreadChats.get(unreadChatIndex).conversation_channel.channel_id;
                if (unreadChatChannelId.equals(newMessageChannelId)) {
                    unreadChatWithNewMessageIndex = unreadChatIndex;
                    break;
                }
            }

            // The single-chat form is used only when the sole unread chat is the new message's
            // channel. For example, one unread chat from a different channel leaves the index at
            // -1, so the many-chats notification shows two lines.
            if (unreadChatWithNewMessageIndex != -1 && unreadChats.size() == 1) {
                notifyNewMessageInOneUnreadChat(userChannelMessage);
            } else {
                NotificationModel notification = new ManyNewChatsNotification(context, unreadChats, userChannelMessage);
                notify(notification);
            }
        }
    }

    private void notifyNewMessageInOneUnreadChat(@NotNull UserChannelMessage userChannelMessage) {
        // Only NEW_IMAGE payloads start a download; IMAGE payloads go straight to the text
        // notification.
        boolean newImage = userChannelMessage.getPayload().getType() == Payload.Type.NEW_IMAGE;
        boolean downloadStared = false;
        if(newImage) {
            downloadStared = downloadImageAndShowNotification(userChannelMessage);
        }
        // When a download started, the notification is posted later from the Target callback, so
        // nothing is posted here.
        if(!downloadStared){
            NotificationModel notification = new OneNewChatNotification(context, userChannelMessage);
            notify(notification);
        }
    }

    private boolean downloadImageAndShowNotification(final UserChannelMessage userChannelMessage) {
        boolean downloadStarted = false;
        // The image is fetched only on Wi-Fi. On any other connection this returns false, and the
        // caller posts the text notification instead.
        boolean wifiAvailable = MpApplication.getDeviceInfo().getConnectivityStatus(context) == TwhConnectivityChangeReceiver.TYPE_WIFI;
        if (wifiAvailable) {
            // For image payloads the message text holds the image URL, which serves as both the
            // load source and the map key.
            final String imageUrl = userChannelMessage.getPayload().getMessageText();
            UniqueTarget target = new UniqueTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    NotificationModel notification = new ImageInOneNewChatNotification(context, userChannelMessage, bitmap);
                    SystemNotifier.this.notify(notification);
                    // Removing the entry after posting releases the last strong reference to this
                    // target.
                    pendingTargets.remove(imageUrl);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // If the image fails to load, the plain single-chat notification is posted
                    // instead, with the localized "image" text.
                    NotificationModel notification = new OneNewChatNotification(context, userChannelMessage);
                    SystemNotifier.this.notify(notification);
                    pendingTargets.remove(imageUrl);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // ignore
                }
            };
            // keep a strong reference to the target while the image is loading
            pendingTargets.put(imageUrl, target);
            MpApplication.getInstance().getImageManager().loadBitmapInBackground(imageUrl, target, 0, null);
            // This returns true once the load is queued, even though the image is still loading,
            // which tells the caller not to post its own notification.
            downloadStarted = true;
        }
        return downloadStarted;
    }

    /**
     * The default message that notifies the user that he has one or more unread chats.
     * Used as a fallback when we don't have the data to show the more detailed InboxStyle
     * notification but still want the user to see that there are unread messages.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void notifyWithGenericNotification() {
        NotificationModel notification = new GenericChatNotification(context);
        notify(notification);
    }

    public void notify(@NotNull NotificationModel notification) {
        NotificationManager notificationManager = getNotificationManager();
        // The model is built on every call. Posting with an id that is already shown replaces that
        // notification.
        notificationManager.notify(notification.getId(), notification.build(context));
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void loadFirstPictureAndShowNotification(final SyiAd syiDraft) {
        new AsyncTask<SyiAd, Void, Bitmap>() {
            @Override
            @Nullable
            protected Bitmap doInBackground(SyiAd... syiDraft) {
                //noinspection deprecation
                Uri path = Uri.parse(syiDraft[0].getImages().get(0).uri);
                Bitmap firstPicture = BitmapFactory.decodeFile(path.getPath());
                return BitmapUtils.cropToSquare(firstPicture);
            }

            @Override
            protected void onPostExecute(@Nullable Bitmap largeIcon) {
                // onPostExecute runs on the main thread. A null largeIcon makes
                // SyiDraftNotification fall back to its default drawable.
                SyiDraftNotification notification = new SyiDraftNotification(context, syiDraft.getTitle(MpApplication.getLocale()), largeIcon);
                SystemNotifier.this.notify(notification);
            }
        }.execute(syiDraft);
    }

    /**
     * Equality and the hash rest on a random int chosen at construction, so two targets are equal
     * only if their random ids happen to match, not because they load the same image.
     */
    public static abstract class UniqueTarget implements Target {
        private final int id;

        public UniqueTarget() {
            id = new Random().nextInt();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof UniqueTarget) {
                UniqueTarget other = (UniqueTarget) o;
                return this.id == other.id;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    private class OneNewChatNotification extends ChatBaseNotification {
        @Nullable
        private final String pendingChatChannelId;
        private final String senderName;
        private final String notificationText;

        private OneNewChatNotification(Context context, UserChannelMessage userChannelMessage) {
            super(context);
            // The channel id may be null. It is passed unchanged to the tab lookup and to the
            // chat-opening intent.
            pendingChatChannelId = userChannelMessage.getConversationChannelIdOrNull();
            senderName = userChannelMessage.getPayload().getSender().name;
            notificationText = getNotificationText(userChannelMessage.getPayload());
        }

        @Override
        public String getTitle() {
            return senderName;
        }

        @Override
        public String getText() {
            return notificationText;
        }

        @Override
        public android.support.v4.app.NotificationCompat.Style getStyle() {
            return null;
        }

        @Override
        protected int inboxActiveTab() {
            return InboxActivity.activeTabByChannelId(pendingChatChannelId);
        }

        @Override
        public PendingIntent getContentIntent() {
            // This overrides the base inbox intent, so tapping the notification opens the chat
            // itself under the shared chat request code.
            return ChatActivityIntents.openChatFromNotificationIntent(context, pendingChatChannelId, CHAT_NOTIFICATION_INTENT_REQUEST_CODE);
        }
    }

    private class GenericChatNotification extends ChatBaseNotification {

        protected GenericChatNotification(Context context) {
            super(context);
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.notification_title_many_chats);
        }

        @Override
        public String getText() {
            return null;
        }

        @Override
        public android.support.v4.app.NotificationCompat.Style getStyle() {
            return null;
        }

        @Override
        protected int inboxActiveTab() {
            // Without message data, the inbox always opens on the buying tab.
            return InboxActivity.buyingChatsTabId();
        }

    }

    private class ImageInOneNewChatNotification extends OneNewChatNotification {
        @NotNull
        private final Bitmap image;
        private final String imageText;

        /**
         * The sender title and the chat-opening content intent come from the parent class; only
         * the text and the style are replaced.
         */
        private ImageInOneNewChatNotification(Context context, UserChannelMessage userChannelMessage, @NonNull Bitmap image) {
            super(context, userChannelMessage);
            this.image = image;
            this.imageText = context.getString(R.string.image);
        }

        @Override
        public android.support.v4.app.NotificationCompat.Style getStyle() {
            android.support.v4.app.NotificationCompat.BigPictureStyle style = new android.support.v4.app.NotificationCompat.BigPictureStyle();
            style.bigPicture(image);
            // The summary line shows the localized "image" string under the big picture, matching
            // getText.
            style.setSummaryText(imageText);
            return style;
        }

        @Override
        public String getText() {
            return imageText;
        }
    }

    abstract static class ChatBaseNotification extends NotificationModel {

        protected final Context context;

        protected ChatBaseNotification(Context context) {
            this.context = context;
        }

        @Override
        public PendingIntent getContentIntent() {
            return openInboxIntent(context, inboxActiveTab());
        }

        protected PendingIntent openInboxIntent(Context context, int activeTabIndex) {
            Bundle intentExtras = new Bundle();
            // A tab of -1 adds no "active_tab" extra, so the choice is left to InboxActivity.
            if (activeTabIndex != -1) {
                intentExtras.putInt("active_tab", activeTabIndex);
            }
            ActivityInfo activityInfo = new ActivityInfo(InboxActivity.class, intentExtras, ActivityInfo.NO_REQUEST_CODE);

            Intent launchActivityIntent = new Intent(context, SpringboardActivity.class);
            launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchActivityIntent.putExtra("activity_info_to_launch", activityInfo);
            launchActivityIntent.putExtra(ShBaseDrawerActivity.EXTRA_LAUNCH_TOKEN, ShBaseDrawerActivity.launchToken());
            // Every inbox intent uses CHAT_NOTIFICATION_INTENT_REQUEST_CODE with
            // FLAG_CANCEL_CURRENT. A new one therefore cancels an earlier PendingIntent with an
            // equal intent.
            return PendingIntent.getActivity(context, CHAT_NOTIFICATION_INTENT_REQUEST_CODE, launchActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        protected String getNotificationText(Payload payload) {
            String notificationText;
            // Both image types show the localized "image" string, both message types show the raw
            // message text, and any other payload type gives empty text.
            switch (payload.getType()) {
                case IMAGE:
                case NEW_IMAGE:
                    notificationText = context.getString(R.string.image);
                    break;
                case MESSAGE:
                case NEW_MESSAGE:
                    notificationText = payload.getMessageText();
                    break;
                default:
                    notificationText = "";
                    break;
            }
            return notificationText;
        }

        @Override
        public int getId() {
            return CHAT_NOTIFICATION_ID;
        }

        @Override
        protected Bitmap getLargeIcon() {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_chat_notification_large);
        }

        @Override
        protected int getPriority() {
            // Chat notifications are raised to high priority, above the default set in
            // NotificationModel.
            return NotificationCompat.PRIORITY_HIGH;
        }

        @Nullable
        @Override
        protected String getCategory() {
            // "msg" is the value of NotificationCompat.CATEGORY_MESSAGE, which marks these as
            // message notifications.
            return "msg";
        }

        /**
         * Subclasses return the inbox tab to open, or -1 to open the inbox without choosing a tab.
         */
        protected abstract int inboxActiveTab();
    }

}
