/*
 * Keeps a paged list of ads together with their chat conversations, loaded by a GetChatsRequest
 * whose results arrive as event-bus events filtered by getRequestType. After a chat list is
 * received, the last message of every conversation is requested, and a pending counter is
 * decremented by each LastMessageReceived or LastMessageRequestFailed event. When the counter
 * reaches zero, the histories of the previously shown items are carried over and the conversations
 * are sorted. Only then is the new list published and invalidation announced. Archive, mute and
 * cancellation events move the controller between loading and loaded states.
 */
package be.syvirex.m.services.chat;

import android.support.annotation.NonNull;

import be.syvirex.m.chat.events.ChatHistoryUpdatedEvent;
import be.syvirex.m.chat.events.LastMessageReceivedEvent;
import be.syvirex.m.chat.events.LastMessageRequestFailedEvent;
import be.syvirex.m.chat.model.AdsWithChatsComparator;
import be.syvirex.m.chat.model.ChatsByLastMessageComparator;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.controllers.MultipageItemsController2;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.chat.ArchiveChatRequest;
import be.syvirex.m.network.requests.chat.GetChatsRequest;
import be.syvirex.m.network.requests.chat.MuteUserRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base behavior of all lists of ads and chats.
 */
public abstract class BaseChatsController extends MultipageItemsController2<Ad> {

    /**
     * Starts at Integer.MAX_VALUE so hasNextPage is true before any response; set to the server
     * count on success and to 0 on failure, which stops further paging.
     */
    private int itemsCountOnServer = Integer.MAX_VALUE;
    /**
     * Ads of the batch still waiting for last messages; they become the items only when the
     * counter below reaches zero.
     */
    private List<Ad> adsWaitingForLastMessage = Collections.emptyList();
    private int chatsWaitingForLastMessageCount = 0;

    @NotNull
    private final ChatService chatService;

    protected BaseChatsController(@NonNull ChatService chatService) {
        super(new AdsWithChatsComparator());
        this.chatService = chatService;
    }

    @Override
    public void loadNextPageInner() {
        GetChatsRequest request = new GetChatsRequest(getRequestType(), 0);
        // The tag is what the RequestCancelledEvent handler compares to recognise its own
        // cancelled request.
        request.setTag(requestTag());
        MpApplication.getRequestQueue().add(request);
    }

    @Override
    public boolean hasNextPage() {
        return getItemsCount() < itemsCountOnServer;
    }

    @SuppressWarnings("unused")
    public void onEvent(GetChatsRequest.ChatsReceivedEvent event) {
        // Several controllers receive the same event, so only the one whose request type matches
        // acts on it.
        if (event.type == getRequestType()) {
            itemsCountOnServer = event.count;
            setUserFriendlyErrorMessage(-1);
            chatService.setMyChatKeysAndSubscribeToUserChannelIfNeeded(event.myChatKeys);

            // Request all last messages.
            if (event.adsWithChats == null) {
                // A null chat list finishes immediately with no items, since there are no last
                // messages to wait for.
                setItems(null);
                setState(State.LOADED);
                notifyInvalidated();
            } else {
                // The state stays LOADING until every requested last message has arrived or
                // failed.
                setState(State.LOADING);
                requestLastMessages(event.adsWithChats);
            }
        }
    }

    private void requestLastMessages(List<Ad> adsWithChats) {
        ArrayList<ChatInfo> adConversations = new ArrayList<>();
        for (Ad ad : adsWithChats) {
            adConversations.addAll(ad.getConversations());
        }
        chatService.addKnownCipherKeys(adConversations);
        // The counter and waiting list are set before any getLastMessage call, so responses always
        // find the current batch.
        chatsWaitingForLastMessageCount = adConversations.size();
        adsWaitingForLastMessage = adsWithChats;
        for (ChatInfo ci : adConversations) {
            chatService.getLastMessage(ci);
        }
        // Called directly so that a batch with no conversations completes at once, because no
        // event would ever decrement a counter of 0.
        checkAllWaitingChatsReceivedLastMessage();
    }

