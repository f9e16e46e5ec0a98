/*
 * Runs the chat side of the app as an Android service built on a PubNub client. It keeps three
 * chat-list controllers (selling, buying, archived), subscribes to the user's own channel and to
 * each conversation channel, and routes sent, received and history messages into the matching
 * ChatInfo. Outgoing messages go to the conversation channel and, wrapped, to the other user's
 * channel; they wait in a pending list until the conversation channel is recorded as subscribed.
 * Incoming messages are decrypted with per-channel cipher keys, then update history and fire
 * events through a ChatEventsNotifier. The PubNub client is built lazily from the current user's
 * chat keys and dropped on logout.
 */
package be.syvirex.m.services.chat;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.TwhConnectivityChangeReceiver;
import be.syvirex.m.chat.ChatEventsNotifier;
import be.syvirex.m.chat.callbacks.BasePubnubCallback;
import be.syvirex.m.chat.model.ChatsByLastMessageComparator;
import be.syvirex.m.chat.model.ImagePayload;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.chat.model.NewImagePayload;
import be.syvirex.m.chat.model.NewMessagePayload;
import be.syvirex.m.chat.model.Payload;
import be.syvirex.m.chat.model.ReadConfirmationMessage;
import be.syvirex.m.chat.model.ReadConfirmationPayload;
import be.syvirex.m.chat.model.SecureJsonObject;
import be.syvirex.m.chat.model.UserChannelPayload;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.controllers.chat.ArchivedChatsController;
import be.syvirex.m.controllers.chat.BuyingChatsController;
import be.syvirex.m.controllers.chat.SellingChatsController;
import be.syvirex.m.gcm.GcmRegistrationService;
import be.syvirex.m.gcm.TwhGcmListenerService;
import be.syvirex.m.model.User;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.model.chat.MyChatKeysInfo;
import be.syvirex.m.model.chat.UserChannelMessage;
import be.syvirex.m.network.ChatAddImageService;
import be.syvirex.m.network.requests.GetMyChatKeysRequest;
import be.syvirex.m.network.requests.InitChatRequest;
import be.syvirex.m.util.LimitedQueue;
import be.syvirex.m.util.Md5;

import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.ChatImage;
import nl.brisabex.android.datamodel.ImageInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients bind to get the LocalBinder, while connectivity, push and token-refresh intents arrive
 * through onStartCommand; event-bus events arrive through the onEvent and onEventMainThread
 * handlers registered in onCreate.
 */
public class ChatService extends Service {
    /**
     * Handles the result of publishing a conversation-channel message. On error it marks the
     * message as failed, shows a user-facing text and picks the blocked text only for error code
     * 112, otherwise the generic unknown-error text.
     */
    private class PublishCallback extends BasePubnubCallback {
        private final String channelId;
        private final String messageId;
        private final Payload.Type messageType;

        /**
         * The ids are read from the chat and message when the callback is built, before the
         * publish call is made.
         */
        PublishCallback(ChatService chatService, ChatInfo chat, Message message) {
            super(chatService, "SEND");
            this.channelId = chat.conversationChannelId();
            this.messageId = message.getId();
            this.messageType = message.getPayload().getType();
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            super.errorCallback(channel, error);

            String userFriendlyErrorMessage = getString(R.string.error_message_cannot_send_message_unknown);
            if(error.errorCode == 112) { //blocked
                userFriendlyErrorMessage = getString(R.string.error_message_cannot_send_message_blocked);
            }

            // Passing false keeps the message in history, marked as failed, instead of removing
            // it.
            onPublishMessageFailed(channel, messageId, userFriendlyErrorMessage, false);
        }
    }

    /**
     * Hands bound clients the running service instance itself, so callers in the same process call
     * its public methods directly.
     */
    public class LocalBinder extends Binder {
        private LocalBinder() {
        }

        public ChatService service() {
            return ChatService.this;
        }
    }

    /**
     * Page size for updateChatHistory: each history call asks for at most 25 messages older than
     * the given bound.
     */
    public static final int MESSAGES_PER_ONE_HISTORY_CALL = 25;
    /**
     * How long a push notification waits before a generic notification is shown, giving the live
     * user-channel message a chance to arrive first and mark the message id as processed.
     */
    public static final int DELAY_BEFORE_PUSH_NOTIFICATION_IS_PROCESSED_MS = 1000;

    public static final String TAG = "Pubnub";

    /**
     * Retry budget for the subscribe/unsubscribe lock: attempts are 250 ms apart, so with attempts
     * 1 to 9 failing, the 10th starts about 2250 ms after the first and then proceeds whether or
     * not the lock was obtained.
     */
    private static final int SUB_UNSUB_ATTEMPTS = 10;
    private static final int SUB_UNSUB_DELAY_BETWEEN_ATTEMPTS_MS = 250;

    @Deprecated
    private Pubnub pubnub;
    /**
     * When set, getPubnub returns this client ahead of any real one.
     */
    private Pubnub mockedPubnub;
    private MyChatKeysInfo myChatKeys;
    /**
     * Maps a channel id to the cipher key used to decrypt its messages. decrypt rejects any
     * channel with no entry here, even when encryption is off.
     */
    private Map<String, String> knownCipherKeys = new HashMap<>();
    private IBinder localBinder;
    private ChatEventsNotifier notifier;
    /**
     * Switches both outgoing encryption in publishWhenSubscribed and incoming decryption in
     * decrypt.
     */
    private boolean encryptionEnabled = true;

    private SubUnsubLock subUnsubLock = new SubUnsubLock();
    /**
     * Message ids already handled, either from a live user-channel message or a shown push
     * notification; onPushNotification checks it twice to avoid notifying twice. LimitedQueue is
     * built with the argument 100.
     */
    private Collection<String> processedMessages = new LimitedQueue<>(100);
    /**
     * Messages held back because their conversation channel was not yet in subscribedChannels;
     * sendPendingMessages drains them per channel. The copy-on-write list lets that loop iterate
     * while new entries are added.
     */
    private List<PendingMessage> pendingMessages = new CopyOnWriteArrayList<>();
    /**
     * Channel ids the service treats as subscribed. publishWhenSubscribed and
     * subscribeToMyUserChannelAndPushNotifications decide from this set, and package methods below
     * add and remove entries.
     */
    private Set<String> subscribedChannels = new HashSet<>();

