/*
 * Runs chat screens, the inbox and chat notifications against the stub server's ChatStore, which
 * holds the conversations and the message channels the app listens on. Each test logs a user in
 * through startLoggedIn, which builds the home page and runs the chat service through ServiceHost.
 * It then waits with host.pumpUntil for messages to be fetched or published. Screens the app
 * starts are built one at a time by next, which gives intents meant for the home page to the
 * existing home activity rather than building a second one. Tests read the store directly to check
 * what the app published and change it to set up muted or written chats.
 */
package be.syvirex.m.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import apiserver.ChatStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.ServiceHost;
import be.syvirex.m.activities.InboxActivity;
import be.syvirex.m.activities.SpringboardActivity;
import be.syvirex.m.api.json.ShObjectMapper;
import be.syvirex.m.api.model.SearchResponse;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.fragments.inbox.ArchivedChatsFragment;
import be.syvirex.m.fragments.inbox.SellingChatsFragment;
import be.syvirex.m.model.User;
import be.syvirex.m.services.chat.ChatService;
import be.syvirex.m.widget.BadgeDrawable;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Chat from the ad page, the inbox and notifications. The other user writes through the server
 * as his app would (ChatStore.say: the message, and its copy with push data on the user's channel).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String BIKE_CHAT = "1002-1000202-1001";    // seeded: Sofie sells to Jan; AutoCenter sells Sofie a BMW

    @Rule
    public final ApiServerRule api = new ApiServerRule();
    /**
     * Hosts the app's services during a test; tearDown stops them after each one.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Set by startLoggedIn; home stays null until then, and next only reroutes home-page intents
     * once it is set.
     */
    private ChatStore store;
    private ActivityController<SpringboardActivity> home;
    private InboxActivity inbox;

    @After
    public void tearDown() {
        host.stopAll();
    }

    @Test
    public void twoUsersChatAboutAnAd() throws Exception {
        SpringboardActivity home = startLoggedIn(1001, "Jan Peeters");
        Ad ad = searchAd("polo");       // Lotte's, as the ad page has it from the search results
        ChatActivity chat = openChat(home, ad);
        host.pumpUntil(() -> chat.findViewById(R.id.canned_replies).isShown());
        // The conversation's own channel; user-1007 below is the other user's channel, where the
        // copy with push data goes.
        String channel = "1007-1000105-1001";

        chat.findViewById(R.id.send).performClick();                // an empty message is not sent
        tap(chat.findViewById(R.id.canned_reply_1));                 // a canned reply only fills the field
        assertTrue(store.messages(channel).isEmpty());
        chat.findViewById(R.id.send).performClick();
        // One send gives one message on the conversation and one on the other user's channel, and
        // the latter carries the pn_gcm push payload.
        host.pumpUntil(() -> store.messages(channel).size() == 1 && store.messages("user-1007").size() == 1);
        assertNotNull(((Map<?, ?>) store.messages("user-1007").get(0).message).get("pn_gcm"));

        say(channel, 1007, "Ja, hij is er nog.");
        host.pumpUntil(() -> find(chat, "Ja, hij is er nog.") != null);
        assertTrue(chat.findChat().getHistory().get(0).isReadByOtherUser());     // she answered: his read tick
        // seen on screen: a read confirmation goes to the other user's channel
        host.pumpUntil(() -> store.messages("user-1007").stream()
                .anyMatch(m -> "read_confirmation".equals(((Map<?, ?>) m.message).get("type"))));

        ChatActivity again = openChat(home, ad);        // the history comes back from the server
        host.pumpUntil(() -> texts(again).size() == 2);
        // The first canned reply is entry 0 of the canned_replies array, so the reloaded history
        // starts with it.
        assertEquals(chat.getResources().getStringArray(R.array.canned_replies)[0], texts(again).get(0));
        assertEquals("Ja, hij is er nog.", texts(again).get(1));
    }

    @Test
    public void aMutedUserCannotStartTheChat() throws Exception {
        SpringboardActivity home = startLoggedIn(1001, "Jan Peeters");
        // User 1002 has muted this conversation before the buyer opens it, so the chat screen
        // shows the blocked message.
        store.conversation(BIKE_CHAT).mutedBy = 1002;
        ChatActivity chat = openChat(home, searchAd("racefiets"));
        TextView error = chat.findViewById(R.id.error_view);
        host.pumpUntil(error::isShown);
        assertEquals(chat.getString(R.string.message_chat_blocked), error.getText().toString());
    }

    @Test
    public void aPictureIsUploadedAndSent() throws Exception {
        ChatActivity chat = openFromInbox(1001, "Jan Peeters", "Sofie Claes");

        // The storage permission is granted first, so tapping the attach icon goes straight to the
        // picture picker.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TextView field = chat.findViewById(R.id.message);           // its end icon attaches a picture
        // The touch lands one pixel inside the field's right edge, where the attach icon is.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, field.getWidth() - 1, 1, 0));
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A real file is copied in, so the upload has bytes to send.
        File picture = File.createTempFile("picture", ".png");
        Files.copy(Paths.get("stubs/apiserver/pictures/red.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The picker's answer is delivered as the picker would deliver it: a list of file URIs
        // under selected_urls.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("selected_urls", new ArrayList<>(List.of(Uri.fromFile(picture).toString()))));

        // published once uploaded (201): the picture's address, and a new_image note to Sofie
        host.pumpUntil(() -> store.messages(BIKE_CHAT).size() == 4 && store.messages("user-1002").stream()
                .anyMatch(m -> "new_image".equals(((Map<?, ?>) m.message).get("type"))));
        // The fourth listed text, after the three already in the chat, is the picture's address on
        // the stub server, and fetching it must return data.
        assertTrue(texts(chat).get(3).startsWith(api.server().hostUrl() + "/chatimages/"));
        assertTrue(new URL(texts(chat).get(3)).openStream().readAllBytes().length > 0);
    }

    @Test
    public void mutingTheOtherUserBlocksTheChat() {
        ChatActivity chat = openFromInbox(1002, "Sofie Claes", "Jan Peeters");
        confirm(chat, R.id.mute);
        // Muting closes the chat with its own result code, and the store then gives the
        // conversation the status blocked for the other user, 1001.
        assertEquals(ChatActivity.RESULT_CODE_CHAT_MUTED, shadowOf(chat).getResultCode());
        assertEquals("blocked", store.status(store.conversation(BIKE_CHAT), 1001));
    }

    @Test
    public void theInboxOpensAConversationAndLoadsOlderMessages() {
        ChatActivity chat = openFromInbox(1002, "Sofie Claes", "AutoCenter Hasselt");
        assertEquals(1, ((BadgeDrawable) find(inbox, "Kopen").getCompoundDrawables()[2]).getNumber());     // its unread chat
        ListView messages = chat.findViewById(R.id.messages);
        // The first page lists 25 of the 28 messages; tapping the row on top later loads the
        // remaining 3.
        host.pumpUntil(() -> texts(chat).size() == 25);      // the newest of its 28 messages
        assertEquals("Tot zaterdag!", texts(chat).get(24));
        assertTrue(chat.findChat().getHistory().get(23).isReadByOtherUser());     // her last one, which the garage answered

        messages.getAdapter().getView(0, null, messages).performClick();     // the "load more" row on top
        host.pumpUntil(() -> texts(chat).size() == 28);
        assertEquals("Goeiedag, is de BMW nog te koop?", texts(chat).get(0));
        // After all 28 are loaded the chat reports no more messages to fetch.
        assertFalse(chat.findChat().hasMoreMessages());
    }

    @Test
    public void archivingMovesTheChatToTheArchivedTab() {
        ChatActivity chat = openFromInbox(1002, "Sofie Claes", "Jan Peeters");
        confirm(chat, R.id.archive);
        assertEquals(ChatActivity.RESULT_CODE_CHAT_ARCHIVED, shadowOf(chat).getResultCode());
        // The status archived is stored for 1002, the user who archived, unlike muting, whose
        // status is stored for the other user.
        assertEquals("archived", store.status(store.conversation(BIKE_CHAT), 1002));
        // the lists reload: the selling tab is empty, the archived one has the chat
        tap(find(inbox, "Gearchiveerd"));
        host.pumpUntil(() -> page(inbox, SellingChatsFragment.class).findViewById(R.id.empty).isShown()
                && find(page(inbox, ArchivedChatsFragment.class), "Jan Peeters") != null);
    }

    @Test
    public void aMessageWhileAwayGivesANotificationThatOpensTheChat() throws Exception {
        SpringboardActivity home = startLoggedIn(1001, "Jan Peeters");
        // the app listens on its user channel and has its chats
        host.pumpUntil(() -> store.isPolled("user-1001") && host.service(ChatService.class).findChat(BIKE_CHAT) != null);
        say(BIKE_CHAT, 1002, "Voor 900 euro is hij van jou.");
        Notification notification = awaitNotification();       // his one unread chat
        assertEquals("Sofie Claes", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Voor 900 euro is hij van jou.", notification.extras.getString(Notification.EXTRA_TEXT));
        // her app confirmed his last question read: his inbox copy of the chat gets the read tick
        host.pumpUntil(() -> host.service(ChatService.class).findChat(BIKE_CHAT).getHistory().get(0).isReadByOtherUser());

        notification.contentIntent.send();          // the home page gets it and opens the chat
        // next gives home-page intents to the existing home activity, so the chat returned is the
        // screen the home page starts after that.
        ChatActivity chat = (ChatActivity) next(home);
        host.pumpUntil(() -> texts(chat).contains("Voor 900 euro is hij van jou."));
    }

    @Test
    public void aPushForAnUnseenMessageGivesTheNotificationThatOpensTheInbox() throws Exception {
        SpringboardActivity home = startLoggedIn(1002, "Sofie Claes");
        // The extras are those of a chat push, and the intent is addressed to the app's own
        // package, the way the device hands a GCM message to the app.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(home.getPackageName())
                .putExtra("from", "000000000000").putExtra("type", "1").putExtra("userId", "1001")
                .putExtra("conversationId", BIKE_CHAT).putExtra("message_id", "m1");
        home.startService(push);                    // as the device hands a GCM message over
        Notification notification = awaitNotification();
        assertEquals(home.getString(R.string.notification_title_many_chats), notification.extras.getString(Notification.EXTRA_TITLE));

        notification.contentIntent.send();
        inbox = (InboxActivity) next(home);
        // The notification leads to the inbox, opened on its buying tab.
        assertEquals(InboxActivity.buyingChatsTabId(), ((ViewPager) inbox.findViewById(R.id.view_pager)).getCurrentItem());
    }

    // ---- helpers -------------------------------------------------------------------------

    private SpringboardActivity startLoggedIn(int uid, String name) {
        // The chat store is taken from the rule's server, so say and the assertions work on the
        // server's own chat data.
        store = api.server().store().chat();
        MpApplication.getInstance().setLoggedInUser(new User(name, uid));     // as LoginController stores a login
        MpApplication.getSettings().putString("token", "token-" + uid);
        // The controller is kept, not only the activity, so that next can deliver new intents to
        // the same home page.
        home = Robolectric.buildActivity(SpringboardActivity.class).setup();
        host.runStarted();      // the chat service the home page starts
        return home.get();
    }

    private Ad searchAd(String query) throws java.io.IOException {
        // Calls the stub server's search endpoint directly and returns its first result, the same
        // kind of Ad the ad page gets from search results; the query must match at least one ad.
        return ShObjectMapper.getInstance().readValue(new URL(api.server().baseUrl() + "nl_be/arc/?query=" + query),
                SearchResponse.class).getResult().get(0);
    }

    private ChatActivity openFromInbox(int uid, String name, String otherUser) {
        startLoggedIn(uid, name);
        inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // The inbox list loads asynchronously; the row is found by the other user's shown name,
        // and the chat is returned once its first messages are listed.
        host.pumpUntil(() -> find(inbox, otherUser) != null);
        tap(find(inbox, otherUser));
        ChatActivity chat = (ChatActivity) next(inbox);
        host.pumpUntil(() -> !texts(chat).isEmpty());
        return chat;
    }

    /** Picks the menu item and confirms its dialog; the chat screen closes. */
    private void confirm(ChatActivity chat, int menuItem) {
        // The menu item must exist and be handled, or the test fails right here.
        assertTrue(shadowOf(chat).clickMenuItem(menuItem));
        host.pumpUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the chat finishes and sets its result code, which the callers then
        // check.
        host.pumpUntil(chat::isFinishing);
    }

    /** As the ad page's contact menu starts a chat with the seller. */
    private ChatActivity openChat(Activity adPage, Ad ad) {
        // The other user is the ad's owner, and the sender is the logged-in user.
        ChatActivity.startForResult(adPage, ad.getUser().getUid(), ad, MpApplication.getInstance().getLoggedInUserId());
        return (ChatActivity) next(adPage);
    }

    private static View page(InboxActivity inbox, Class<? extends Fragment> tab) {
        // Searches the inbox's support fragments for the tab's class and returns its root view; a
        // missing tab fails the test.
        for (Fragment fragment : inbox.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private void say(String channel, int uid, String text) {
        // Locks the store while writing, so that other code locking the same store does not
        // overlap with the write; the timetoken is a fresh one from the store.
        synchronized (store) {
            store.say(store.conversation(channel), uid, text, store.nextTimetoken());
        }
    }

    private Notification awaitNotification() {
        NotificationManager manager = (NotificationManager) MpApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the first notification and returns it; later ones are ignored.
        host.pumpUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * The activity the app starts next, created and resumed. The home page, which stays below, gets
     * the intents meant for it (CLEAR_TOP and SINGLE_TOP) as Android hands them over: onNewIntent.
     */
    private Activity next(Activity from) {
        Intent intent;
        // Loops because a home-page intent only makes the home page act: it gets the intent
        // through its controller as onNewIntent, may start the real target, and the next round
        // waits for that. E.g. a notification's intent goes to the home page, which then starts
        // the chat.
        do {
            host.pumpUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
            intent = shadowOf(from).getNextStartedActivity();
            if (home != null && intent.getComponent().getClassName().equals(SpringboardActivity.class.getName())) {
                home.newIntent(intent);
                intent = null;
            }
        } while (intent == null);
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the messages the chat screen lists, oldest first. */
    private static List<String> texts(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        ListView messages = chat.findViewById(R.id.messages);
        // The adapter may be null before the chat has loaded, which gives an empty list.
        for (int i = 0; messages.getAdapter() != null && i < messages.getAdapter().getCount(); i++) {
            int type = messages.getAdapter().getItemViewType(i);
            // Text rows, at or below the own-text type, and image rows, at or above the image
            // type, are kept; types in between are skipped, including the load-more row on top.
            if (type <= BaseChatMessagesAdapter.TYPE_MY_TEXT_MESSAGE || type >= BaseChatMessagesAdapter.TYPE_IMAGE_MESSAGE) {
                texts.add(((Message) messages.getAdapter().getItem(i)).getPayload().getMessageText());
            }
        }
        return texts;
    }

    private static void tap(View view) {
        // Climbs to the nearest clickable ancestor; the view must have one.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        // Only views on screen match, and contentEquals compares the text whatever kind of
        // CharSequence the view holds; the search is depth-first and stops at the first match.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