    private void checkAllWaitingChatsReceivedLastMessage() {
        if (chatsWaitingForLastMessageCount == 0) {
            // Store the chat histories so we can add them again to the requested ones.
            Map<String, List<Message>> chatHistories = dumpChatHistories(getItems());

            restoreChatHistories(chatHistories, adsWaitingForLastMessage);

            sortChats(adsWaitingForLastMessage);
            setState(State.LOADED);
            setItems(adsWaitingForLastMessage);
            // Clearing the batch makes later last-message events find no ad, so they no longer
            // change the counter.
            adsWaitingForLastMessage = Collections.emptyList();
            notifyInvalidated();
        }
    }

    /**
     * @param ads All items and their chats converted to a Map of ConversationChannelId with list of messages.
     * @return The dumped chat histories.
     */
    @NotNull
    private Map<String, List<Message>> dumpChatHistories(@NotNull List<Ad> ads) {
        Map<String, List<Message>> chatHistories = new HashMap<>();
        for (Ad ad : ads) {
            for (ChatInfo ci : ad.getConversations()) {
                // Each history is copied into a new list; if two ads share a channel id, the later
                // ad's history overwrites the earlier one.
                chatHistories.put(ci.conversationChannelId(), new ArrayList<>(ci.getHistory()));
            }
        }
        return chatHistories;
    }

