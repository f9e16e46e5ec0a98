/*
 * Keeps one conversation: its keys, channel, both users and status, plus a message history that
 * stays sorted with MESSAGES_COMPARATOR and is indexed by message id in messagesById. addToHistory
 * and removeFromHistory change the list and the map together, so both always hold the same
 * messages. Read-by-other flags come from comparing message timestamps with the other user's
 * last-seen time; updateOtherUserLastSeen advances that time and re-marks the history.
 * conversation_channel must be set before messages are added, because the read check reads it.
 * Equality looks only at the channel and the two users.
 */
package be.syvirex.m.model.chat;

import be.syvirex.m.chat.model.ImagePayload;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.chat.model.MessagesComparator;
import be.syvirex.m.chat.model.Payload;
import be.syvirex.m.chat.model.UserChannelPayload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChatInfo implements Serializable {
    private static final MessagesComparator MESSAGES_COMPARATOR = new MessagesComparator();

    public static class Status {
        private Status() {}
        public static final String INITIALIZED = "initialized";
        public static final String ACTIVE = "active";
        public static final String BLOCKED = "blocked";
        public static final String REPORTED = "reported";
        public static final String ARCHIVED = "archived";
        public static final String DELETED = "deleted";
    }

    public PubnubKeys pubnub_keys;
    public ChatChannelInfoWithLastSeen conversation_channel;
    public ChatUserInfo this_user;
    public ChatUserInfo other_user;
    public String status;

    @NotNull
    private List<Message> history = new ArrayList<>();
    private boolean hasMoreMessages = true;
    
    /**
     * Message id to the same instance held in history; lets lookups and removals avoid scanning
     * the list.
     */
    private Map<String, Message> messagesById = new HashMap<>();

    public boolean hasMoreMessages() {
	    return hasMoreMessages;
    }

    public void setHasMoreMessages(boolean hasMoreMessages) {
        this.hasMoreMessages = hasMoreMessages;
    }

    public boolean addToHistory(@NotNull Message historyItem) {
        return addToHistory(Collections.singletonList(historyItem));
    }

    /**
     * @return true if history has been updated due to new item or changes to old one
     */
    public boolean addToHistory(@NotNull List<Message> historyItems) {
        boolean hasChanges = false;
        // While the conversation is archived, every incoming message is marked read.
        boolean archived = Status.ARCHIVED.equals(status);
        for (Message historyItem : historyItems) {
            // The flag is sticky: once a message is read by the other user it stays so, even if
            // last-seen would say otherwise.
            historyItem.setReadByOtherUser(historyItem.isReadByOtherUser() || isMessageReadByOtherUser(historyItem));
            historyItem.setRead(historyItem.isRead() || archived);
            
            // Membership uses Message equality; a known message is only patched in place, never
            // added twice.
            if (this.history.contains(historyItem)) {
                hasChanges |= updateMessageInHistoryIfNeeded(historyItem);
            } else {
                // ArrayList.add returns true, so any new message counts as a change.
                hasChanges |= this.history.add(historyItem);
                messagesById.put(historyItem.getId(), historyItem);
            }
        }
        if (hasChanges) {
            // Sorting only after a change keeps the list in comparator order for
            // getLastMessageFromHistory.
            Collections.sort(this.history, MESSAGES_COMPARATOR);
        }
        return hasChanges;
    }

    public boolean removeFromHistory(String id) {
        // The map is the source of truth for ids; an unknown id returns false and leaves the list
        // untouched.
        Message removedMessage = messagesById.remove(id);
        if (removedMessage != null) {
            this.history.remove(removedMessage);
        }
        return removedMessage != null;
    }

    public boolean markAsFailedToSend(String messageId, long timeMillis) {
        Message message = messagesById.get(messageId);
        if (message != null) {
            // Same scaling as last-seen times: milliseconds times 10000.
            message.setTimestamp(timeMillis * 10000);
            message.setFailedToSend(true);
        }
        return message != null;
    }

    private boolean isMessageReadByOtherUser(Message message) {
        boolean isRead = false;

        // A message with no timestamp is never counted as read by the other user.
        if (message.getTimestamp() != null) {
            Calendar lastSeen = conversation_channel.otherUserLastSeen();
            // Read when last-seen is at or after the message, e.g. last-seen 1000 ms and message
            // 1000 ms counts as read.
            isRead = lastSeen.getTimeInMillis() >= message.getTimestamp().getTimeInMillis();
        }

        return isRead;
    }

    public boolean updateOtherUserLastSeen(Calendar lastSeenTime) {
        boolean hasHistoryChanged = false;
        // The history is only rescanned when the last-seen time actually moved forward; the return
        // value reports history changes, not the last-seen change itself.
        boolean hasLastSeenChanged = conversation_channel.updateOtherUserLastSeen(lastSeenTime);
        if (hasLastSeenChanged) {
            for (Message historyItem : this.history) {
                // The setter call comes before the OR so it runs for every message instead of
                // being skipped once a change is found.
                hasHistoryChanged = historyItem.setReadByOtherUser(historyItem.isReadByOtherUser() || isMessageReadByOtherUser(historyItem)) || hasHistoryChanged;
            }
        }

        return hasHistoryChanged;
    }

    private boolean updateMessageInHistoryIfNeeded(Message newMessage) {
        boolean hasChanges = false;
        // Looked up by id; if equality matched but the id is not in the map, nothing changes.
        Message messageInHistory = messagesById.get(newMessage.getId());
        if (messageInHistory != null) {
            // Image messages are patched by image data; both stored and new payloads must be
            // ImagePayload for the casts below.
            if (newMessage.getPayload().getType() == Payload.Type.IMAGE) {
                hasChanges = updateImageMessageInHistory(newMessage, messageInHistory);
            } else if (messageInHistory.getPayload().getMessageText().length() == UserChannelPayload.MESSAGE_TEXT_MAX_LENGTH_CHARS) {
                // A text of exactly 256 characters is treated as truncated and replaced by the newer one
                messageInHistory.getPayload().setMessageText(newMessage.getPayload().getMessageText());
                hasChanges = true;
            }
        }
        return hasChanges;
    }

    private boolean updateImageMessageInHistory(Message newMessage, Message messageInHistory) {
        ImagePayload newPayload = (ImagePayload)newMessage.getPayload();
        ImagePayload payloadInHistory = (ImagePayload)messageInHistory.getPayload();
        // A zero width on the stored normal image is taken as no image yet, e.g. width 0 gets the
        // new image and returns true, width 640 is left as is.
        if (payloadInHistory.getImage().normal.width == 0) {
            payloadInHistory.updateWithImage(newPayload.getImage());
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    public List<Message> getHistory() {
        // A read-only view backed by the live list, so later additions show through it.
        return Collections.unmodifiableList(this.history);
    }

    @Nullable
    public Message getLastMessageFromHistory() {
        // The last message in comparator order, or null when the history is empty.
        return this.history.isEmpty() ? null : this.history.get(this.history.size() - 1);
    }

    @Nullable
    public Message findMessageInHistory(String messageId) {
        return this.messagesById .get(messageId);
    }

    /**
     * These accessors assume conversation_channel, other_user and its user_channel are set; a null
     * one throws NullPointerException.
     */
    public String conversationChannelId() {
        return conversation_channel.channel_id;
    }

    public String conversationChannelCipherKey() {
        return conversation_channel.cipher_key;
    }

    public String otherUserChannelCipherKey() {
        return other_user.user_channel.cipher_key;
    }

    public String otherUserChannelId() {
        return other_user.user_channel.channel_id;
    }

    public String otherUserName() {
        return other_user.name;
    }

    public boolean hasUnreadMessages() {
        // Stops at the first unread message; an empty history gives false.
        for (Message message : getHistory()) {
            if (!message.isRead()) {
                return true;
            }
        }
        return false;
    }

    public boolean isShowPresence() {
        // Only the value 1 means presence is shown; any other value gives false.
        return conversation_channel.show_presence == 1;
    }

    @Override
    public boolean equals(Object obj) {
        //noinspection SimplifiableIfStatement
        if (obj instanceof ChatInfo) {
            ChatInfo other = (ChatInfo)obj;

            // Status, keys and history are ignored, so the same conversation with different
            // messages still compares equal.
            boolean sameChannelInfo = conversation_channel == null ? other.conversation_channel ==
                    null : conversation_channel.equals(other.conversation_channel);
            boolean sameThisUser = this_user == null ? other.this_user == null :
                    this_user.equals(other.this_user);
            boolean sameOtherUser = other_user == null ? other.other_user == null :
                    other_user.equals(other.other_user);

            return sameChannelInfo && sameThisUser && sameOtherUser;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, weighted 3, 5 and 7 on a base of 23, so equal
        // objects hash alike.
        int result = 23;

        if (conversation_channel != null) {
            result += 3 * conversation_channel.hashCode();
        }
        if (this_user != null) {
            result += 5 * this_user.hashCode();
        }
        if (other_user != null) {
            result += 7 * other_user.hashCode();
        }
        return result;
    }
}