    /**
     * Channels whose history request is in flight; updateChatHistory adds an entry before calling
     * history and skips the channel while it is present. The entry is removed outside this class's
     * shown methods.
     */
    Set<String> chatsWithLoadHistoryCallInProgress = new HashSet<>();
    @Nullable
    private ChatInfo chatOnScreen = null;
    /**
     * While true, new user-channel messages update the lists without a system notification.
     */
    private boolean inboxOpen = false;

    private Handler handler;
    private SellingChatsController sellingChatsController;
    private BuyingChatsController buyingChatsController;
    private ArchivedChatsController archivedChatsController;

    /**
     * A Handler needs a Looper on the creating thread, so one is prepared if the thread has none.
     * The handler is used for every delayed retry and refresh in this service.
     */
    public ChatService() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        localBinder = new LocalBinder();
        notifier = new ChatEventsNotifier();
        handler = new Handler();

        sellingChatsController = new SellingChatsController(this);
        buyingChatsController = new BuyingChatsController(this);
        archivedChatsController = new ArchivedChatsController(this);
    }

    @Override
    public void onCreate() {
        // The controllers are registered on the event bus together with the service; onDestroy
        // unregisters the same four objects.
        MpApplication.getEventBus().register(sellingChatsController);
        MpApplication.getEventBus().register(buyingChatsController);
        MpApplication.getEventBus().register(archivedChatsController);
        MpApplication.getEventBus().register(this);

        boolean userIsLoggedIn = MpApplication.getInstance().getLoggedInUser() != null;
        // Chats are refreshed on creation only when a user is logged in and the device is online,
        // the same two conditions checkIfCanRequestChats enforces.
        if (userIsLoggedIn && TwhConnectivityChangeReceiver.isConnectedToInternet(this)) {
            forceRefreshChats();
        }
    }

    /**
     * Only queues the init request; joining happens in the onEvent handlers for InitChatRequest's
     * success and failure events.
     */
    public void startChannel(int sellerId, Ad ad, int buyerId) {
        final InitChatRequest request = new InitChatRequest(sellerId, ad, buyerId);
        MpApplication.getRequestQueue().add(request);
    }

    /**
     * Fetches just the newest message of the conversation channel into a LastMessageCallback.
     * Without a client it reports failure for that channel at once instead of calling history.
     */
    public void getLastMessage(ChatInfo chat) {
        if (!ensurePubnub()) {
            notifier.notifyLastMessageRequestFailed(chat.conversationChannelId());
            return;
        }

        getPubnub().history(chat.conversationChannelId(), -1L, -1L, 1, false, true,
                new LastMessageCallback(this, chat));
    }

    public void updateChatHistory(String changedChannel) {
        updateChatHistory(changedChannel, -1L);
    }

    /**
     * Loads one page of up to 25 messages bounded by until (-1 when no bound is given). A second
     * call for a channel with a request in flight returns silently, and an unknown channel returns
     * without notifying anyone, while a missing client notifies a history failure.
     */
    public void updateChatHistory(String changedChannel, long until) {
        if (isHistoryCallInProgress(changedChannel)) {
            return;
        }
        if (!ensurePubnub()) {
            notifier.notifyHistoryRequestFailed(changedChannel);
            return;
        }

        ChatInfo chat = findChat(changedChannel);
        if (chat == null) {
            return;
        }

        // The channel is marked in flight before the request, so a repeat call made while waiting
        // is dropped by the check above.
        chatsWithLoadHistoryCallInProgress.add(changedChannel);
        getPubnub().history(chat.conversationChannelId(), until, -1L,
                MESSAGES_PER_ONE_HISTORY_CALL, false, true, new ChatHistoryCallback(this, chat));
    }

    /**
     * Marks every unread message of the chat as read locally and notifies a history update only if
     * at least one flag changed. No read confirmation is published here.
     */
    public void markAsRead(String channelId) {
        ChatInfo chat = findChat(channelId);
        if (chat != null) {
            boolean changed = false;
            for (Message message : chat.getHistory()) {
                if (!message.isRead()) {
                    message.setRead(true);
                    changed = true;
                }
            }
            if (changed) {
                notifier.notifyHistoryUpdated(channelId, this);
            }
        }
    }

    public int getUnreadChatsCount() {
        return getUnreadChats().size();
    }

    /**
     * Unread chats from the selling and buying controllers combined; archived chats are not
     * counted, so getUnreadChatsCount excludes them.
     */
    @NotNull
    private List<ChatInfo> getUnreadChats() {
        List<ChatInfo> allUnreadChats = sellingChatsController.getUnreadChats();
        allUnreadChats.addAll(buyingChatsController.getUnreadChats());
        return allUnreadChats;
    }

    /**
     * Reuses the init-success path, so joining an existing chat registers its key, adds it to a
     * controller and subscribes exactly as a newly created chat does.
     */
    public void joinChannel(Ad ad, ChatInfo chat) {
        onEvent(new InitChatRequest.ChatInitRequestSucceededEvent(ad, chat));
    }

    public void leaveChannel(final String channelId) {
        leaveChannel(channelId, 1);
    }

    /**
     * Unsubscribes once the lock is acquired or the 10th attempt is reached; otherwise retries 250
     * ms later with the attempt count raised by one. A missing client ends the attempt with no
     * retry.
     */
    private void leaveChannel(final String channelId, final int attempt) {
        if (!ensurePubnub()) {
            return;
        }

        boolean wasSuccessful = subUnsubLock.acquire();
        if (wasSuccessful || attempt >= SUB_UNSUB_ATTEMPTS) {
            getPubnub().unsubscribe(channelId, new BasePubnubCallback(this, "UNSUBSCRIBE") {
                @Override
                public void successCallback(String channel, Object message) {
                    super.successCallback(channel, message);
                    // Only a successful unsubscribe removes the channel from the subscribed set;
                    // both outcomes release the lock so the next subscribe or unsubscribe can
                    // proceed.
                    subscribedChannels.remove(channelId);
                    subUnsubLock.release();
                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    super.errorCallback(channel, error);
                    subUnsubLock.release();
                }
            });
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    leaveChannel(channelId, attempt + 1);
                }
            }, SUB_UNSUB_DELAY_BETWEEN_ATTEMPTS_MS);
        }
    }

    /**
     * Builds one text message and publishes it to the conversation channel plus a wrapper carrying
     * the same id and ad details to the other user's channel. The returned message is marked read
     * since it is the user's own; it may only be queued if the channel is not yet subscribed.
     */
    @NotNull
    public Message publishTextMessageWhenSubscribed(final String channelId,
                                                    String text,
                                                    String adId,
                                                    String adTitle) throws ChatException {
        if (!ensurePubnub()) {
            throw new ChatException("Pubnub is not initialized");
        }

        final ChatInfo chat = findChat(channelId);
        if (chat == null) {
            throw new ChatException("Chat not found");
        }

        Payload payload = new Payload(newSender(), text);
        Message message = new Message(payload);
        message.setRead(true);

        // The wrapper holds the conversation channel id so the receiver can route the message to
        // the right chat.
        NewMessagePayload userChannelPayload = new NewMessagePayload(message, chat.conversationChannelId());
        Message userChannelMessage = new UserChannelMessage(userChannelPayload, message.getId(), adId, adTitle);

        publishWhenSubscribed(chat, message, userChannelMessage);

        return message;
    }

    /**
     * Sends only a user-channel message (no conversation message) telling the other user which
     * message was read.
     */
    public void publishReadConfirmation(String channel, String messageId) throws ChatException {
        ChatInfo chat = findChat(channel);
        if (chat == null) {
            throw new ChatException("Cannot publish read confirmation: chat not found");
        }

        ReadConfirmationPayload payload = new ReadConfirmationPayload(newSender(), channel, messageId);

        Message userChannelMessage = new ReadConfirmationMessage(payload, messageId);
        publishWhenSubscribed(chat, null, userChannelMessage);
    }

    /**
     * Each path is processed into a local image, wrapped in an image message and handed to
     * ChatAddImageService for upload; publishing waits for the upload events below. An IOException
     * stops the loop with a ChatException, so uploads already started for earlier paths are not in
     * any returned list.
     */
    public List<Message> publishImageMessageWhenSubscribed(final String channelId,
                                                           List<String> imagesPaths,
                                                           String adId,
                                                           String adTitle) throws ChatException {
        ArrayList<Message> messages = new ArrayList<>();

        for (String filePath : imagesPaths) {
            // A null path is passed on as a null Uri rather than skipped.
            Uri uri = (filePath == null ? null : Uri.parse(filePath));
            try {
                ImageInfo image = MpApplication.getInstance().getImageManager().processImage(uri);

                ChatImage chatImage = ChatImage.forLocalImage(image);
                Payload payload = new ImagePayload(newSender(), image.url, chatImage);
                Message message = new Message(payload);
                message.setRead(true);

                String fullFileName = image.url;
                // The message id travels with the upload so the finished-upload event can find the
                // same message in history.
                ChatAddImageService.upload(this, fullFileName, channelId, message.getId(), adId, adTitle);
                messages.add(message);
            } catch (IOException e) {
                throw new ChatException(e);
            }
        }

        return messages;
    }

    /**
     * After an upload finishes, the local message in history gets the uploaded image and the
     * screen is refreshed before both messages are published. It does nothing unless the chat is
     * known and the message is already in its history.
     */
    public void onEventMainThread(ChatAddImageService.ChatImageUploadedEvent event) {
        ChatInfo chat = findChat(event.channelId);
        if (chat != null) {
            Message localMessage = chat.findMessageInHistory(event.messageId);
            if (localMessage != null) {
                try {
                    // The message found by the uploaded event's id is cast to ImagePayload.
                    ImagePayload imagePayload = (ImagePayload) localMessage.getPayload();
                    imagePayload.updateWithImage(event.image);
                    notifier.notifyHistoryUpdated(event.channelId, this);

                    // Built from the updated payload, so the other user's wrapper carries the
                    // uploaded image's details rather than the local file path.
                    NewImagePayload userChannelPayload = new NewImagePayload(imagePayload.getSender(), event.channelId, imagePayload.getMessageText());
                    Message userChannelMessage = new UserChannelMessage(userChannelPayload, localMessage.getId(), event.adId, event.adTitle);

                    publishWhenSubscribed(chat, localMessage, userChannelMessage);
                } catch (ChatException e) {
                    MpApplication.getCrashlytics().logException(e);
                    // A publish that fails to start is logged and the message is shown as failed,
                    // keeping it in history.
                    onPublishMessageFailed(event.channelId, event.messageId, false);
                }
            }
        }
    }

    /**
     * A failed upload is reported like a failed publish: the message stays in history, marked as
     * failed.
     */
    public void onEventMainThread(ChatAddImageService.ChatImageUploadFailedEvent event) {
        onPublishMessageFailed(event.channelId, event.messageId, false);
    }

    private void onPublishMessageFailed(String channelId, String messageId, boolean removeFromHistory) {
        onPublishMessageFailed(channelId, messageId, getString(R.string.error_message_chat_unknown_error), removeFromHistory);
    }

    /**
     * Marks the message failed with the current time and optionally removes it. The history update
     * is sent only when the chat actually changed, while the send-failed notice with
     * userFriendlyError is sent whenever the chat is known; an unknown channel produces no notice
     * at all.
     */
    private void onPublishMessageFailed(String channelId, String messageId, String userFriendlyError, boolean removeFromHistory) {
        ChatInfo chat = findChat(channelId);
        if (chat != null) {
            boolean wasChanged = chat.markAsFailedToSend(messageId, MpApplication.currentTimeMillis());
            if(removeFromHistory) {
                wasChanged |= chat.removeFromHistory(messageId);
            }

            if (wasChanged) {
                notifier.notifyHistoryUpdated(channelId, this);
            }
            notifier.notifyMessageSendFailed(channelId, userFriendlyError);
        }
    }

    /**
     * Either message may be null, as for read confirmations. If the conversation channel is not in
     * subscribedChannels both are stored together as one pending entry, so the user-channel
     * wrapper is held back too, even though it goes to a different channel.
     */
    private void publishWhenSubscribed(ChatInfo chat, @Nullable Message message, @Nullable Message userChannelMessage) throws ChatException {
        if (!ensurePubnub()) {
            throw new ChatException("Pubnub is not initialized");
        }

        if (!subscribedChannels.contains(chat.conversationChannelId())) {
            pendingMessages.add(new PendingMessage(chat, message, userChannelMessage));
            return;
        }

        try {
            if (message != null) {
                String conversationChannelCipherKey = chat.conversation_channel.cipher_key;
                // Each channel has its own key: the conversation message is encrypted with the
                // conversation key and the wrapper below with the other user's channel key.
                JSONObject payload = encryptionEnabled ? message.build().encryptPayload(conversationChannelCipherKey) : message.build();

                getPubnub().publish(chat.conversationChannelId(), payload,
                        new PublishCallback(this, chat, message));
            }

            if (userChannelMessage != null) {
                // Published with a plain logging callback, so a failure here does not mark the
                // message as failed.
                String userChannelCipherKey = chat.otherUserChannelCipherKey();
                JSONObject userPayload = encryptionEnabled ? userChannelMessage.build().encryptPayload(userChannelCipherKey) : userChannelMessage.build();

                getPubnub().publish(chat.otherUserChannelId(), userPayload,
                        new BasePubnubCallback(this, "SEND TO OTHER USER CHANNEL"));
            }
        } catch (PubnubException | JSONException e) {
            throw new ChatException(e);
        }
    }

    /**
     * Needs a logged-in user; every send path calls this and fails with ChatException when no one
     * is logged in.
     */
    @NotNull
    private Payload.Sender newSender() throws ChatException {
        User user = MpApplication.getInstance().getLoggedInUser();
        if (user == null) {
            throw new ChatException("Cannot determine sender");
        }
        return new Payload.Sender(user.getUid(), user.getName());
    }

    /**
     * Handles both a newly created chat and joinChannel: it sets the user's keys from the chat
     * (resubscribing only if they differ), registers the conversation key, files the chat under a
     * controller, notifies the join and subscribes to the conversation channel.
     */
    public void onEvent(InitChatRequest.ChatInitRequestSucceededEvent event) {
        Ad ad = event.getAd();
        ChatInfo chat = event.chatInfo();
        MyChatKeysInfo myChatKeysInfo = new MyChatKeysInfo(chat.pubnub_keys, chat.this_user.auth_key, chat.this_user.user_channel);
        setMyChatKeysAndSubscribeToUserChannelIfNeeded(myChatKeysInfo);

        // The key is stored before subscribing so the first message arriving on the channel can
        // already be decrypted.
        knownCipherKeys.put(chat.conversationChannelId(), chat.conversationChannelCipherKey());

        BaseChatsController controller = findControllerForChat(chat);
        controller.addChat(ad, chat);
        notifier.notifyJoinedChanel(chat);

        subscribe(chat.conversationChannelId(), new SubscribeToConvChannelCallback(this));
    }

    /**
     * Chats with status archived, reported or blocked go to the archived controller; any other
     * chat goes to selling when the seller id in its channel id equals the logged-in user, else to
     * buying. Example: channel "12-ab-34" with user 12 is a selling chat.
     */
    @NotNull
    protected BaseChatsController findControllerForChat(ChatInfo chatInfo) {
        boolean chatIsArchived = "archived".equals(chatInfo.status);
        boolean chatIsReported = "reported".equals(chatInfo.status);
        boolean chatIsBlocked = "blocked".equals(chatInfo.status);
        boolean chatIsInactive = chatIsArchived || chatIsReported || chatIsBlocked;
        if (chatIsInactive) {
            return archivedChatsController;
        }

        boolean iAmSeller = sellerId(chatInfo.conversationChannelId()) == getLoggedInUserId();
        return iAmSeller ? sellingChatsController : buyingChatsController;
    }

    /**
     * Passes the request's user-facing text and channel id on to listeners.
     */
    public void onEvent(InitChatRequest.ChatInitRequestFailedEvent event) {
        notifier.notifyJoinChatFailed(event.getUserFriendlyMessage(), event.channelId);
    }

    /**
     * A new login reloads all three lists, subject to the online and logged-in checks in
     * forceRefreshChats.
     */
    public void onEvent(LoginController.LoggedInEvent event) {
        forceRefreshChats();
    }

    /**
     * Tears down while the client still exists: push and user-channel subscription are removed and
     * the auth key cleared first, then keys and client are dropped so the next getPubnub builds a
     * new client from the next user's keys.
     */
    public void onEvent(LoginController.LoggedOutEvent event) {
        if (myChatKeys != null && ensurePubnub()) {
            unsubscribeFromMyUserChannelAndPushNotifications();
            getPubnub().setAuthKey(null);
        }
        // The lists are cleared 500 ms later on the handler rather than at once.
        resetControllersDelayed();
        myChatKeys = null;
        pubnub = null;
        MpApplication.getSystemNotifier().cancelChatNotification();
    }

    private void resetControllersDelayed() {
        final Runnable resetControllers = new Runnable() {
            @Override
            public void run() {
                sellingChatsController.reset();
                buyingChatsController.reset();
                archivedChatsController.reset();
            }
        };
        handler.postDelayed(resetControllers, 500L);
    }

    /**
     * Stores the received keys and registers the user channel's key before subscribing, so
     * messages on the user channel can be decrypted from the start.
     */
    public void onEvent(GetMyChatKeysRequest.MyChatKeysReceivedEvent event) {
        myChatKeys = event.getMyChatKeysInfo();
        knownCipherKeys.put(event.getMyChatKeysInfo().myChannel().channel_id, event.getMyChatKeysInfo().myChannel().cipher_key);
        subscribeToMyUserChannelAndPushNotifications();
    }

    /**
     * The service is restarted by the system as START_STICKY, and such restarts can deliver a null
     * intent, hence the null check. One intent may carry a connectivity action, a push payload and
     * a token refresh, and each is handled independently.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Coming back online reloads the lists and resubscribes to the user channel; the
            // subscribe is skipped if that channel is already in the subscribed set.
            if ("action_connected_to_internet".equals(action) && MpApplication.getInstance().getLoggedInUser() != null) {
                forceRefreshChats();
                subscribeToMyUserChannelAndPushNotifications();
            }

            final TwhGcmListenerService.ChatPushNotificationInfo chatPushNotificationInfo = (TwhGcmListenerService.ChatPushNotificationInfo) intent.getSerializableExtra("new_gcm_message");
            if (chatPushNotificationInfo != null) {
                onPushNotification(chatPushNotificationInfo);
            }

            if (intent.getBooleanExtra("gcm_token_refreshed", false)) {
                String oldToken = intent.getStringExtra("old_gcm_token");
                String newToken = intent.getStringExtra("new_gcm_token");
                onGcmTokenRefreshed(oldToken, newToken);
            }
        }

        return Service.START_STICKY;
    }

    /**
     * Ignores a push whose channel id names neither the logged-in user as seller nor as buyer,
     * recording it as an analytics exception. Otherwise it waits one second and shows a generic
     * notification only if the live message has not marked the id as processed by then.
     */
    public void onPushNotification(final TwhGcmListenerService.ChatPushNotificationInfo chatPushNotificationInfo) {
        int sellerId = sellerId(chatPushNotificationInfo.channelId);
        int buyerId = buyerId(chatPushNotificationInfo.channelId);
        int loggedInUserId = getLoggedInUserId();

        if (loggedInUserId != sellerId && loggedInUserId != buyerId) {
            MpApplication.getGaTracker().sendException("chat_push_notification_came_to_wrong user", null);
            return;
        }

        if (!processedMessages.contains(chatPushNotificationInfo.messageId)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again after the delay because onNewUserChannelMessage may have
                    // handled the same message while waiting; the id is then recorded so a
                    // repeated push is not shown twice.
                    if (!processedMessages.contains(chatPushNotificationInfo.messageId)) {
                        MpApplication.getSystemNotifier().notifyWithGenericNotification();
                        processedMessages.add(chatPushNotificationInfo.messageId);
                    }
                }
            }, DELAY_BEFORE_PUSH_NOTIFICATION_IS_PROCESSED_MS);
        }
    }

    /**
     * Needs a client and chat keys, else it does nothing. The old token is unregistered from push
     * on the user channel only when it differs from the new one and is non-empty; the new token is
     * always registered, even when unchanged.
     */
    protected void onGcmTokenRefreshed(String oldToken, String newToken) {
        if (!ensurePubnub() || myChatKeys == null) {
            return;
        }

        boolean tokenChanged = !TextUtils.equals(oldToken, newToken);
        if (tokenChanged && !TextUtils.isEmpty(oldToken)) {
            getPubnub().disablePushNotificationsOnChannel(myChatKeys.myChannel().channel_id, oldToken,
                    new BasePubnubCallback(this, "DISABLE PUSH"));
        }
        getPubnub().enablePushNotificationsOnChannel(myChatKeys.myChannel().channel_id, newToken,
                new BasePubnubCallback(this, "ENABLE PUSH"));
    }

    /**
     * Subscribes to a channel once the lock is obtained or after the 10th attempt, retrying every
     * 250 ms as leaveChannel does. The lock is not released in this method; releaseSubUnsubLock is
     * the package entry for that.
     */
    public void subscribe(final String conversationChannelId, final BaseSubscribeCallback baseSubscribeCallback) {
        subscribe(conversationChannelId, baseSubscribeCallback, 1);
    }

    private void subscribe(final String conversationChannelId, final BaseSubscribeCallback baseSubscribeCallback, final int attempt) {
        if (!ensurePubnub()) {
            return;
        }

        boolean wasSuccessful = subUnsubLock.acquire();
        if (wasSuccessful || attempt >= SUB_UNSUB_ATTEMPTS) {
            try {
                getPubnub().subscribe(conversationChannelId, baseSubscribeCallback);
            } catch (PubnubException e) {
                // A synchronous subscribe failure is passed to the same callback's
                // exceptionCallback instead of being thrown to the caller.
                baseSubscribeCallback.exceptionCallback(conversationChannelId, e);
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    subscribe(conversationChannelId, baseSubscribeCallback, attempt + 1);
                }
            }, SUB_UNSUB_DELAY_BETWEEN_ATTEMPTS_MS);
        }
    }

    /**
     * Subscribes to the user's own channel and refreshes the push token only if the channel id is
     * known and not already marked subscribed.
     */
    private void subscribeToMyUserChannelAndPushNotifications() {
        if (!ensurePubnub()) {
            return;
        }

        String channelId = userChannelId();
        if (!TextUtils.isEmpty(channelId) && !subscribedChannels.contains(channelId)) {
            subscribe(myChatKeys.myChannel().channel_id, new SubscribeToMyChannelCallback(this));
            // The channel is marked subscribed right after the call, before the result arrives, so
            // repeated calls, for example on each reconnect, do not subscribe twice.
            subscribedChannels.add(channelId);
            GcmRegistrationService.refreshToken(getApplicationContext());
        }
    }

    /**
     * Push is disabled with the token stored under the "old_gcm_token" setting, skipped when that
     * setting is empty. The channel is dropped from the subscribed set at once, although the
     * unsubscribe itself runs asynchronously through leaveChannel.
     */
    private void unsubscribeFromMyUserChannelAndPushNotifications() {
        if (!ensurePubnub()) {
            return;
        }

        String channelId = userChannelId();
        if (!TextUtils.isEmpty(channelId)) {
            String gcmToken = MpApplication.getSettings().getString("old_gcm_token", "");
            if (!TextUtils.isEmpty(gcmToken)) {
                getPubnub().disablePushNotificationsOnChannel(channelId, gcmToken,
                        new BasePubnubCallback(this, "DISABLE PUSH"));
            }

            if (subscribedChannels.contains(channelId)) {
                leaveChannel(channelId);
                subscribedChannels.remove(channelId);
            }
        }
    }

    /**
     * Handles a message on the user's own channel: anything from another channel is rejected. Read
     * confirmations update the other user's last-seen time; new text or image messages may raise a
     * system notification and update the chat lists. Parse and decryption errors are logged, not
     * thrown.
     */
    void onNewUserChannelMessage(String channel, JSONObject newMessage, String timetoken) {
        if (!channel.equals(userChannelId())) {
            Logger.i("TWH", "Rejecting user channel message: channel id does not match " + channel);
            return;
        }

        try {
            JSONObject json = decrypt(channel, newMessage);

            UserChannelMessage message = UserChannelMessage.fromJson(json);
            message.setTimestampOrNull(timetoken);

            switch (message.getPayload().getType()) {
                case READ_CONFIRMATION:
                    onNewReadConfirmationMessage(message);
                    break;
                case NEW_IMAGE:
                case NEW_MESSAGE:
                    UserChannelPayload payload = (UserChannelPayload) message.getPayload();
                    // A null on-screen channel compares unequal, so with no chat open only
                    // inboxOpen can suppress the notification.
                    boolean isCurrentlyOnScreen = payload.getConversationChannelId().equals(getChannelIdOnScreen());
                    if (!inboxOpen && !isCurrentlyOnScreen) {
                        MpApplication.getSystemNotifier().notifyNewMessage(getUnreadChats(), message);
                    }

                    processNewUserChannelMessage(message);
                    // Recording the conversation message id here lets the delayed push handling
                    // skip its generic notification for the same message.
                    processedMessages.add(message.getConversationMessageId());
                    break;
                default:
                    Logger.e("TWH", "Unknown message type: " + message.getPayload().getType(), null);
                    MpApplication.getCrashlytics().logException(new ChatException("Unknown message type: " + message.getPayload().getType()));
            }
        } catch (ChatException | PubnubException | JSONException e) {
            Logger.e("TWH", "Cannot parse message: " + newMessage, e);
            MpApplication.getCrashlytics().logException(new ChatException(e));
        }
    }

    /**
     * Moves the other user's last-seen time to the confirmation's timestamp and refreshes the
     * screen only if that changed anything.
     */
    private void onNewReadConfirmationMessage(UserChannelMessage userChannelMessage) {
        ReadConfirmationPayload readConfirmationPayload = (ReadConfirmationPayload) userChannelMessage.getPayload();
        String channelId = readConfirmationPayload.getConversationChannelId();

        ChatInfo chat = findChat(channelId);
        if (chat != null) {
            boolean wasChanged = chat.updateOtherUserLastSeen(userChannelMessage.getTimestamp());
            if (wasChanged) {
                notifier.notifyHistoryUpdated(channelId, this);
            }
        }
    }

    /**
     * For a new text or image message: an unknown chat triggers a reload of the selling or buying
     * list, blocked and reported chats are ignored, and an archived chat is reloaded. Otherwise
     * the message is added as the chat's latest and the ad's conversations and the list are
     * re-sorted.
     */
    protected void processNewUserChannelMessage(UserChannelMessage message) {
        if (message.getPayload().getType() != Payload.Type.NEW_MESSAGE && message.getPayload().getType() != Payload.Type.NEW_IMAGE) {
            return;
        }

        UserChannelPayload payload = (UserChannelPayload) message.getPayload();

        String channelId = payload.getConversationChannelId();
        ChatInfo chat = findChat(channelId);
        // The target list is chosen from the seller id in the channel id alone, since the chat may
        // not be known yet.
        boolean iAmSeller = sellerId(channelId) == getLoggedInUserId();
        final BaseChatsController controller = iAmSeller ? sellingChatsController : buyingChatsController;

        if (chat == null) {
            controller.forceRefresh();
            return;
        }

        if ("blocked".equals(chat.status) || "reported".equals(chat.status)) {
            return;
        }

        if ("archived".equals(chat.status)) {
            // an archived chat gets a new message: reload both lists after a short delay
            final BaseChatsController controllerToRefresh = controller;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controllerToRefresh.forceRefresh();
                    archivedChatsController.forceRefresh();
                }
            }, 1000L);
            return;
        }

        Message lastMessage = Message.newConversationMessageFromUserChannelMessage(message, getChannelIdOnScreen());

        // Returns the ad holding the chat, or null if the chat exists but no ad in the list holds
        // it; that case is only counted as an analytics event.
        Ad ad = controller.addMessageToHistory(controller.getItems(), channelId, lastMessage);
        if (ad == null) {
            MpApplication.getGaTracker().sendEvent("other", "chat_exists_but_ad_not_found", null, 1L);
        } else {
            // Conversations within the ad are re-sorted by last message before the list itself is
            // sorted and redrawn.
            Collections.sort(ad.getConversations(), new ChatsByLastMessageComparator());
            controller.sortItems();
            controller.notifyInvalidated();
        }
    }

    /**
     * Decrypts and parses a conversation-channel message, stamps it with the PubNub time token,
     * applies it to history and notifies listeners. Errors are logged and swallowed, so a bad
     * message does not stop later ones.
     */
    void onNewConversationMessage(String channel, JSONObject newMessage, String timetoken) {
        try {
            JSONObject decryptedMessage = decrypt(channel, newMessage);
            Message message = Message.fromJson(decryptedMessage);
            message.setTimestampOrNull(timetoken);
            // A message counts as read only when its chat is the one on screen.
            message.setRead(channel.equals(getChannelIdOnScreen()));

            onNewConversationMessage(channel, message);
            notifier.notifyConversationMessageReceived(channel, message);
        } catch (ChatException | PubnubException | JSONException e) {
            Logger.e("TWH", "Cannot parse message: " + newMessage, e);
            MpApplication.getCrashlytics().logException(new ChatException(e));
        }
    }

    /**
     * Messages for unknown channels are dropped. The user's own messages come back through the
     * channel as an echo and are matched to the local copy; messages from the other user are
     * appended and also move their last-seen time.
     */
    private void onNewConversationMessage(String channelId, Message message) {
        ChatInfo chatInfo = findChat(channelId);
        if (chatInfo != null) {
            int senderUid = message.getPayload().getSender().uid;
            if (senderUid == getLoggedInUserId()) {
                onMyConversationMessageReceived(message, chatInfo);
            } else {
                chatInfo.addToHistory(message);
                chatInfo.updateOtherUserLastSeen(message.getTimestamp());
                notifier.notifyHistoryUpdated(chatInfo.conversationChannelId(), this);
            }
        }
    }

    /**
     * An echo of a message already in history only gets its timestamp updated; one sent from
     * elsewhere, with no local copy, is appended.
     */
    private void onMyConversationMessageReceived(final Message message, @NotNull ChatInfo chatInfo) {
        boolean messageInHistory = updateTimestampInHistory(chatInfo, message);

        if (messageInHistory) {
            notifier.notifyHistoryUpdated(chatInfo.conversationChannelId(), this);
        } else {
            chatInfo.addToHistory(message);
            notifier.notifyHistoryUpdated(chatInfo.conversationChannelId(), this);
        }
    }

    /**
     * Matches by message id and updates only the first match, returning whether one was found.
     */
    private boolean updateTimestampInHistory(ChatInfo chatInfo, Message message) {
        for (Message historyMessage : chatInfo.getHistory()) {
            if (message.getId().equals(historyMessage.getId())) {
                historyMessage.setTimestamp(message.getTimestamp());
                return true;
            }
        }
        return false;
    }

    @Nullable
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    /**
     * Clears state and unregisters the same four bus subscribers that onCreate registered, then
     * drops both clients.
     */
    @Override
    public void onDestroy() {
        clearInternalCollections();
        MpApplication.getEventBus().unregister(sellingChatsController);
        MpApplication.getEventBus().unregister(buyingChatsController);
        MpApplication.getEventBus().unregister(archivedChatsController);
        MpApplication.getEventBus().unregister(this);
        pubnub = null;
        mockedPubnub = null;
        super.onDestroy();
    }

    /**
     * Resets subscription and history-call tracking and the keys; the next getPubnub without a
     * cached client then returns null until new keys arrive.
     */
    public void clearInternalCollections() {
        subscribedChannels.clear();
        processedMessages.clear();
        chatsWithLoadHistoryCallInProgress.clear();
        myChatKeys = null;
    }

    /**
     * Installs a replacement client and drops the real one so getPubnub returns the replacement.
     */
    public void setMockedPubnub(Pubnub pubnub) {
        this.pubnub = null;
        this.mockedPubnub = pubnub;
    }

    /**
     * Reloads all three lists, but only when checkIfCanRequestChats allows it.
     */
    public void forceRefreshChats() {
        if (checkIfCanRequestChats()) {
            sellingChatsController.forceRefresh();
            buyingChatsController.forceRefresh();
            archivedChatsController.forceRefresh();
        }
    }

    /**
     * Returns false and logs an exception when offline or logged out; if both hold, the logged-out
     * exception is the one logged because it is assigned last.
     */
    private boolean checkIfCanRequestChats() {
        Exception exception = null;
        if (!TwhConnectivityChangeReceiver.isConnectedToInternet(this)) {
            exception = new IllegalStateException("Attempt to request chats being not connected to internet");
        }
        boolean userIsLoggedIn = MpApplication.getInstance().getLoggedInUser() != null;
        if (!userIsLoggedIn) {
            exception = new IllegalStateException("Attempt to request chats being not logged in");
        }

        if (exception != null) {
            MpApplication.getCrashlytics().logException(exception);
            Logger.e("TWH", "", exception);
            return false;
        }

        return true;
    }

    public SellingChatsController getSellingChatsController() {
        return sellingChatsController;
    }

    public BuyingChatsController getBuyingChatsController() {
        return buyingChatsController;
    }

    public ArchivedChatsController getArchivedChatsController() {
        return archivedChatsController;
    }

    /**
     * Resubscribes only when keys change: null to null and equal keys do nothing. Otherwise the
     * old user channel is unsubscribed and its cipher key dropped, then the new keys, if any,
     * register their key, set the auth key and subscribe. Passing null after non-null keys just
     * unsubscribes.
     */
    public void setMyChatKeysAndSubscribeToUserChannelIfNeeded(@Nullable MyChatKeysInfo myChatKeysInfo) {
        boolean shouldResubscribe = true;

        if (this.myChatKeys == null) {
            if (myChatKeysInfo == null) {
                shouldResubscribe = false;
            }
        } else {
            if (this.myChatKeys.equals(myChatKeysInfo)) {
                shouldResubscribe = false;
            }
        }

        if (shouldResubscribe) {
            // This runs before myChatKeys is replaced because unsubscribe finds the channel
            // through userChannelId, which reads the current keys.
            if (this.myChatKeys != null) {
                unsubscribeFromMyUserChannelAndPushNotifications();
                this.knownCipherKeys.remove(this.myChatKeys.myChannel().channel_id);
            }

            this.myChatKeys = myChatKeysInfo;
            if (this.myChatKeys != null) {
                this.knownCipherKeys.put(myChatKeysInfo.myChannel().channel_id, myChatKeysInfo.myChannel().cipher_key);
                // getPubnub may itself build a new client from these keys, which already sets the
                // auth key; setting it again covers a client that already existed.
                if (ensurePubnub()) {
                    getPubnub().setAuthKey(this.myChatKeys.getMyAuthKey());
                }
                subscribeToMyUserChannelAndPushNotifications();
            }
        }
    }

    public boolean isHistoryCallInProgress(String channelId) {
        return chatsWithLoadHistoryCallInProgress.contains(channelId);
    }

    /**
     * Null when no keys are known, which makes every user-channel message get rejected in
     * onNewUserChannelMessage.
     */
    @Nullable
    String userChannelId() {
        return myChatKeys != null ? myChatKeys.myChannel().channel_id : null;
    }

    public static Intent intent(Context context) {
        return new Intent(context, ChatService.class);
    }

    /**
     * Channel ids have the form seller-ad-buyer; for example channelId(12, "ab", 34) gives
     * "12-ab-34". The parsers below split on '-' and read fixed positions, so an ad id containing
     * '-' would shift the buyer position.
     */
    @SuppressLint("DefaultLocale")
    public static String channelId(int sellerId, String adId, int buyerId) {
        return String.format(Locale.US, "%d-%s-%d", sellerId, adId, buyerId);
    }

    /**
     * For "12-ab-34" this returns 12; a non-numeric first part throws NumberFormatException.
     */
    public static int sellerId(String channelId) {
        return Integer.parseInt(channelId.split("-")[0]);
    }

    public static String adId(String channelId) {
        return channelId.split("-")[1];
    }

    public static int buyerId(String channelId) {
        return Integer.parseInt(channelId.split("-")[2]);
    }

    /**
     * Reads the logged-in id straight from the application, not through the overridable
     * getLoggedInUserId.
     */
    public static boolean isSellingChat(@NotNull String chatChannelId) {
        int sellerId = sellerId(chatChannelId);
        int loggedInUserId = MpApplication.getInstance().getLoggedInUserId();
        return sellerId == loggedInUserId;
    }

    /**
     * Every PubNub call in this class is guarded by this check; it may build the client as a side
     * effect.
     */
    private boolean ensurePubnub() {
        return getPubnub() != null;
    }

    /**
     * Order of choice: the replacement client, then the cached client, then a new one built from
     * the current keys. Missing keys or missing PubNub keys only log to Crashlytics and return
     * null.
     */
    private Pubnub getPubnub() {
        Pubnub pubnubObj;
        if (mockedPubnub != null) {
            pubnubObj = mockedPubnub;
        } else if (pubnub != null) {
            pubnubObj = pubnub;
            // The UUID is reset on every access so it follows whichever user is logged in now.
            setUuid(pubnubObj);
        } else if (this.myChatKeys == null) {
            MpApplication.getCrashlytics().log("My chat keys were null.");
            pubnubObj = null;
        } else if (this.myChatKeys.getPubnubKeys() == null) {
            MpApplication.getCrashlytics().log("PubNub keys were null.");
            pubnubObj = null;
        } else {
            // Created lazily from the current keys. Without keys, or without PubNub keys, it
            // returns null, and every caller treats that as not initialised.
            // A "pubnub_origin" setting (scheme://host.with.dots[:port]) replaces the service's address.
            String origin = MpApplication.getSettings().getString("pubnub_origin", "https://ps.pndsn.com");
            // SSL is chosen from the scheme: an origin starting with "https:" enables it, anything
            // else disables it.
            pubnub = new Pubnub(this.myChatKeys.getPubnubKeys().publish_key, this.myChatKeys.getPubnubKeys().subscribe_key, origin.startsWith("https:"));
            pubnub.setOrigin(origin.substring(origin.indexOf("//") + 2, origin.indexOf('.')));
            pubnub.setDomain(origin.substring(origin.indexOf('.') + 1));
            pubnub.setCacheBusting(false);

            if (pubnub != null) {
                setUuid(pubnub);
                pubnub.setAuthKey(this.myChatKeys.getMyAuthKey());
            }

            pubnubObj = pubnub;
        }

        return pubnubObj;
    }

    /**
     * The UUID is the MD5 of the user id's decimal digits, for example of the text "42" for user
     * 42, so it is the same on every device of that user.
     */
    private void setUuid(Pubnub pubnub) {
        int userId = getLoggedInUserId();
        String uuid = Md5.md5(String.valueOf(userId).getBytes());
        pubnub.setUUID(uuid);
    }

    /**
     * Searches buying, then selling, then archived chats, and finally accepts the chat on screen
     * if its channel matches, so an open chat not yet in any list is still found. channelId must
     * not be null.
     */
    @Nullable
    public ChatInfo findChat(String channelId) {
        ChatInfo chat = findChat(buyingChatsController, channelId);
        if (chat == null) {
            chat = findChat(sellingChatsController, channelId);
            if (chat == null) {
                chat = findChat(archivedChatsController, channelId);
                chat = (chat != null ? chat : channelId.equals(getChannelIdOnScreen()) ? chatOnScreen : null);
            }
        }
        return chat;
    }

    /**
     * Searches the same three lists in the same order, but with no on-screen fallback, so it
     * returns null for a chat that is only open on screen.
     */
    @Nullable
    public Ad findAdWithChat(String channelId) {
        Ad ad = findAdWithChat(buyingChatsController, channelId);
        if (ad == null) {
            ad = findAdWithChat(sellingChatsController, channelId);
            ad = (ad != null ? ad : findAdWithChat(archivedChatsController, channelId));
        }
        return ad;
    }

    @Nullable
    private Ad findAdWithChat(BaseChatsController controller, String channelId) {
        for (Ad ad : controller.getItems()) {
            for (ChatInfo chat : ad.getConversations()) {
                if (chat.conversationChannelId().equals(channelId)) {
                    return ad;
                }
            }
        }
        return null;
    }

    @Nullable
    private ChatInfo findChat(BaseChatsController controller, String channelId) {
        for (Ad ad : controller.getItems()) {
            for (ChatInfo chat : ad.getConversations()) {
                if (chat.conversationChannelId().equals(channelId)) {
                    return chat;
                }
            }
        }
        return null;
    }

    /**
     * Publishes every queued entry for the channel. The sent entries are collected and removed
     * after the loop; publishWhenSubscribed queues them again if the channel is still not marked
     * subscribed.
     */
    void sendPendingMessages(String channel) {
        ArrayList<PendingMessage> sentPendingMessages = new ArrayList<>();
        for (PendingMessage pendingMessage : pendingMessages) {
            if (channel.equals(pendingMessage.chat.conversationChannelId())) {
                sendPendingMessage(pendingMessage);
                sentPendingMessages.add(pendingMessage);
            }
        }
        pendingMessages.removeAll(sentPendingMessages);
    }

    /**
     * A failure is only logged; the entry is still removed by sendPendingMessages, so it is not
     * retried.
     */
    private void sendPendingMessage(PendingMessage pendingMessage) {
        try {
            publishWhenSubscribed(pendingMessage.chat, pendingMessage.message, pendingMessage.userChannelMessage);
        } catch (ChatException e) {
            MpApplication.getCrashlytics().logException(e);
        }
    }

    /**
     * Package entry for releasing the subscribe/unsubscribe lock, which subscribe itself never
     * releases.
     */
    void releaseSubUnsubLock() {
        subUnsubLock.release();
    }

    public void setEncryptionEnabled(boolean encryption) {
        encryptionEnabled = encryption;
    }

    /**
     * Protected, so a subclass can supply the user id used for controller choice, echo detection
     * and push checks.
     */
    protected int getLoggedInUserId() {
        return MpApplication.getInstance().getLoggedInUserId();
    }

    /**
     * Looks up the channel's cipher key and fails with ChatException if none is registered; when
     * encryption is off the message is returned unchanged, but the key must still be present.
     */
    private JSONObject decrypt(String channel, JSONObject message) throws JSONException, ChatException, PubnubException {
        SecureJsonObject secureJsonObject = new SecureJsonObject(message);
        String cipherKey = knownCipherKeys.get(channel);
        if (cipherKey == null) {
            String errorMessage = "Cannot parse new message: no cipher key for channel " + channel;
            Logger.e(TAG, errorMessage, null);
            throw new ChatException(errorMessage);
        }
        message = (encryptionEnabled ? secureJsonObject.decryptPayload(cipherKey) : message);
        return message;
    }

    /**
     * Registers conversation keys in bulk so messages on these channels can be decrypted; a later
     * entry for the same channel replaces the earlier key.
     */
    void addKnownCipherKeys(@NotNull List<ChatInfo> chats) {
        for (ChatInfo chat : chats) {
            knownCipherKeys.put(chat.conversationChannelId(), chat.conversationChannelCipherKey());
        }
    }

    void addToSubscribedChannels(String channel) {
        subscribedChannels.add(channel);
    }

    void removeFromSubscribedChannels(String channel) {
        subscribedChannels.remove(channel);
    }

    /**
     * Replaces any earlier on-screen chat; messages on this channel are then marked read on
     * arrival and do not trigger system notifications.
     */
    public void setChatOnScreen(@NotNull ChatInfo chatInfo) {
        chatOnScreen = chatInfo;
    }

    /**
     * Clears the on-screen chat only if it is the given one, so a late call from a screen that was
     * closed does not clear a newer chat.
     */
    public void setChatNotOnScreen(@NotNull String channelId) {
        if(channelId.equals(getChannelIdOnScreen())) {
            chatOnScreen = null;
        }
    }

    /**
     * Only affects whether new user-channel messages raise a system notification.
     */
    public void setInboxOpen(boolean inboxOpen) {
        this.inboxOpen = inboxOpen;
    }

    @Nullable
    public String getChannelIdOnScreen() {
        return (chatOnScreen == null ? null : chatOnScreen.conversationChannelId());
    }

    /**
     * Feed a message straight into the same handling as a live PubNub message, including channel
     * checks and decryption.
     */
    public void receiveTestMessage(String channel, JSONObject message, String timetoken) {
        onNewConversationMessage(channel, message, timetoken);
    }

    public void receiveTestUserChannelMessage(String channel, JSONObject message, String timetoken) {
        onNewUserChannelMessage(channel, message, timetoken);
    }

}
