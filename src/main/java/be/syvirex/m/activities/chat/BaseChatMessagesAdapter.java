/*
 * Feeds one chat channel's history to a `ListView` and adds synthetic rows: date markers, a single
 * "new messages" marker and a "load more" row shown while older history exists.
 * `updateInternalData` rebuilds this list from `ChatService` on each `notifyDataSetChanged` or
 * `notifyDataSetInvalidated`, then sorts it with `MessagesComparator` by the items' timestamps.
 * `getItemViewType` sorts each row into one of seven types, and `getView` inflates or reuses a
 * layout per type. Subclasses supply paging through `requestNextPage` and
 * `isNextPageRequestInProgress`, which the load-more row calls when tapped.
 */
package be.syvirex.m.activities.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.chat.model.MessagesComparator;
import be.syvirex.m.chat.model.Payload;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.services.chat.ChatService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.DateFormatter;

import org.jetbrains.annotations.Nullable;

public abstract class BaseChatMessagesAdapter extends BaseAdapter {
    public static final int TYPE_TEXT_MESSAGE = 0;
    public static final int TYPE_MY_TEXT_MESSAGE = 1;
    public static final int TYPE_MARKER_NEW_DATE = 2;
    public static final int TYPE_MARKER_NEW_MESSAGES = 3;
    public static final int TYPE_WAITING_VIEW = 4;
    public static final int TYPE_IMAGE_MESSAGE = 5;
    public static final int TYPE_MY_IMAGE_MESSAGE = 6;
    private final LayoutInflater inflater;

    protected final ChatService chatService;
    protected final String channelId;

    private List<Message> messagesWithMarkers = new ArrayList<>();
    private MessagesComparator messagesComparator;
    private ChatMarkersCalculator chatMarkersCalculator = new ChatMarkersCalculator();
    /**
     * This holds the time of the "new messages" marker. It is computed once, while the value is
     * still below zero, so the marker stays at the same point across later refreshes even as new
     * messages arrive.
     */
    private long timeForUnreadMessagesMarker = ChatMarkersCalculator.UNREAD_MARKER_NOT_INITIALIZED;
    private boolean isShowPresence = true;

    public BaseChatMessagesAdapter(Context context, ChatService chatService, String channelId) {
        this.chatService = chatService;
        this.channelId = channelId;
        inflater = LayoutInflater.from(context);
        messagesComparator = new MessagesComparator();
        // This builds the list during construction. Because `updateInternalData` is overridable, a
        // subclass override runs here before that subclass's own fields are initialised.
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // This must match the seven `TYPE_` constants, 0 to 6, because `ListView` requires every
        // `getItemViewType` result to be below this count.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);

        // Synthetic rows are recognised by class before the payload is read, since they carry only
        // an empty payload.
        if (message instanceof WaitingView) {
            return TYPE_WAITING_VIEW;
        } else if (message instanceof NewDateMarker) {
            return TYPE_MARKER_NEW_DATE;
        } else if (message instanceof NewMessagesMarker) {
            return TYPE_MARKER_NEW_MESSAGES;
        }

        Payload.Type type = message.getPayload().getType();
        int senderUid = message.getPayload().getSender().uid;
        int loggedInUserUid = MpApplication.getInstance().getLoggedInUserId();
        // A message counts as "mine" when its sender uid equals the logged-in user's id, which
        // selects the mirrored layouts.
        boolean messageFromMe = senderUid == loggedInUserUid;

        if (type == Payload.Type.IMAGE) {
            return messageFromMe ? TYPE_MY_IMAGE_MESSAGE : TYPE_IMAGE_MESSAGE;
        } else {
            return messageFromMe ? TYPE_MY_TEXT_MESSAGE : TYPE_TEXT_MESSAGE;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Marker and load-more rows are inflated fresh each time and ignore `_convertView`. Message
     * rows reuse it through the holder stored in its tag, which is safe only because `ListView`
     * passes back recycled views of the same item view type, so an own-message layout is never
     * reused for someone else's message.
     */
    @Override
    public View getView(int position, View _convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        Message message = getItem(position);
        View view;
        if (type == TYPE_WAITING_VIEW) {
            view = inflateWaitingView(parent);
            updateWaitingViewState(view);
        } else if (type == TYPE_MARKER_NEW_DATE) {
            view = inflateDateMarkerView(parent, message);
        } else if (type == TYPE_MARKER_NEW_MESSAGES) {
            view = inflater.inflate(R.layout.chat_group_new_messages, parent, false);
        } else {
            MessageViewsHolder messageViewsHolder;
            if (type == TYPE_IMAGE_MESSAGE || type == TYPE_MY_IMAGE_MESSAGE) {
                messageViewsHolder = getImageMessageView(_convertView, parent, type);
            } else {
                messageViewsHolder = getTextMessageView(_convertView, parent, type);
            }
            view = messageViewsHolder.fillWithMessage(message, isShowPresence);
        }
        return view;
    }

    protected ImageMessageViewsHolder getImageMessageView(View _convertView, ViewGroup parent, int type) {
        ImageMessageViewsHolder viewsHolder;
        if (_convertView != null && _convertView.getTag() instanceof ImageMessageViewsHolder) {
            viewsHolder = (ImageMessageViewsHolder) _convertView.getTag();
        } else { // first time
            viewsHolder = inflateImageMessageView(parent, type);
        }
        return viewsHolder;
    }

    protected MessageViewsHolder getTextMessageView(View _convertView, ViewGroup parent, int type) {
        MessageViewsHolder viewsHolder;
        if (_convertView != null && _convertView.getTag() instanceof MessageViewsHolder) {
            viewsHolder = (MessageViewsHolder) _convertView.getTag();
        } else { // first time
            viewsHolder = inflateTextMessageView(parent, type);
        }
        return viewsHolder;
    }

    private View inflateWaitingView(ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.chat_pending_item, parent, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            // The state is refreshed right after the request so the spinner shows at once and the
            // row stops accepting taps until the next rebuild.
            @Override
            public void onClick(View v) {
                requestNextPage();
                updateWaitingViewState(v);
            }
        });
        return rootView;
    }

