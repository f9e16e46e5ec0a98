/*
 * Builds the reminder notification for an unfinished Sell Your Item draft. The constructor
 * resolves the title and body once from string resources, picks the body variant by whether the
 * draft has a title, and keeps an optional picture as the large icon. Tapping the content and
 * tapping the "place now" action both open SpringboardActivity with the SYI activity info, but
 * each uses its own request code. Dismissing the notification is reported through AlarmReceiver.
 * The fixed SYI_DRAFT_NOTIFICATION_ID means a newer reminder replaces an older one.
 */
package be.syvirex.m.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import be.syvirex.m.AlarmReceiver;
import be.syvirex.m.R;
import be.syvirex.m.activities.ActivityInfo;
import be.syvirex.m.activities.ShBaseDrawerActivity;
import be.syvirex.m.activities.SpringboardActivity;

import org.jetbrains.annotations.Nullable;

/**
 * Reminder for unfinished Sell Your Item.
 * <br>
 * Shown when the user has entered some information
 * for Sell Your Item and left the Sell Your Item feature
 * without finishing all required actions.
 */
public class SyiDraftNotification extends NotificationModel {

    private final Context context;
    private final String bodyText;
    private final String titleText;
    private final Bitmap largeIcon;

    public SyiDraftNotification(Context context, @Nullable String title, @Nullable Bitmap firstPicture) {
        this.context = context;

        String appName = context.getString(R.string.appName);
        titleText = context.getString(R.string.syi_draft_notification_title, appName);
        // TextUtils.isEmpty treats null and "" the same way, so either one selects the body text
        // without an ad title.
        if (TextUtils.isEmpty(title)) {
            bodyText = context.getString(R.string.syi_draft_notification_body_without_ad_title);
        } else {
            bodyText = context.getString(R.string.syi_draft_notification_body_with_ad_title, title);
        }
        largeIcon = firstPicture;
    }

    /**
     * Notification model configuration
     */

    @Override
    protected android.support.v4.app.NotificationCompat.Action getFirstAction() {
        String placeNow = context.getString(R.string.place_now);
        // This request code differs from the one the content intent uses. With
        // FLAG_CANCEL_CURRENT, an equal intent with the same code would cancel the other
        // PendingIntent, so both must stay distinct to work together.
        PendingIntent pendingIntent = startSyiPendingIntent(SystemNotifier.SYI_DRAFT_ACTION_INTENT_REQUEST_CODE);
        android.support.v4.app.NotificationCompat.Action.Builder actionBuilder
                = new android.support.v4.app.NotificationCompat.Action.Builder(0, placeNow, pendingIntent);
        return actionBuilder.build();
    }

    @Override
    public android.support.v4.app.NotificationCompat.Style getStyle() {
        // A fresh BigTextStyle is built on every call. This is fine for NotificationModel.equals,
        // which compares styles by class only.
        return new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(bodyText);
    }

    @Override
    public PendingIntent getContentIntent() {
        return startSyiPendingIntent(SystemNotifier.SYI_DRAFT_CONTENT_INTENT_REQUEST_CODE);
    }

    protected PendingIntent startSyiPendingIntent(int pendingIntentRequestCode) {
        Intent syiIntent = new Intent(context, SpringboardActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing SpringboardActivity and drops the
        // activities above it instead of stacking a new copy.
        syiIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        syiIntent.putExtra("activity_info_to_launch", ActivityInfo.syiFromSyiDraftNotification());
        syiIntent.putExtra(ShBaseDrawerActivity.EXTRA_LAUNCH_TOKEN, ShBaseDrawerActivity.launchToken());
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and an
        // equal intent before creating this one, so the extras are always fresh.
        return PendingIntent.getActivity(context, pendingIntentRequestCode, syiIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    @Nullable
    public PendingIntent getDeleteIntent() {
        return AlarmReceiver.reportSyiDraftNotificationDismissedPendingIntent(context);
    }

    @Override
    public String getTitle() {
        return titleText;
    }

    @Override
    public String getText() {
        return bodyText;
    }

    @Override
    public int getId() {
        return SystemNotifier.SYI_DRAFT_NOTIFICATION_ID;
    }

    @Override
    protected Bitmap getLargeIcon() {
        // Without a draft picture, the default drawable is decoded on each call. build calls this
        // once per notification.
        return largeIcon != null ? largeIcon : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_syi_draft_notification);
    }

}
