/*
 * Event posted when joining a channel fails; the error is an Android string resource id, so
 * subscribers resolve it to text through resources before showing it.
 */
package be.syvirex.m.chat.events;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

public class JoinChannelFailedEvent {
    public final int userFriendlyErrorMessage;
    public final String channelId;

    public JoinChannelFailedEvent(
            @StringRes int userFriendlyErrorMessage,
            @NonNull String channelId
    ) {
        this.userFriendlyErrorMessage = userFriendlyErrorMessage;
        this.channelId = channelId;
    }
}