    /**
     * While a page request is in progress the text is hidden, the progress view is shown and the
     * row is not clickable; otherwise the reverse applies.
     */
    private void updateWaitingViewState(View waitingViewRoot) {
        View textView = waitingViewRoot.findViewById(R.id.text);
        View waitingView = waitingViewRoot.findViewById(R.id.waiting_view);

        boolean requestInProgress = isNextPageRequestInProgress();
        textView.setVisibility(requestInProgress ? View.INVISIBLE : View.VISIBLE);
        waitingView.setVisibility(requestInProgress ? View.VISIBLE : View.INVISIBLE);
        waitingViewRoot.setClickable(!requestInProgress);
    }

    @Override
    public int getCount() {
        return messagesWithMarkers.size();
    }

    @Override
    public Message getItem(int position) {
        return messagesWithMarkers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    protected MessageViewsHolder inflateTextMessageView(ViewGroup parent, int type) {
        MessageViewsHolder viewsHolder;
        View rowView;
        // Any type other than `TYPE_TEXT_MESSAGE`, in practice `TYPE_MY_TEXT_MESSAGE`, gets the
        // own-message layout. The holder is stored as the tag so `getTextMessageView` can recover
        // it on reuse.
        int resId = type == TYPE_TEXT_MESSAGE ? R.layout.chat_message : R.layout.chat_my_message;
        rowView = inflater.inflate(resId, parent, false);
        viewsHolder = new MessageViewsHolder(rowView);
        rowView.setTag(viewsHolder);
        return viewsHolder;
    }

    private ImageMessageViewsHolder inflateImageMessageView(ViewGroup parent, int type) {
        ImageMessageViewsHolder viewsHolder;
        View rowView;
        int resId = type == TYPE_IMAGE_MESSAGE ? R.layout.chat_image_message : R.layout.chat_my_image_message;
        rowView = inflater.inflate(resId, parent, false);
        viewsHolder = new ImageMessageViewsHolder(rowView);
        rowView.setTag(viewsHolder);
        return viewsHolder;
    }

    @NonNull
    protected View inflateDateMarkerView(ViewGroup parent, Message message) {
        View rootView;
        rootView = inflater.inflate(R.layout.chat_group_new_date, parent, false);
        TextView titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(DateFormatter.getDateRelativeToToday(message.getTimestamp().getTime()));
        return rootView;
    }

    @Override
    public void notifyDataSetChanged() {
        updateInternalData();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        updateInternalData();
        super.notifyDataSetInvalidated();
    }

    @Nullable
    private ChatInfo findChat() {
        return chatService == null ? null : chatService.findChat(channelId);
    }

    /**
     * With no chat service or no chat for the channel, the list becomes empty. Otherwise the
     * history is copied into a new list so that adding markers does not change the history list
     * that `ChatInfo` returns.
     */
    protected void updateInternalData() {
        ChatInfo chatInfo = findChat();

        if (chatInfo == null) {
            messagesWithMarkers = new ArrayList<Message>();
        } else {
            isShowPresence = chatInfo.isShowPresence();
            List<Message> messages = chatInfo.getHistory();

            messagesWithMarkers = new ArrayList<>(messages);
            if (timeForUnreadMessagesMarker < 0) {
                timeForUnreadMessagesMarker = chatMarkersCalculator.findTimeForNewMessagesMarker(messagesWithMarkers);
            }
            chatMarkersCalculator.insertDateMarkers(messagesWithMarkers);
            // The marker is added only when the computed time is positive; zero means no unread
            // marker.
            if (timeForUnreadMessagesMarker > 0) {
                messagesWithMarkers.add(new NewMessagesMarker(timeForUnreadMessagesMarker));
            }
            if (chatInfo.hasMoreMessages()) {
                messagesWithMarkers.add(new WaitingView());
            }

            // Sorting comes last so that markers and the load-more row, which are appended at the
            // end, take their places by timestamp among the real messages.
            Collections.sort(messagesWithMarkers, messagesComparator);
        }
    }

    protected abstract boolean isNextPageRequestInProgress();

    protected abstract void requestNextPage();

    private static class WaitingView extends Message {
        WaitingView() {
            super("2", Payload.empty());
            // Timestamp 0 (the epoch) is earlier than any message time, so its sort position comes
            // from that fixed time.
            setTimestamp(0L);
        }
    }

    public static class NewDateMarker extends Message {
        public NewDateMarker(Calendar calendar) {
            super("1", Payload.empty());
            setTimestamp(calendar);
        }
    }

    public static class NewMessagesMarker extends Message {
        public NewMessagesMarker(long millis) {
            super("0", Payload.empty());
            // The marker time is interpreted in the application's time zone, not the device
            // default.
            Calendar now = Calendar.getInstance(MpApplication.getTimeZone());
            now.setTimeInMillis(millis);
            setTimestamp(now);
        }
    }
}
