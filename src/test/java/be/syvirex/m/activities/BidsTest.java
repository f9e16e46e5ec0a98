/*
 * Runs bid scenarios against the server that ApiServerRule provides. The tests seed or change its
 * store, then drive an ad's bids tab or the personal page as a logged-in user. They wait with
 * ApiServerRule.pumpUntil until the store or the views show the outcome, then assert on both.
 * Helpers open a bids tab from the home page, pick items from a bid row's overflow menu and find
 * views only on the tab shown. The fields vip, amount and place are set only by
 * openGolfBidFormAsSofie, for the two tests that call it.
 */
package be.syvirex.m.activities;

import static be.syvirex.m.activities.VipActivityTest.GOLF;
import static be.syvirex.m.activities.VipActivityTest.GOLF_TITLE;
import static be.syvirex.m.activities.VipActivityTest.openFromHome;
import static be.syvirex.m.activities.VipActivityTest.page;
import static be.syvirex.m.activities.VipActivityTest.startNext;
import static be.syvirex.m.activities.VipActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.fragments.vip.VipFragment;

import nl.brisabex.android.MpApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Bids: place, list (with paging), delete, my bids, the seller's reply, buy it now and the charity auction. */
@RunWith(RobolectricTestRunner.class)
public class BidsTest {

    private static final String BIKE = "1000202";          // Sofie's racing bike: buy it now
    private static final String COMICS = "1000602";        // Jan's comics: charity auction, Sofie bid 503
    /**
     * Passed to openFromHome, which opens the comics ad by this title.
     */
    private static final String COMICS_TITLE = "Stripalbums, 40 stuks, goede staat";

    /**
     * Its server's store is what the tests seed before acting and check afterwards.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /** Opens the ad from the home page and shows its bids tab. */
    private static SearchResultVipActivity bidsTab(String title, String adId) {
        SearchResultVipActivity vip = openFromHome(title);
        page(vip, adId, VipFragment.TAB_ID_BIDS).performClick();
        // The bids container being visible means the tab is shown before callers look for rows in
        // it.
        ApiServerRule.pumpUntil(() -> page(vip, adId, R.id.bids_container).getVisibility() == View.VISIBLE);
        return vip;
    }