    /**
     * Restores all chat histories matching the corresponding of the given map.
     *
     * @param storedChatHistories Chat histories with key = conversationChannelId, and as value a list of messages.
     * @param ads                 Ads to restore the correct chat histories.
     */
    private void restoreChatHistories(@NotNull Map<String, List<Message>> storedChatHistories, @NotNull List<Ad> ads) {
        for (Ad ad : ads) {
            for (ChatInfo ci : ad.getConversations()) {
                List<Message> storedChatHistory = storedChatHistories.get(ci.conversationChannelId());
                if (storedChatHistory != null) {
                    ci.addToHistory(storedChatHistory);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(ChatHistoryUpdatedEvent event) {
        // Searches the shown items, not the pending batch, then re-sorts that ad's conversations
        // and the whole list.
        Ad ad = findAdWithChat(getItems(), event.channelId);
        if (ad != null) {
            sortChats(ad);
            sortItems();
            notifyInvalidated();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(LastMessageReceivedEvent event) {
        Message lastMessage = event.getLastMessage();
        // The message is added only if non-null, and the counter drops only when the channel
        // belongs to the pending batch.
        Ad ad = addMessageToHistory(adsWaitingForLastMessage, event.getChannelId(), lastMessage);
        if (ad != null) {
            --chatsWaitingForLastMessageCount;
            checkAllWaitingChatsReceivedLastMessage();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(LastMessageRequestFailedEvent event) {
        // A failed request also counts as answered, so the batch can still complete.
        Ad ad = findAdWithChat(adsWaitingForLastMessage, event.getChannelId());
        if (ad != null) {
            --chatsWaitingForLastMessageCount;
            checkAllWaitingChatsReceivedLastMessage();
        }
    }

    protected void sortChats(Ad ad) {
        sortChats(Collections.singletonList(ad));
    }

    protected void sortChats(List<Ad> ads) {
        for (Ad ad : ads) {
            // Sorts each ad's conversation list in place by last message.
            Collections.sort(ad.getConversations(), new ChatsByLastMessageComparator());
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(ArchiveChatRequest.ChatArchivedEvent event) {
        // Archiving a chat triggers a full reload instead of a local edit.
        forceRefresh();
    }

    @SuppressWarnings("unused")
    public void onEvent(MuteUserRequest.UserMutedEvent event) {
        forceRefresh();
    }

    public void forceRefresh() {
        // A refresh while loading is ignored, so two loads never overlap; otherwise the list is
        // reset and reloaded.
        if (getState() != State.LOADING) {
            reset();
            loadNextPageAndNotify();
        }
    }

    void addChat(Ad ad, ChatInfo chat) {
        // Presence is checked with the list's contains, but the else branch matches ads by getAdId
        // and adds the chat to every matching ad that lacks it.
        if (!getItems().contains(ad)) {
            //  If the Ad doesn't exist at all in this controller, then add it.
            ad.getConversations().add(chat);
            addItem(ad);
            notifyInvalidated();
        } else {
            // If the Ad exists and the chat was not in it's list of conversations, then add it.
            for (Ad adInController : getItems()) {
                if (ad.getAdId().equals(adInController.getAdId()) && !adInController.getConversations().contains(chat)) {
                    adInController.getConversations().add(chat);
                    notifyInvalidated();
                }
            }
        }
    }

    @Nullable
    Ad addMessageToHistory(List<Ad> ads, String channelId, @Nullable Message message) {
        if (ads != null) {
            for (Ad ad : ads) {
                for (ChatInfo chat : ad.getConversations()) {
                    if (chat.conversationChannelId().equals(channelId)) {
                        if (message != null) {
                            chat.addToHistory(message);
                        }
                        return ad;
                    }
                }
            }
        }
        return null;
    }

    private Ad findAdWithChat(List<Ad> ads, String channelId) {
        if (ads != null) {
            for (Ad ad : ads) {
                for (ChatInfo chat : ad.getConversations()) {
                    if (chat.conversationChannelId().equals(channelId)) {
                        return ad;
                    }
                }
            }
        }
        return null;
    }

    @NotNull
    public List<ChatInfo> getUnreadChats() {
        ArrayList<ChatInfo> unreadChats = new ArrayList<>();
        for (Ad ad : getItems()) {
            for (ChatInfo chat : ad.getConversations()) {
                if (chat.hasUnreadMessages()) {
                    unreadChats.add(chat);
                }
            }
        }
        return unreadChats;
    }

    public int getUnreadChatsCount() {
        return getUnreadChats().size();
    }

    /**
     * Return the type of {@link be.syvirex.m.network.requests.chat.GetChatsRequest.Type} This controller is responsible for.
     *
     * @return the type of {@link be.syvirex.m.network.requests.chat.GetChatsRequest.Type} This controller is responsible for.
     */
    public abstract GetChatsRequest.Type getRequestType();

    /**
     * Triggered when the request for loading the chats failed.
     *
     * @param event The GetChatsRequestFailedEvent.
     */
    @SuppressWarnings("unused")
    public void onEvent(GetChatsRequest.GetChatsRequestFailedEvent event) {
        if (event.type == getRequestType()) {
            // A server count of 0 makes hasNextPage false until a later successful response.
            itemsCountOnServer = 0;
            setUserFriendlyErrorMessage(event.getUserFriendlyMessage());
            setState(State.ERROR);
            setItems(null);
            notifyInvalidated();
        }
    }

    /**
     * If the request was cancelled we can't stay in Loading state.
     * @param event {@link be.syvirex.m.network.requests.BaseRequest.RequestCancelledEvent}
     */
    @SuppressWarnings("unused")
    public void onEvent(BaseRequest.RequestCancelledEvent event) {
        // Only this controller's tag is handled; the state becomes LOADED and the current items
        // are kept.
        if (event.getTag().equals(requestTag())) {
            setState(State.LOADED);
            notifyInvalidated();
        }
    }

    @Override
    public void sortItems() {
        super.sortItems();
    }

    public static class InvalidatedEvent {
        public final ChatService chatService;
        public final GetChatsRequest.Type type;

        public InvalidatedEvent(ChatService chatService, GetChatsRequest.Type type) {
            this.chatService = chatService;
            this.type = type;
        }
    }

    private String requestTag() {
        // The tag comes from the request type's toString, so controllers of the same type share a
        // tag.
        return getRequestType().toString();
    }

    @Override
    public Object newInvalidatedEvent() {
        return new InvalidatedEvent(chatService, getRequestType());
    }
}
