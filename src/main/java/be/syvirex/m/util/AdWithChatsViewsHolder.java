/*
 * Binds an ad and its chat conversations into one adapter row. It reuses AdViewsHolder for the ad
 * part and inflates a child row for each listed conversation below it. The adapter calls
 * onBindViews with a position; the item comes from the base holder, while the expansion state and
 * click listener come from the two abstract methods a subclass provides. Collapsed rows list at
 * most MAX_NUMBER_OF_CONVERSATIONS chats and show a "more" view when further chats exist; expanded
 * rows list them all. An ad with an empty URL is treated as deleted: its row is disabled and its
 * texts are replaced with a removal notice.
 */
package be.syvirex.m.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.chat.OnChatClickListener;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.chat.model.Payload;
import be.syvirex.m.core.lists.TwhBaseAdapter;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.widget.UserPictureView;

import java.util.Calendar;
import java.util.Date;

import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.utils.DateFormatter;

import org.jetbrains.annotations.NotNull;

public abstract class AdWithChatsViewsHolder extends TwhBaseAdapter.TwhViewHolder<Ad> {
    /**
     * Cap on the number of conversations listed while a row is collapsed.
     */
    public static final int MAX_NUMBER_OF_CONVERSATIONS = 3;

    private final View rootView;

    private final LayoutInflater inflater;
    private final ViewGroup chatsContainerView;
    private final View moreChatsView;
    private final AdViewsHolder adViews;
    /**
     * Shared by every instance and filled lazily by getUnreadMarker.
     */
    private static Drawable unreadMarker;

    public AdWithChatsViewsHolder(View rootView) {
        super(rootView);
        // The ad part is handled by an AdViewsHolder over the same root, so this layout must
        // contain the row view that AdViewsHolder requires.
        adViews = new AdViewsHolder(rootView);
        this.rootView = rootView;
        this.inflater = LayoutInflater.from(rootView.getContext());
        this.chatsContainerView = (ViewGroup) rootView.findViewById(R.id.chats_container);
        this.moreChatsView = rootView.findViewById(R.id.show_more);
    }

    @Override
    public void onBindViews(int position) {
        Ad ad = getItem(position);
        fillWithAd(ad, position, isExpanded(position), getOnChatClickListener());
    }

