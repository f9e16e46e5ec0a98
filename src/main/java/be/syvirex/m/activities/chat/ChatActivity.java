/*
 * Shows one chat conversation about an ad. It reads a channel id or a serialized ChatInfo from the
 * intent and binds to ChatService. Once connected, it makes sure usable ad details exist, taken
 * from the cached model, the service or a network request, before ChatStarter starts or joins the
 * channel. Results come back as event-bus onEvent callbacks: these move the views between
 * connecting, connected, blocked and error states, refresh the message list, and send last-seen
 * and read confirmations. chatService is null until the binding connects and again after it drops,
 * so many paths guard it or go through findChat, which returns null then.
 */
package be.syvirex.m.activities.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import be.syvirex.m.Logger;
import be.syvirex.m.PermissionsUtils;
import be.syvirex.m.R;
import be.syvirex.m.activities.AddUserRatingFromChatActivity;
import be.syvirex.m.activities.ShBaseDrawerActivity;
import be.syvirex.m.activities.userprofile.UserProfileActivity;
import be.syvirex.m.chat.ChatEventsNotifier;
import be.syvirex.m.chat.events.ChatConversationMessageReceivedEvent;
import be.syvirex.m.chat.events.ChatHistoryUpdateFailedEvent;
import be.syvirex.m.chat.events.ChatHistoryUpdatedEvent;
import be.syvirex.m.chat.events.JoinChannelFailedEvent;
import be.syvirex.m.chat.events.JoinedChannelEvent;
import be.syvirex.m.chat.events.MessageSendFailedEvent;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.fragments.dialogs.ArchiveChatDialogFragment;
import be.syvirex.m.fragments.dialogs.InsertPictureChooserDialog;
import be.syvirex.m.fragments.dialogs.MuteUserDialogFragment;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.network.requests.AdDetailsRequest;
import be.syvirex.m.network.requests.chat.ChatNewMessageSentRequest;
import be.syvirex.m.network.requests.chat.UpdateLastSeenRequest;
import be.syvirex.m.services.chat.ChatException;
import be.syvirex.m.services.chat.ChatService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.utils.SyiCameraController;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChatActivity extends ShBaseDrawerActivity {

    /**
     * Request code used by both startForResult overloads and by the notification launch in
     * ChatActivityIntents, so callers see results under the same code either way.
     */
    public static final int REQUEST_CODE = 332;
    /**
     * The chat is archived.
     */
    public static final int RESULT_CODE_CHAT_ARCHIVED = Activity.RESULT_FIRST_USER + 25;
    /**
     * Return to the inbox activity.
     */
    public static final int RESULT_CODE_OPEN_INBOX = Activity.RESULT_FIRST_USER + 2;
    public static final String ARCHIVE_CHAT_DIALOG_TRANSACTION_TAG = "archive_chat";
    /**
     * The user is muted.
     */
    public static final int RESULT_CODE_CHAT_MUTED = Activity.RESULT_FIRST_USER + 28;
    public static final String MUTE_USER_DIALOG_TRANSACTION_TAG = "mute_user";
    /**
     * Intent extra carrying the channel id into the activity; setResultOpenInbox also puts it into
     * the result data.
     */
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    /**
     * Serialized ChatInfo extra; when present, the activity joins that existing chat instead of
     * starting one from a bare channel id.
     */
    public static final String EXTRA_CHAT_INFO = "chat_info";
    /**
     * Saved-state keys that let the once-only analytics and read-confirmation flags survive
     * recreation, so a rotation does not report or confirm a second time.
     */
    private static final String EXTRA_NEW_MESSAGE_REPORTED = "new_message_reported";
    private static final String EXTRA_READ_CONFIRMATION_SENT = "read_confirmation_sent";

    /**
     * Created in onCreate once channelId is final; this activity reads and sets its
     * newMessageReported, chatBeginReported and messageAttemptReported flags directly.
     */
    ChatAnalytics analytics;
    ChatActivityViews views;
    /**
     * Always accessed through getAd/setAd; after onCreate it is non-null because a stub built from
     * the channel's ad id replaces a missing cached ad.
     */
    @Deprecated
    private Ad ad;
    /**
     * Fixed in onCreate from the id extra or from ChatInfo; event handlers compare against it to
     * ignore events for other channels.
     */
    String channelId;

    private ChatServiceConnection chatServiceConnection;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private ChatService chatService;
    /**
     * Chosen in onCreate; startChat is called only once the ad passes isAdValid.
     */
    private ChatStarter chatStater;

    private SyiCameraController cameraController = new SyiCameraController(this);
    private ChatEventsNotifier chatEventsNotifier = new ChatEventsNotifier();
    private PermissionsUtils permissionsUtils = MpApplication.getPermissionsUtils();

    /**
     * -1 means no canned reply was used; sendMessage resets it to -1 after every send attempt.
     */
    int usedCannedReplyPosition = -1;
    /**
     * Becomes true once the last history message has been handled, but only when the chat shows
     * presence.
     */
    private boolean readConfirmationOfLastMessageSent = false;

    /**
     * Helper function for starting this activity.
     */
    public static void startForResult(Activity activity, int sellerId, Ad ad, int buyerId) {
        // Temporarily store ad
        MpDataModel.setChatAd(ad);

        // The ad travels through MpDataModel rather than the intent; onCreate reads it and clears
        // the slot, so it is handed over only once.
        Intent chat = ChatActivityIntents.startChatIntent(activity, sellerId, ad, buyerId);
        activity.startActivityForResult(chat, REQUEST_CODE);
    }

    /**
     * Overload for an existing conversation: the intent carries the ChatInfo, so onCreate joins
     * instead of starting.
     */
    public static void startForResult(Activity activity, Ad ad, ChatInfo chatInfo) {
        // Temporarily store ad
        MpDataModel.setChatAd(ad);

        Intent chat = ChatActivityIntents.startChatIntent(activity, chatInfo);
        activity.startActivityForResult(chat, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        views = new ChatActivityViews(this);

        ChatInfo chatInfo = (ChatInfo) getIntent().getSerializableExtra(EXTRA_CHAT_INFO);
        channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        // Either extra may be absent, but not both.
        if (TextUtils.isEmpty(channelId) && chatInfo == null) {
            throw new IllegalStateException("Cannot start chat: neither chat info nor channel id found in arguments");
        }

        // With ChatInfo, the channel id taken from it replaces any id extra and the starter joins;
        // otherwise the starter starts the channel from the id alone.
        if (chatInfo == null) {
            chatStater = ChatStarter.start(this, channelId);
        } else {
            channelId = chatInfo.conversationChannelId();
            chatStater = ChatStarter.join(this, chatInfo);
        }

        // Takes the ad stashed by startForResult and clears the slot so a later chat cannot pick
        // it up; it is null when nothing was stashed, for example when launched from a
        // notification.
        setAd(MpDataModel.getChatAd());
        MpDataModel.setChatAd(null);

        analytics = new ChatAnalytics(this, channelId);

        // Guarantees a non-null ad, so later getAdId calls in startChatOrRequestAdDetails and
        // sendMessage have an id to use.
        if (getAd() == null)
            setAd(new Ad(ChatService.adId(channelId)));

        // Restores the once-only flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            analytics.newMessageReported = savedInstanceState.getBoolean(EXTRA_NEW_MESSAGE_REPORTED, false);
            readConfirmationOfLastMessageSent = savedInstanceState.getBoolean(EXTRA_READ_CONFIRMATION_SENT, false);
        }

        // A ChatInfo launch goes straight to the connected UI; a bare channel id shows connecting
        // until JoinedChannelEvent arrives.
        if (chatInfo == null) {
            views.putUiToConnectingState();
        } else {
            views.putUiToConnectedState();
        }

        views.updateAdView(); // it is possible to connect using cached data from MpDataModel.getChatAd()
        chatServiceConnection = new ChatServiceConnection();
        // The binding is asynchronous; onServiceConnected then continues with
        // startChatOrRequestAdDetails.
        bindService(ChatService.intent(this), chatServiceConnection, Context.BIND_AUTO_CREATE);
        MpApplication.getSystemNotifier().cancelChatNotification();
        // Registers the onEvent handlers; onDestroy undoes this before anything else.
        MpApplication.getEventBus().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-marks the chat as on screen when returning after onStop; on the first start the
        // binding has not connected yet, and JoinedChannelEvent does this instead.
        if (chatService != null)
            chatService.setChatOnScreen(chatService.findChat(channelId));
    }

    @Override
    protected void onResume() {
        super.onResume();
        views.updateActionBar();
        // Re-runs onPrepareOptionsMenu so the archive and mute items reflect the current chat
        // status.
        invalidateOptionsMenu();
    }

    /**
     * Starts the chat when the currently known {@link Ad} details are adequate. Otherwise it uses the
     * {@link Ad} known by the chat service, or requests updated details.
     */
    private void startChatOrRequestAdDetails() {
        Ad ad = getAd();
        // An ad counts as adequate only in the COMPLETE or INCOMPLETE state.
        if (isAdValid(ad)) {
            chatStater.startChat();
        } else {
            Ad adFromService = chatService.findAdWithChat(channelId);
            if (isAdValid(adFromService)) {
                setAd(adFromService);
                views.updateAdView();
                // The recursion ends at once, because the ad just set is valid and so startChat
                // runs.
                startChatOrRequestAdDetails();
            } else {
                // Neither ad is usable, so a details request goes out; its AdDetailsUpdatedEvent
                // re-enters this method and its failure event shows the error state.
                MpApplication.getAdController().getAdDetails(ad.getAdId());
            }
        }
    }

    /**
     * Called when new details of this chat's {@link Ad} are found.
     * This method then continues the chat start flow.
     *
     * @see #startChatOrRequestAdDetails()
     */
    public void onEvent(AdDetailsRequest.AdDetailsUpdatedEvent event) {
        // Detail events are broadcast for any ad, so only those whose id matches the ad id derived
        // from this channel are used.
        if (ChatService.adId(channelId).equals(event.getAd().getAdId())) {
            setAd(event.getAd());
            views.updateAdView();
            startChatOrRequestAdDetails();
        }
    }

    /**
     * Called when a new details request for this chat's {@link Ad} fails.
     * This method puts the UI in an error state.
     */
    public void onEvent(AdDetailsRequest.AdDetailsRequestFailedEvent event) {
        if (ChatService.adId(channelId).equals(event.getAd().getAdId())) {
            views.putUiToErrorState(getString(event.getUserFriendlyMessage()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_NEW_MESSAGE_REPORTED, analytics.newMessageReported);
        outState.putBoolean(EXTRA_READ_CONFIRMATION_SENT, readConfirmationOfLastMessageSent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem archiveMenuItem = menu.findItem(R.id.archive);
        MenuItem muteMenuItem = menu.findItem(R.id.mute);

        // Until the service is bound no chat status is known, so both actions stay hidden;
        // onResume's invalidateOptionsMenu evaluates them again later.
        if (chatService == null) {
            archiveMenuItem.setVisible(false);
            muteMenuItem.setVisible(false);
        } else {
            ChatInfo chat = findChat();
            if (chat == null) {
                archiveMenuItem.setVisible(false);
                muteMenuItem.setVisible(false);
            } else {
                // Blocked or reported hides both items, while archived hides only archive. For
                // example, status "archived" leaves mute visible.
                boolean chatBlocked = "blocked".equals(chat.status) || "reported".equals(chat.status);
                boolean chatArchived = "archived".equals(chat.status);

                archiveMenuItem.setVisible(!chatArchived && !chatBlocked);
                muteMenuItem.setVisible(!chatBlocked);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The result is set before super handles home, so the caller receives
                // RESULT_CODE_OPEN_INBOX with the channel id.
                setResultOpenInbox();
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.archive:
                ArchiveChatDialogFragment archiveDialog = ArchiveChatDialogFragment.forChat(channelId);
                archiveDialog.show(getFragmentManager(), ARCHIVE_CHAT_DIALOG_TRANSACTION_TAG);
                result = true;
                break;

            case R.id.mute:
                MuteUserDialogFragment muteDialog = MuteUserDialogFragment.forChat(channelId);
                muteDialog.show(getFragmentManager(), MUTE_USER_DIALOG_TRANSACTION_TAG);
                result = true;
                break;

            case R.id.profile:
                openOtherUserProfile();
                result = true;
                break;

            case R.id.rate:
                startRateUserFlow();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void startRateUserFlow() {
        ChatInfo chat = findChat();
        // Does nothing while the chat is unknown, such as before the service binds.
        if (chat != null) {
            Intent activity = AddUserRatingFromChatActivity.forUser(this, chat.other_user);
            startActivity(activity);
        }
    }

    void openOtherUserProfile() {
        ChatInfo chat = findChat();
        if (chat != null) {
            String userName = chat.otherUserName();
            int uid = chat.other_user.uid;
            Intent profile = UserProfileActivity.forUser(this, UserProfileInfo.ofUserWithIdAndName(uid, userName));
            startActivity(profile);
        }
    }

    void loadMoreMessages() {
        final ChatInfo chat = findChat();

        // Skips while a history page is already loading, so repeated scrolling does not stack
        // duplicate requests.
        if (chat != null && !chatService.isHistoryCallInProgress(channelId)) {
            Calendar timestampOfFirstMessage = null;
            // History is oldest-first, so index 0 holds the earliest known message; with an empty
            // history no page is requested.
            if (!chat.getHistory().isEmpty()) {
                Message firstMessageInHistory = chat.getHistory().get(0);
                timestampOfFirstMessage = firstMessageInHistory.getTimestamp();
            }
            // The timestamp is sent in milliseconds multiplied by 10000; for example, 1,500 ms
            // becomes 15,000,000.
            if (timestampOfFirstMessage != null) {
                views.messagesView.setShowEndOfNewHistoryPageWhenItComes(true);

                // Request the history before the first known message
                chatService.updateChatHistory(chat.conversationChannelId(),
                        timestampOfFirstMessage.getTimeInMillis() * 10000);
            }
        }

    }

    @Override
    protected void onStop() {
        // Leaving the screen clears the on-screen mark and marks the channel read; the last-seen
        // update goes out even when the service is not bound.
        if (chatService != null) {
            chatService.setChatNotOnScreen(channelId);
            chatService.markAsRead(channelId);
        }

        callUpdateLastSeenApi();

        super.onStop();
    }

    /**
     * Called when an attempt to join the {@link #channelId} channel fails.
     * This method puts the UI in an error state.
     */
    public void onEvent(JoinChannelFailedEvent event) {
        if (event.channelId.equals(channelId)) {
            views.putUiToErrorState(getString(event.userFriendlyErrorMessage));
        }
    }

    /**
     * Called once an attempt to join the {@link #channelId} channel succeeds.
     * This method finalizes the UI setup. The UI is now ready for a user to send and receive messages.
     */
    public void onEvent(JoinedChannelEvent event) {
        if (event.chat.conversationChannelId().equals(channelId)) {

            // Blocked or reported chats get the blocked UI only: no history is fetched and no
            // adapter is attached.
            boolean blocked = "blocked".equals(event.chat.status);
            boolean reported = "reported".equals(event.chat.status);
            if (reported || blocked) {
                views.putUiToBlockedState();
            } else {
                views.putUiToConnectedState();
                // Only this path attaches the adapter; until then notifyDataSetChanged cannot
                // refresh the list.
                chatService.setChatOnScreen(event.chat);
                chatService.updateChatHistory(channelId);
                views.messagesView.setAdapter(new ChatMessagesAdapter(this, chatService, channelId));
                callUpdateLastSeenApi();
                views.updateActionBar();
            }
        }
    }

    /**
     * Called when new history is fetched by a call to {@link ChatService#updateChatHistory(String)}.
     * This method updates the list of messages and displays it.
     */
    public void onEvent(ChatHistoryUpdatedEvent event) {
        if (event.channelId.equals(channelId)) {
            ChatInfo chat = findChat();
            // An empty history shows canned replies. Otherwise, or when the chat is unknown, the
            // conversation already has messages, so chatBeginReported is set before
            // reportChatBeginOnce runs.
            if (chat != null && chat.getHistory().isEmpty()) {
                views.showCannedReplies();
            } else {
                views.hideCannedReplies();
                analytics.chatBeginReported = true;
            }

            notifyDataSetChanged();
            analytics.reportChatBeginOnce();
            sendReadConfirmationOfLastMessageOnce(chat);
        }
    }

    /**
     * Called when an attempt to update the history of the {@link #channelId} channel fails.
     * This method is responsible for providing feedback to the user about this failure.
     */
    public void onEvent(ChatHistoryUpdateFailedEvent event) {
        // Shows a generic error and marks the chat as having no more messages, which stops further
        // paging requests.
        Toast.makeText(this, R.string.unknownError, Toast.LENGTH_SHORT).show();
        ChatInfo chat = findChat();
        if (chat != null)
            chat.setHasMoreMessages(false);
    }

    /**
     * Called when a new message of the {@link #channelId} channel has been received.
     */
    public void onEvent(ChatConversationMessageReceivedEvent event) {
        // Only messages from the other user trigger the last-seen update and a read confirmation.
        if (event.getChannelId().equals(channelId) && !Message.isMyMessage(event.getMessage())) {
            callUpdateLastSeenApi();
            sendReadConfirmation(event.getMessage().getId());
        }
    }

    /** If we haven't sent a read confirmation yet, send it now for the most recent message */
    protected void sendReadConfirmationOfLastMessageOnce(@Nullable ChatInfo chat) {
        // Nothing happens when presence is off, so the flag stays false and a later history update
        // tries again.
        if (!readConfirmationOfLastMessageSent && chat != null) {
            if (chat.isShowPresence()) {
                Message lastMessageFromHistory = chat.getLastMessageFromHistory();
                if (lastMessageFromHistory != null && !Message.isMyMessage(lastMessageFromHistory)) {
                    sendReadConfirmation(lastMessageFromHistory.getId());
                }
                // Set even when the last message is the user's own or the history is empty, so no
                // later retry happens.
                readConfirmationOfLastMessageSent = true;
            }
        }
    }

    /**
     * Send a read confirmation to indicate the most recent message in the conversation has been read now.
     * @param messageId The id of the message to acknowledge
     */
    private void sendReadConfirmation(String messageId) {
        ChatInfo chat = findChat();
        // Confirmations go out only when the chat shows presence; a ChatException is logged to
        // Crashlytics and otherwise ignored.
        if (chat != null && chat.isShowPresence()) {
            try {
                chatService.publishReadConfirmation(channelId, messageId);
            } catch (ChatException e) {
                MpApplication.getCrashlytics().logException(e);
            }
        }
    }

    /**
     * Called when sending a message fails.
     * This method is responsible for providing feedback to the user about this failure.
     */
    public void onEvent(MessageSendFailedEvent event) {
        if (channelId.equals(event.channelId)) {
            // The error text comes ready-made in the event.
            Toast.makeText(this, event.userFriendlyErrorMessage, Toast.LENGTH_SHORT).show();
            analytics.reportMessageSendFail();
        }
    }

    private void callUpdateLastSeenApi() {
        UpdateLastSeenRequest request = new UpdateLastSeenRequest(channelId);
        MpApplication.getRequestQueue().add(request);
    }

    private void notifyDataSetChanged() {
        // The adapter exists only after a successful join; before that, a GA exception
        // "chat_history_ignored" is recorded instead of refreshing.
        if (views.messagesView.getAdapter() instanceof BaseChatMessagesAdapter) {
            ((BaseChatMessagesAdapter) views.messagesView.getAdapter()).notifyDataSetChanged();
        } else {
            MpApplication.getGaTracker().sendException("chat_history_ignored", "ui_not_ready");
        }
    }

    @Override
    public void onBackPressed() {
        setResultOpenInbox();
        super.onBackPressed();
    }

    private void setResultOpenInbox() {
        Intent data = new Intent();
        data.putExtra(EXTRA_CHANNEL_ID, channelId);
        setResult(RESULT_CODE_OPEN_INBOX, data);
    }

    @Override
    protected void onDestroy() {
        // Unregisters first, so no handler runs during teardown. The channel is left only while
        // connected; the binding made in onCreate is always released.
        MpApplication.getEventBus().unregister(this);
        if (chatService != null) {
            chatService.leaveChannel(channelId);
        }
        unbindService(chatServiceConnection);
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override @NotNull protected String getGaScreenName() { return "Conversation"; }

    @Override
    protected String getActivityTitle() {
        return null;
    }

    public void onAddPictureClick() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without storage permission it requests it with code 1, and a grant re-enters this method
        // through onRequestPermissionsResult. With a camera it offers a chooser whose clicks
        // arrive as OnViewClickedEvent; otherwise it opens album selection directly.
        if (!permissionsUtils.permissionAlreadyGranted(this, permission)) {
            permissionsUtils.requestPermission(this, permission, 1, null);
        } else if (MpApplication.getDeviceInfo().deviceHasCamera()) {
            new InsertPictureChooserDialog().show(getSupportFragmentManager(), "insert_picture_chooser");
        } else {
            cameraController.launchAlbumSelection(Integer.MAX_VALUE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionsUtils.isPermissionGrantedOnRuntime(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions, grantResults)) {
            // After a grant it retries onAddPictureClick on the UI thread with a 250 ms delay; a
            // denial does nothing.
            MpApplication.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    onAddPictureClick();
                }
            }, 250);
        }
    }

    public void onEvent(InsertPictureChooserDialog.OnViewClickedEvent event) {
        switch (event.id) {
            case R.id.select_picture:
                cameraController.launchAlbumSelection(Integer.MAX_VALUE);
                break;
            case R.id.take_picture:
                cameraController.takePicture();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result is passed with its request code to the camera controller to extract image
        // URIs; other result codes are ignored.
        if (resultCode == RESULT_OK) {
            ArrayList<String> images = cameraController.extractUrisFromActivityResult(requestCode, data);
            sendImageMessages(images);
        }
    }

    public void sendImageMessages(List<String> images) {
        // An empty selection sends nothing.
        if (!images.isEmpty()) {
            sendMessage(MessageSender.images(images));
        }
    }

    boolean sendTextMessage(String text) {
        // Null or empty text returns false without calling sendMessage.
        return !TextUtils.isEmpty(text) && sendMessage(MessageSender.text(text));
    }

    private boolean sendMessage(MessageSender sender) {
        ChatInfo chat = findChat();
        boolean messageSent;

        if (chat == null) {
            // We don't have a Chat object, something is very wrong.
            chatEventsNotifier.notifyMessageSendFailed(channelId, getString(R.string.unknownError));
            messageSent = false;
        } else {
            String adId = getAd().getAdId();
            String adTitle = getAd().getAdTitle();
            List<Message> messages = Collections.emptyList();
            try {
                // If sending throws, messages stays empty, so the loop below does nothing; the
                // failure is handled by calling onEvent directly rather than through the bus.
                messages = sender.send(chatService, channelId, adTitle, adId);
                messageSent = true;
            } catch (ChatException e) {
                Logger.e("TWH", "Cannot send message", e);
                MpApplication.getCrashlytics().logException(e);
                MessageSendFailedEvent event = new MessageSendFailedEvent(channelId,
                        getString(R.string.error_message_cannot_send_message_unknown));
                onEvent(event);
                messageSent = false;
            }

            // isNewChat is checked before each add, so only the first message into an empty
            // history reports chat success. For example, three images sent into an empty chat give
            // one reportChatSuccess and three reportMessageSendSuccess calls.
            for (Message message : messages) {
                // Report send-success
                boolean isNewChat = chat.getHistory().isEmpty();
                chat.addToHistory(message);
                if (isNewChat) {
                    analytics.reportChatSuccess();
                }
                analytics.reportMessageSendSuccess(message);
                analytics.reportNewMessageOnce();
            }

            // History listeners are notified only after a successful send.
            if (messageSent) {
                chatEventsNotifier.notifyHistoryUpdated(channelId, chatService);
            }

            // Attempt tracking and the canned-reply position reset whether or not the send
            // succeeded.
            analytics.messageAttemptReported = false;
            // Reset for the next message
            usedCannedReplyPosition = -1;
        }
        return messageSent;
    }

    public void onEvent(ChatNewMessageSentRequest.NewMessageReportedEvent event) {
        if (channelId.equals(event.channelId)) {
            // Retrieve chat object
            ChatInfo currentChat = findChat();
            // A message reported in an archived chat forces a refresh of all chats.
            if (currentChat != null && "archived".equals(currentChat.status)) {
                // Refresh all of the chats
                chatService.forceRefreshChats();
            }
        }
    }

    private class ChatServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The LocalBinder cast requires the service to run in the same process; the start flow
            // continues as soon as the service is available.
            chatService = ((ChatService.LocalBinder) binder).service();
            startChatOrRequestAdDetails();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, guarded paths behave as if unbound, and onDestroy skips leaving the
            // channel.
            chatService = null;
        }
    }

    @Nullable ChatService getChatService() {
        return chatService;
    }

    boolean isAdValid(Ad ad) {
        return ad != null &&
                (ad.getState() == Ad.State.COMPLETE || ad.getState() == Ad.State.INCOMPLETE);
    }

    /**
     * Null before the service binds, or when the service has no chat for this channel.
     */
    @Nullable ChatInfo findChat() {
        return chatService == null ? null : chatService.findChat(channelId);
    }

    Ad getAd() {
        return ad;
    }

    void setAd(Ad ad) {
        this.ad = ad;
    }
}
