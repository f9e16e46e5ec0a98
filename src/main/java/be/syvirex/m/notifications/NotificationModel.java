/*
 * Describes a notification through overridable getters and turns it into a platform Notification
 * in build. Subclasses must supply title, text, content intent, style, id and large icon. The
 * delete intent, category, priority and the two actions have defaults: none, none, default
 * priority, none and none. equals and hashCode compare title, text, style class and id, so two
 * models with the same shown content and the same id count as equal.
 */
package be.syvirex.m.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import be.syvirex.m.R;

import org.jetbrains.annotations.Nullable;

/**
 * Custom Notification Model class that describes a notification's properties for the
 * {@link SystemNotifier}, as the {@link android.support.v4.app.NotificationCompat.Builder}
 * class does not mirror the properties.
 */
public abstract class NotificationModel{

    public abstract String getTitle();
    public abstract String getText();
    public abstract PendingIntent getContentIntent();
    @Nullable
    public abstract android.support.v4.app.NotificationCompat.Style getStyle();
    public abstract int getId();
    protected abstract Bitmap getLargeIcon();

    @Nullable
    public PendingIntent getDeleteIntent(){
        return null;
    }

    public Notification build(Context context) {

        // Every notification built here uses the default notification sound, the brand color and
        // the logo as small icon, and it is dismissed automatically when tapped.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int brandColor = context.getResources().getColor(R.color.syvirex_brand);

        android.support.v4.app.NotificationCompat.Builder notificationBuilder =
                new android.support.v4.app.NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo)
                    .setColor(brandColor)
                    .setLargeIcon(getLargeIcon())
                    .setContentTitle(getTitle())
                    .setContentText(getText())
                    .setSound(soundUri)
                    .setAutoCancel(true)
                    .setPriority(getPriority())
                    .setStyle(getStyle())
                    .setContentIntent(getContentIntent())
                    .setDeleteIntent(getDeleteIntent());

        // The category and both actions are set only when non-null, because the defaults return
        // null and subclasses override only what they need.
        String category = getCategory();
        if (category != null) {
            notificationBuilder.setCategory(category);
        }

        android.support.v4.app.NotificationCompat.Action firstAction = getFirstAction();
        if (firstAction != null) {
            notificationBuilder.addAction(firstAction);
        }

        android.support.v4.app.NotificationCompat.Action secondAction = secondAction();
        if (secondAction != null) {
            notificationBuilder.addAction(secondAction);
        }

        return notificationBuilder.build();
    }

    @Nullable
    protected String getCategory() {
        return null;
    }

    protected int getPriority() {
        return android.support.v4.app.NotificationCompat.PRIORITY_DEFAULT;
    }

    protected android.support.v4.app.NotificationCompat.Action getFirstAction() {
        return null;
    }

    protected android.support.v4.app.NotificationCompat.Action secondAction() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NotificationModel) {
            NotificationModel other = (NotificationModel) o;
            // The title and text must be non-null for equals to work, since equals is called on
            // them directly. The style is compared only by class in styleMatches, because getters
            // such as SyiDraftNotification.getStyle build a new style object on every call.
            return getTitle().equals(other.getTitle()) &&
                    getText().equals(other.getText()) &&
                    styleMatches(other) &&
                            getId() == other.getId();
        }
        return false;
    }

    /**
     * Two null styles match, and a null style never matches a non-null one. Two non-null styles
     * match when they have the same class, whatever their content, e.g. two BigTextStyle instances
     * with different text.
     */
    private boolean styleMatches(NotificationModel other) {
        if (getStyle() == null) {
            return !(other.getStyle() != null);
        } else if (other.getStyle() == null) {
            return !(getStyle() != null);
        } else {
            return getStyle().getClass().equals(other.getStyle().getClass());
        }
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The text, title, style class and id are summed with weights 3, 1, 5 and 7, which covers
        // the fields compared in equals, so equal models get equal hashes. A null style adds
        // nothing.
        hash += getText().hashCode() * 3;
        hash += getTitle().hashCode();
        if(getStyle() != null){
            hash += getStyle().getClass().hashCode() * 5;
        }
        hash += getId() * 7;
        return hash;
    }

    @Override
    public String toString() {
        // The output includes the style object itself, so its default toString shows up between
        // the brackets.
        return "[" + getClass().getSimpleName() + " : " + getStyle() + "] " + getTitle() + " : " + getText();
    }
}