    protected View fillWithAd(final Ad ad, final int adPosition,
                              boolean expanded,
                              @NotNull final OnChatClickListener onChatClickListener) {
        // Row clicks report the ad itself; passing a listener also gives the row its click
        // background.
        adViews.fillWithAd(ad, adPosition, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatClickListener.onAdClick(ad);
            }
        });
        // A null or empty URL marks the ad as removed from the server.
        boolean adDeleted = TextUtils.isEmpty(ad.url);
        adViews.setRowEnabled(!adDeleted);

        if (adDeleted) {
            // Runs after adViews.fillWithAd, so its blanks and notice overwrite the date and
            // distance just filled in.
            markViewAsDeleted();
        }

        // The holder is rebound to other ads, so old chat rows are removed before new ones are
        // inflated.
        chatsContainerView.removeAllViews();
        // Add each chat to the view

        int maxNumberOfConversations;
        // Integer.MAX_VALUE lifts the cap. Example: with 5 conversations, a collapsed row shows 3
        // rows plus the more view. An expanded row shows 5 rows, and since 5 > MAX_VALUE is false,
        // the more view is hidden.
        if (expanded) {
            maxNumberOfConversations = Integer.MAX_VALUE;
        } else {
            maxNumberOfConversations = MAX_NUMBER_OF_CONVERSATIONS;
        }

        for (int conversationIndex = 0;
             conversationIndex < ad.getConversations().size() && conversationIndex < maxNumberOfConversations;
             conversationIndex++) {
            final ChatInfo chat = ad.getConversations().get(conversationIndex);
            // Inflated against the container so it gets layout parameters, but not attached until
            // addView below.
            View chatRowView = inflater.inflate(R.layout.chat_list_item, chatsContainerView, false);
            new ChatViewsHolder(chatRowView).fillWithChat(chat);
            chatRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChatClickListener.onChatClick(ad, chat);
                }
            });
            chatsContainerView.addView(chatRowView);
        }

        // Uses the same cap as the loop, so the more view appears only when some conversations
        // were left out.
        boolean adHasModeChats = ad.getConversations().size() > maxNumberOfConversations;
        moreChatsView.setVisibility(adHasModeChats ? View.VISIBLE : View.GONE);

        // The listener is set even when the view is hidden, and it reports the ad's adapter
        // position.
        moreChatsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatClickListener.onMoreChatsClick(adPosition);
            }
        });

        return rootView;
    }

    /**
     * Clears the city, the distance label and the distance value, then puts the removal notice in
     * the date line and forces that line visible.
     */
    private void markViewAsDeleted() {
        // Clear row details
        UiUtils.setText(adViews.extraLine1LeftView, null);
        UiUtils.setText(adViews.extraLine2RightView, null);
        UiUtils.setText(adViews.extraLine1RightView, null);

        // Show deletion message
        String adIsDeletedText = rootView.getResources().getString(R.string.myMpAdRemovedFromServer);
        UiUtils.setText(adViews.extraLine2LeftView, adIsDeletedText);
        UiUtils.setVisibility(adViews.extraLine2LeftView, View.VISIBLE);
    }

    /**
     * Holder for loading {@link ChatInfo} items and inflating them into a view.
     */
    private static class ChatViewsHolder {
        private final View rootView;
        private final TextView userNameView;
        private final UserPictureView userPictureView;
        ImageView unreadMarkerView;
        private final TextView timeView;
        private final TextView messageView;

        /**
         * Looks up the chat row's views once. A new holder is made for each freshly inflated chat
         * row, so no state carries over between binds.
         */
        ChatViewsHolder(View rootView) {
            this.rootView = rootView;
            unreadMarkerView = (ImageView) rootView.findViewById(R.id.unread_marker);
            userNameView = (TextView) rootView.findViewById(R.id.user_name);
            timeView = (TextView) rootView.findViewById(R.id.time);
            messageView = (TextView) rootView.findViewById(R.id.message);
            userPictureView = (UserPictureView) rootView.findViewById(R.id.user_picture);
        }

        void fillWithChat(ChatInfo chat) {
            userNameView.setText(chat.other_user.name);

            Message lastMessage = chat.getLastMessageFromHistory();
            // With no last message, the time and text are blanked, and the unread marker and read
            // tick stay as they were inflated.
            if (lastMessage == null) {
                //noinspection ConstantConditions
                timeView.setText(null);
                //noinspection ConstantConditions
                messageView.setText(null);
            } else {
                // fillTimestamp reads the last message again; it is only called here, where that
                // message is non-null.
                fillTimestamp(chat);

                updateUnreadMark(lastMessage);
                fillReadByOtherUserMark(chat, lastMessage);

                // Show 'image' text if last message is image, otherwise the actual text message
                if (lastMessage.getPayload().getType() == Payload.Type.IMAGE) {
                    messageView.setText(R.string.image);
                } else {
                    messageView.setText(lastMessage.getPayload().getMessageText());
                }
            }
            String userPictureUrl = chat.other_user.profile_pic;
            // The profile picture is set whether or not there is a last message, with a grey
            // placeholder.
            userPictureView.setUserPictureUrl(userPictureUrl, R.drawable.ic_user_picture_placeholder_light_grey_64dp, null);
        }

        private void fillReadByOtherUserMark(ChatInfo chat, Message lastMessage) {
            // Green tick when the other user has read the message, grey when not. The tick is
            // shown only for messages the current user sent and only when the chat shows presence;
            // otherwise any left drawable is removed.
            int readByOtherUserMark =
                    lastMessage.isReadByOtherUser() ? R.drawable.ic_done_green_14dp : R.drawable.ic_done_grey_14dp;

            boolean showReadMark = Message.isMyMessage(lastMessage) && chat.isShowPresence();

            messageView.setCompoundDrawablesWithIntrinsicBounds(showReadMark ? readByOtherUserMark : 0, 0, 0, 0);
        }

        private void updateUnreadMark(Message lastMessage) {
            if (lastMessage.isRead()) {
                // Message is read, hide the marker
                unreadMarkerView.setVisibility(View.GONE);
            } else {
                // Uses the single drawable shared through getUnreadMarker.
                unreadMarkerView.setImageDrawable(getUnreadMarker(unreadMarkerView.getContext()));
                unreadMarkerView.setVisibility(View.VISIBLE);
            }
        }

        private void fillTimestamp(ChatInfo chat) {
            //noinspection ConstantConditions
            Calendar timestamp = chat.getLastMessageFromHistory().getTimestamp();
            // A missing timestamp shows "..." instead of a date.
            if (timestamp == null) {
                // There is no timestamp to show
                timeView.setText("...");
            } else {
                Date time = timestamp.getTime();
                timeView.setText(DateFormatter.getFormattedDateTime(time));
            }
        }
    } // @end ChatViewsHolder

    /**
     * Loads the drawable on the first call and caches it in the static field; later calls return
     * that same instance whatever context they pass.
     */
    private static Drawable getUnreadMarker(Context context) {
        Drawable unreadMarker;
        if (AdWithChatsViewsHolder.unreadMarker != null) {
            unreadMarker = AdWithChatsViewsHolder.unreadMarker;
        } else {
            AdWithChatsViewsHolder.unreadMarker = context.getResources().getDrawable(R.drawable.chat_unread_marker);
            unreadMarker = AdWithChatsViewsHolder.unreadMarker;
        }
        return unreadMarker;
    }

    protected abstract boolean isExpanded(int position);

    protected abstract OnChatClickListener getOnChatClickListener();
}
