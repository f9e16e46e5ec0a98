/*
 * Binds the parts every chat row shares: body text with links made clickable, the send time, and a
 * status icon beside the time. Subclasses such as the image holder call fillWithMessage first and
 * then add their own content. Holders are reused, so every branch sets the icon and nothing from
 * an earlier message remains.
 */
package be.syvirex.m.activities.chat;

import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.chat.model.Payload;
import be.syvirex.m.util.UrlUtils;

import java.util.Calendar;

import nl.brisabex.android.utils.DateFormatter;

public class MessageViewsHolder
{
    protected final View rootView;
    protected final TextView messageBodyView;
    protected final TextView messageTimeView;


    MessageViewsHolder(View rootView)
    {
        this.rootView = rootView;
        messageBodyView = (TextView)rootView.findViewById(R.id.message_body);
        messageTimeView = (TextView)rootView.findViewById(R.id.message_time);
    }


    View fillWithMessage(Message message, boolean isShowPresence)
    {
        Payload payload = message.getPayload();

        // Layouts without a message_body view skip the text.
        if (messageBodyView != null)
        {
            messageBodyView.setText(payload.getMessageText());
            Linkify.addLinks(messageBodyView, UrlUtils.TWH_IMAGE_URLS, null);
        }

        // Timestamp should be available for sent messages.
        // However, it should be unavailable for messages which failed to send.
        Calendar timestamp = message.getTimestamp();
        boolean messageDeliveredToPn = timestamp != null;

        if (messageDeliveredToPn)
        {
            // Message was sent. Display the time the message was delivered to the PN.
            String timeText = DateFormatter.getFormattedTime(timestamp.getTime());
            messageTimeView.setText(timeText);

            fillReadStatus(message, messageTimeView, isShowPresence);

        } else
        {
            // Message is still in sending progress, failed to send or is scheduled for sending
            messageTimeView.setText("...");
            messageTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        if (message.isFailedToSend())
        {
            // The error icon replaces whatever icon the branches above set.
            messageTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_semiwhite_14dp, 0);
        }

        return rootView;
    }


    private void fillReadStatus(Message message, TextView messageTimeView, boolean isShowPresence)
    {
        // The read-status icon shows only for the user's own messages, and only when presence is
        // shown; otherwise the drawable slot is cleared.
        int readStatusDrawable = message.isReadByOtherUser() ? R.drawable.ic_done_green_14dp : R.drawable.ic_done_semiwhite_14dp;

        messageTimeView.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, Message.isMyMessage(message) && isShowPresence ? readStatusDrawable : 0, 0);
    }
}