    /** Opens the overflow menu of a bid row and picks the item with that title. */
    private static void pickInOverflow(View row, int title) {
        // The click shows a PopupMenu, and ShadowPopupMenu hands back the latest one shown.
        row.findViewById(R.id.overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Titles are compared as text with the string resource, so the menu's item order does
            // not matter.
            if (item.getTitle().toString().equals(row.getContext().getString(title))) {
                if (!shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item)) {
                    row.getContext().startActivity(item.getIntent());      // as the menu does for an unhandled item
                }
                return;
            }
        }
        throw new AssertionError("no menu item " + row.getContext().getString(title));
    }

    private static View firstRow(Activity vip, String adId) {
        // The container's first child, which these tests treat as the top bid row.
        return ((ViewGroup) page(vip, adId, R.id.bids_container)).getChildAt(0);
    }

    /**
     * Null in every test that does not call openGolfBidFormAsSofie.
     */
    private SearchResultVipActivity vip;
    private EditText amount;
    private View place;

    /** Sofie on the Golf's bids tab: the page, its amount field and its place button. */
    private void openGolfBidFormAsSofie() {
        ApiServerRule.logIn(1002, "Sofie Claes");
        vip = bidsTab(GOLF_TITLE, GOLF);
        // The amount field sits inside the place-bid widget, while the button is looked up on the
        // page.
        amount = (EditText) page(vip, GOLF, R.id.place_bid_widget).findViewById(R.id.bid_amount);
        place = page(vip, GOLF, R.id.placeBidButton);
    }

    @Test
    public void aBidBelowTheMinimumIsRefusedAndAHigherOneIsListed() {
        openGolfBidFormAsSofie();
        // The field takes a comma decimal; 11999,99 leaves the button disabled, while 12500 in the
        // next test enables it.
        amount.setText("11999,99");
        assertFalse(place.isEnabled());
        // Calling placeBid directly sends the server an amount the disabled button would not.
        vip.getCurrentAd().getBidsController().placeBid(MpApplication.getInstance().getLoggedInUser(), GOLF, 100);
        // Before any pumping, the controller already lists the new bid beside the two it had.
        assertEquals(3, vip.getCurrentAd().getBidsController().getItems().size());
        ApiServerRule.pumpUntil(() -> vip.getCurrentAd().getBidsController().getItems().size() == 2);     // the server refused it

        amount.setText("13000");
        place.performClick();
        ApiServerRule.pumpUntil(() -> api.server().store().bidsOn(GOLF).size() == 3);
        // The store keeps cents: 13000 * 100 = 1300000, found as the store's first bid.
        assertEquals(1300000, api.server().store().bidsOn(GOLF).get(0).amount);
        assertEquals("Sofie Claes", ((android.widget.TextView) firstRow(vip, GOLF).findViewById(R.id.bidderName)).getText().toString());
    }

    @Test
    public void anAmountBelowTheMinimumRaisedMeanwhileCannotBePlaced() {
        openGolfBidFormAsSofie();
        amount.setText("12500");
        assertTrue(place.isEnabled());

        api.server().store().placeBid(GOLF, 2001, 1300000);          // someone else bids higher
        api.server().store().ad(GOLF).minimumBidCents = 1300100;     // and the minimum rises
        // The refresh item makes the page pick up the raised minimum, which shows in the field's
        // hint.
        shadowOf(vip).clickMenuItem(R.id.refresh);
        // 1300100 cents shows as 13.001,00, with a dot for thousands and a comma for decimals.
        ApiServerRule.pumpUntil(() -> String.valueOf(amount.getHint()).contains("13.001,00"));
        // The typed amount survives the refresh, but 12500 is now below 13001, so the button is
        // disabled.
        assertEquals("12500", amount.getText().toString());
        assertFalse(place.isEnabled());
    }

    @Test
    public void theBidderDeletesHerBidFromTheAd() {
        ApiServerRule.logIn(1002, "Sofie Claes");
        SearchResultVipActivity vip = bidsTab(COMICS_TITLE, COMICS);
        // The event carries a copy of the items already listed, under this ad's id, as if another
        // controller had asked.
        MpApplication.getEventBus().post(new be.syvirex.m.network.requests.ListOfBidsRequest.ListOfBidsReceivedEvent(COMICS, new java.util.ArrayList<>(vip.getCurrentAd().getBidsController().getItems()), null));
        assertEquals(1, vip.getCurrentAd().getBidsController().getItemsCount());     // an answer asked by another controller of the ad (a refresh) is not added
        // No dialog is answered here; the store empties right after the menu pick.
        pickInOverflow(firstRow(vip, COMICS), R.string.delete_one_bid);
        ApiServerRule.pumpUntil(() -> api.server().store().bidsOn(COMICS).isEmpty());
        // With no bids left, the tab's message asks for a first bid.
        assertEquals(vip.getString(R.string.vip_place_first_bid), text(vip, COMICS, R.id.bids_message_view));
    }

    @Test
    public void theBidderDeletesHerBidFromMyBids() {
        ApiServerRule.logIn(1002, "Sofie Claes");
        // ActivityInfo.myBids() gives both the activity class and the extras that open the my-bids
        // tab.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityInfo.myBids().activity)
                .putExtras(ActivityInfo.myBids().extras);
        PersonalPageActivity personal = Robolectric.buildActivity(PersonalPageActivity.class, intent).setup().get();
        View page = personal.getWindow().getDecorView();
        // Waits until a row's amount line is visible on the tab shown.
        ApiServerRule.pumpUntil(() -> shown(page, R.id.extra_line_2_right) != null);
        assertEquals("€ 90,00", ((android.widget.TextView) shown(page, R.id.extra_line_2_right)).getText().toString());

        View row = shown(page, R.id.extra_line_2_right);        // up to the row of my bid (the other tabs have overflows too)
        // findViewById also checks the view itself, so the climb stops at the first ancestor that
        // holds an overflow button.
        while (row.findViewById(R.id.overflow) == null) {
            row = (View) row.getParent();
        }
        pickInOverflow(row, R.string.delete_one_bid);
        // Deleting from my bids asks for confirmation in a dialog, which appears once the looper
        // has run.
        ApiServerRule.pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();     // Verwijderen
        ApiServerRule.pumpUntil(() -> api.server().store().bidsOf(1002).isEmpty());
        // Once the store is empty, the list drops the row and its amount line is no longer shown.
        ApiServerRule.pumpUntil(() -> shown(page, R.id.extra_line_2_right) == null);
    }

    @Test
    public void theSellerRepliesToABidder() {
        ApiServerRule.logIn(1001, "Jan Peeters");
        SearchResultVipActivity vip = bidsTab(GOLF_TITLE, GOLF);
        // As the seller, Jan finds the email-to-bidder item on the top bid's row.
        pickInOverflow(firstRow(vip, GOLF), R.string.email_to_bidder);
        // startNext shows the activity that the menu item started.
        Activity reply = startNext(vip);
        // The view named sellerName shows the bidder being written to, Marc Dubois.
        assertEquals("Marc Dubois", ((android.widget.TextView) reply.findViewById(R.id.sellerName)).getText().toString());
        ((EditText) reply.findViewById(R.id.text)).setText("Kom gerust kijken.");
        shadowOf(reply).clickMenuItem(R.id.email);
        // Bid 501 is Marc's; the wait rereads this same object, so it passes only once the server
        // adds the reply to it.
        DataStore.Bid marc = api.server().store().bid(501);
        ApiServerRule.pumpUntil(() -> !marc.replies.isEmpty());
        assertEquals("Kom gerust kijken.", marc.replies.get(0));
    }

    @Test
    public void buyItNowOpensThePaymentPage() {
        ApiServerRule.logIn(1001, "Jan Peeters");
        SearchResultVipActivity vip = openFromHome("Racefiets carbon, maat 56");
        page(vip, BIKE, R.id.buy_it_now).performClick();
        // peekNextStartedActivity leaves the intent on the record, so getNextStartedActivity below
        // still finds it.
        ApiServerRule.pumpUntil(() -> shadowOf(vip).peekNextStartedActivity() != null);
        Intent browser = shadowOf(vip).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Buying opens a VIEW intent whose uri ends in /pay/buy_it_now/ followed by the ad id.
        assertTrue(browser.getDataString().endsWith("/pay/buy_it_now/" + BIKE));
    }

    @Test
    public void aCharityAdCountsDownPagesAllBidsAndTheOwnerCannotBid() {
        // Eleven bids, uids 2001 to 2011 at 10000 + uid cents (12001 for 2001); with the one bid
        // the ad had, that makes the 12 waited for below.
        for (int uid = 2001; uid <= 2011; uid++) {
            api.server().store().placeBid(COMICS, uid, 10000 + uid);
        }
        ApiServerRule.logIn(1001, "Jan Peeters");
        SearchResultVipActivity vip = bidsTab(COMICS_TITLE, COMICS);
        // Nog 1d 23: means a day and over 23 hours are left.
        assertTrue(text(vip, COMICS, R.id.timer).startsWith("Nog 1d 23:"));
        ((ViewGroup) page(vip, COMICS, R.id.bids_container)).getChildAt(5).performClick();
        // The click on the container's sixth child opened the list of all bids, which startNext
        // shows.
        Activity all = startNext(vip);
        ListView list = (ListView) all.findViewById(R.id.list);
        ApiServerRule.pumpUntil(() -> {
            list.setSelection(list.getCount() - 1);     // shows the last row, which loads the next page
            // Twelve items means every page of bids has been fetched.
            return vip.getCurrentAd().getBidsController().getItems().size() == 12;
        });
        // Jan owns the comics ad, so the list has no place-bid widget.
        assertEquals(View.GONE, all.findViewById(R.id.place_bid_widget).getVisibility());
    }

    /** The view with that id on the tab shown (the pager keeps the other tabs' views too). */
    private static View shown(View view, int id) {
        // isShown is true only when the view and all its ancestors are visible, so a match on a
        // hidden tab is passed over and the search goes on.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
