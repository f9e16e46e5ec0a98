/*
 * Computes the extra rows for a chat list: day markers inserted among the messages, and the time
 * at which a new-messages marker goes. insertDateMarkers changes the given list in place, so the
 * list must be modifiable, and it re-sorts the list with MessagesComparator afterwards.
 */
package be.syvirex.m.activities.chat;

import be.syvirex.m.chat.model.Message;
import be.syvirex.m.chat.model.MessagesComparator;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ChatMarkersCalculator
{
    public static final long NO_UNREAD_MARKER = -1L;
    public static final long UNREAD_MARKER_NOT_INITIALIZED = -2L;
    private MessagesComparator messagesComparator = new MessagesComparator();


    public void insertDateMarkers(@NotNull List<Message> messages)
    {
        Set<Calendar> markerDates = new HashSet<>();

        for (int i = 0; i < messages.size(); i++)
        {
            Message message = messages.get(i);
            // Messages without a timestamp get no day marker.
            if (message.getTimestamp() == null)
                continue;

            Calendar markerDate = extractDate(message.getTimestamp());

            // The marker is placed one second after midnight of the message's date.
            markerDate.add(Calendar.SECOND, 1);

            // Calendar.equals compares time and zone, so messages from the same day in the same
            // zone yield equal markers and the set keeps only one. A message at 14:30 yields a
            // marker at 00:00:01 that day.
            markerDates.add(markerDate);
        }

        for (Calendar date : markerDates)
        {
            messages.add(new BaseChatMessagesAdapter.NewDateMarker(date));
        }

        // Sort list with messages and date markers.
        Collections.sort(messages, messagesComparator);
    }


    public long findTimeForNewMessagesMarker(@NotNull List<Message> messages)
    {
        boolean hasReadMessages = false;
        int firstUnreadMessageIndex = 0;

        // Stops at the first unread message; an empty list, or one with no unread messages, leaves
        // the index at 0.
        for (int i = 0; i < messages.size(); i++)
        {
            if (!messages.get(i).isRead())
            {
                firstUnreadMessageIndex = i;
                break;
            }
            hasReadMessages = true;
        }

        long newestReadMessageTime = NO_UNREAD_MARKER;

        // A marker time is produced only when read messages come before the first unread one. For
        // read, read, then unread at 10000 ms, the result is 9975, which is 25 ms earlier.
        if (hasReadMessages && firstUnreadMessageIndex > 0)
        {
            Calendar timeOfFirstUnreadMessage = messages.get(firstUnreadMessageIndex).getTimestamp();
            newestReadMessageTime = timeOfFirstUnreadMessage == null ? NO_UNREAD_MARKER : timeOfFirstUnreadMessage.getTimeInMillis() - 25;
        }

        return newestReadMessageTime;
    }


    @NotNull
    protected Calendar extractDate(@NotNull Calendar messageTime)
    {
        // Builds midnight of the message's day in the message's own time zone.
        Calendar date = Calendar.getInstance();
        date.setTimeZone(messageTime.getTimeZone());
        date.setTimeInMillis(0);
        date.set(Calendar.YEAR, messageTime.get(Calendar.YEAR));
        date.set(Calendar.MONTH, messageTime.get(Calendar.MONTH));
        date.set(Calendar.DAY_OF_MONTH, messageTime.get(Calendar.DAY_OF_MONTH));

        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

}
