/*
 * Drives the ad page's favourite, e-mail reply, call and SMS actions against the stub API server
 * the ApiServerRule starts, and checks both the screen and what the server's DataStore recorded.
 * Each test opens the golf ad through the home list with the helpers from VipActivityTest and logs
 * a user in where the action needs one. It then clicks, and waits with ApiServerRule.pumpUntil
 * until the asynchronous request's effect shows. The store is read straight from the rule's
 * server, so a test can assert what the server received, not only what the screen shows.
 */
package be.syvirex.m.activities;

import static be.syvirex.m.activities.VipActivityTest.GOLF;
import static be.syvirex.m.activities.VipActivityTest.GOLF_TITLE;
import static be.syvirex.m.activities.VipActivityTest.later;
import static be.syvirex.m.activities.VipActivityTest.openFromHome;
import static be.syvirex.m.activities.VipActivityTest.page;
import static be.syvirex.m.activities.VipActivityTest.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.model.User;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** On the ad page: favourite on and off, reply to the seller by e-mail, call and SMS. */
@RunWith(RobolectricTestRunner.class)
public class VipActionsTest {

    /**
     * Uid of a user the server accepts: its favourite is stored, and it comes back as the sender's
     * uid of a stored reply.
     */
    private static final int SOFIE = 1002;

    /**
     * JUnit builds a new test object for each test method, so each test gets its own rule
     * instance.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /** Stores the user and a token as LoginController does after a login. */
    private static void logIn(int uid, String name, String email) {
        User user = new User(name, uid);
        user.setEmail(email);
        // The user and token are global application state, so every screen opened afterwards in
        // the test sees this login.
        MpApplication.getInstance().setLoggedInUser(user);
        // The token is derived from the uid, e.g. uid 1002 gives token-1002.
        MpApplication.getSettings().putString("token", "token-" + uid);
    }

    @Test
    public void favouriteOnAndOffIsKeptByTheServer() {
        // Fetched once so that later conditions can poll what the server recorded.
        DataStore store = api.server().store();
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        // With nobody logged in yet, the favourite item opens the login screen instead of calling
        // the server.
        shadowOf(vip).clickMenuItem(R.id.favorite);
        assertEquals(LoginActivity.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());

        logIn(SOFIE, "Sofie Claes", "sofie.claes@example.com");
        shadowOf(vip).clickMenuItem(R.id.favorite);
        // The explanation dialog only appears once the favourite request has finished, so after
        // this wait the store can be checked.
        ApiServerRule.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(store.isFavorite(SOFIE, GOLF));
        AlertDialog explained = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(vip.getString(R.string.explain_favorites_title), shadowOf(explained).getTitle());
        // Declining the explanation leads to the personal page, as the next assertion checks.
        explained.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ApiServerRule.pumpUntil(() -> shadowOf(vip).peekNextStartedActivity() != null);
        assertEquals(PersonalPageActivity.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());

        // Refreshing reloads the ad from the server, so the favourited flag checked next reflects
        // the stored state, not only the local toggle.
        shadowOf(vip).clickMenuItem(R.id.refresh);
        ApiServerRule.pumpUntil(() -> vip.getCurrentAd().getState() == Ad.State.COMPLETE);
        assertTrue(vip.getCurrentAd().isFavorited());

        shadowOf(vip).clickMenuItem(R.id.favorite);
        // Waiting on the store rather than the screen confirms that the removal reached the
        // server.
        ApiServerRule.pumpUntil(() -> !store.isFavorite(SOFIE, GOLF));
        assertFalse(vip.getCurrentAd().isFavorited());
    }

    @Test
    public void aFavouriteTheServerRefusesIsTurnedBackOff() {
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        // Uid 4242 is logged in on the device, but the server refuses its favourite.
        logIn(4242, "Nobody", "nobody@example.com");
        shadowOf(vip).clickMenuItem(R.id.favorite);
        // The flag turns on at once, before the server has answered.
        assertTrue(vip.getCurrentAd().isFavorited());
        // When the refusal arrives the flag is turned back off and a not-logged-in toast is shown.
        ApiServerRule.pumpUntil(() -> !vip.getCurrentAd().isFavorited());
        assertEquals(vip.getString(R.string.not_logged_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyToTheSellerRefusesAnEmptyMessageAndSendsAFilledOne() {
        logIn(SOFIE, "Sofie Claes", "sofie.claes@example.com");
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        // A message of only spaces gives the error toast and closes the reply screen.
        Activity reply = reply(vip, "  ");
        ApiServerRule.pumpUntil(() -> vip.getString(R.string.unknownError).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reply.isFinishing());

        reply(vip, "Is de wagen nog te koop?");
        ApiServerRule.pumpUntil(() -> vip.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The stored reply holds the ad id, the sender's uid, the logged-in user's e-mail and the
        // text, all joined with spaces for a single comparison.
        DataStore.Reply sent = api.server().store().replies().get(0);
        assertEquals(GOLF + " " + SOFIE + " sofie.claes@example.com Is de wagen nog te koop?",
                sent.adId + " " + sent.fromUid + " " + sent.email + " " + sent.message);
        // Exactly one stored reply shows that the blank message never reached the store.
        assertEquals(1, api.server().store().replies().size());
    }

    /** Picks e-mail in the contact menu, types the message and sends it. */
    private static Activity reply(Activity vip, String message) {
        vip.findViewById(R.id.fab_email).performClick();
        // The contact menu is prepared after a delay, so the looper is advanced before waiting for
        // the reply screen to be started.
        later();
        ApiServerRule.pumpUntil(() -> shadowOf(vip).peekNextStartedActivity() != null);
        Activity reply = startNext(vip);
        // The reply screen shows the ad's title, which shows the intent carried the ad.
        assertEquals(GOLF_TITLE, ((TextView) reply.findViewById(R.id.title)).getText().toString());
        ((EditText) reply.findViewById(R.id.text)).setText(message);
        // The e-mail menu item on the reply screen sends the typed text.
        shadowOf(reply).clickMenuItem(R.id.email);
        return reply;
    }

    @Test
    public void callAndSmsGoToTheDevicesAppsAndAreCounted() {
        // Gives the device the telephony feature for the call and SMS actions.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        vip.findViewById(R.id.fab_call).performClick();
        later();
        // The wait is on the server's phone counter, so the contact is recorded before the intent
        // is checked. ACTION_DIAL only opens the dialer with the number filled in.
        ApiServerRule.pumpUntil(() -> api.server().store().contactCount(GOLF, "phone") == 1);
        Intent dial = shadowOf(vip).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+32 470 12 34 56", dial.getAction() + " " + dial.getData());

        vip.findViewById(R.id.fab_sms).performClick();
        later();
        ApiServerRule.pumpUntil(() -> api.server().store().contactCount(GOLF, "sms") == 1);
        Intent sms = shadowOf(vip).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:+32 470 12 34 56", sms.getAction() + " " + sms.getData());

        // Tapping the number block on the page is a second route to the dialer, and it counts
        // again, taking the phone counter from 1 to 2.
        page(vip, GOLF, R.id.phone_number_block).performClick();
        ApiServerRule.pumpUntil(() -> api.server().store().contactCount(GOLF, "phone") == 2);
        assertEquals(Intent.ACTION_DIAL, shadowOf(vip).getNextStartedActivity().getAction());
    }
}
