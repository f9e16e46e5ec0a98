/*
 * Lists the bids on one ad and lets the user place, delete or answer them. Bid data lives in the
 * BidsController of the shared vipAd in MpDataModel, so the list outlives this fragment. The
 * fragment loads bids only when the controller has none yet, pages through BidsAdapter, and
 * redraws when the bus posts BidsInvalidatedEvent. A logged-out user who bids is sent to
 * LoginActivity with the pending amount, and a LoggedInEvent for the same ad replays that bid.
 * BidPopupMenuCallbacks builds each bid's menu, and the fragment stays on the event bus from
 * onCreate to onDestroy.
 */
package be.syvirex.m.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.LoginActivity;
import be.syvirex.m.activities.ReplyToBidderActivity;
import be.syvirex.m.activities.userprofile.UserProfileActivity;
import be.syvirex.m.api.model.Bid;
import be.syvirex.m.controllers.BidsController;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.fragments.list.BaseListFragment;
import be.syvirex.m.model.User;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.tracking.ShGaTracker;
import be.syvirex.m.util.BidViewsHolder;
import be.syvirex.m.util.PaginatedBaseAdapter;
import be.syvirex.m.util.platform.PlatformUtils;
import be.syvirex.m.widget.PlaceBidWidget;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;

public class BidsFragment extends BaseListFragment implements PlaceBidWidget.PlaceBidCallbacks {

    public static final String TRANSACTION_TAG = "bids_fragment";
    /**
     * Argument keys read in onCreate. EXTRA_AD_ID is also reused inside the login bundle and
     * matched again in the LoggedInEvent handler.
     */
    public static final String EXTRA_AD_ID = "ad_id";
    public static final String EXTRA_MINIMUM_BID = "minimum_bid";
    public static final String EXTRA_SEARCH_SESSION_ID = "search_session_id";
    public static final String EXTRA_AD_OWNER_ID = "ad_owner_id";
    protected PlaceBidWidget placeBidWidget;
    private View shadowBelowMyBidBlockView;
    private TextView listHeaderView;
    private View shadowBelowHeaderView;
    private PlatformUtils.PopupMenuCallbacks bidPopupMenuCallbacks;
    private User loggedInUser;
    private String adId;
    private int minimumBidInCents;
    /**
     * Compared with user ids to decide ownership; stays 0 when the argument is missing.
     */
    private int adOwnerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            // "-1" marks a missing ad id and is rejected just below; the minimum bid and owner id
            // default to 0.
            adId = args.getString(EXTRA_AD_ID, "-1");
            minimumBidInCents = args.getInt(EXTRA_MINIMUM_BID, 0);
            adOwnerId = args.getInt(EXTRA_AD_OWNER_ID, 0);
        }

        if (adId.equals("-1")) {
            throw new IllegalArgumentException("Ad id not found in arguments");
        }

        // Cached here and replaced on each LoggedInEvent, so ownership checks and bidding use the
        // latest login.
        loggedInUser = MpApplication.getInstance().getLoggedInUser();
        // Matched by the unregister in onDestroy; between the two, both onEvent handlers receive
        // posts.
        MpApplication.getEventBus().register(this);
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        shadowBelowMyBidBlockView = rootView.findViewById(R.id.shadow_below_my_bid_block);
        shadowBelowHeaderView = rootView.findViewById(R.id.shadow_below_header);
        listHeaderView = (TextView) rootView.findViewById(R.id.list_header);
        listHeaderView.setText(getString(R.string.vip_bids));

        placeBidWidget = (PlaceBidWidget) rootView.findViewById(R.id.place_bid_widget);
        placeBidWidget.setCallbacks(this);

        // Needs adOwnerId, set in onCreate, and the host activity, from which the contact-bidder
        // Intent is built.
        bidPopupMenuCallbacks = new BidPopupMenuCallbacks(adOwnerId, getActivity());

        // The shared controller keeps its items, so a recreated view shows an already loaded list
        // instead of fetching it again; null means nothing has been loaded yet.
        if (getItemsController().getItems() == null) {
            callApi();
        }

        // context menu is only registered before Honeycomb
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            registerForContextMenu(listHeaderView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, because updateUiState touches placeBidWidget, which
        // onCreateView assigns.
        updateUiState();
    }

    @Override
    protected void updateUiState() {
        super.updateUiState();
        // Owners cannot bid on their own ad, so the widget is hidden for them. A logged-out user
        // still sees it and is sent to login on submit.
        if (isLoggedInUserOwnerOfAd()) {
            placeBidWidget.setVisibility(View.GONE);
        } else {
            placeBidWidget.setVisibility(View.VISIBLE);
        }
        // The widget accepts input only while findNewBid returns null.
        if (getItemsController().findNewBid() == null) {
            placeBidWidget.setEnabled(true);
        } else {
            placeBidWidget.setEnabled(false);
        }
    }

    /**
     * Called by the event bus whenever the controller's bids are invalidated; it redraws from the
     * controller's current items.
     */
    public void onEvent(BidsController.BidsInvalidatedEvent event) {
        notifyDataSetChanged();
    }

    private void callApi() {
        getItemsController().loadBids();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bids;
    }

    @Override
    protected ListAdapter newAdapter() {
        return new BidsAdapter();
    }

    @Override
    protected int getMenuForActionMode() {
        // Returns -1 where the base class asks for a menu resource for action mode. Together with
        // onActionItemClicked returning false and the empty onItemClick, list rows start no action
        // of their own.
        return -1;
    }

    @Override
    protected BidsController getItemsController() {
        // Looked up on every call rather than cached, so the fragment always uses the controller
        // of the vipAd the data model holds at that moment.
        return MpDataModel.getInstance().vipAd.getBidsController();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onItemClick(int i) {

    }

    private class BidsAdapter extends PaginatedBaseAdapter {

        protected BidsAdapter() {
            super(LayoutInflater.from(getActivity()));
        }

        @Override
        protected boolean hasNextPage() {
            return getItemsController().hasNextPage();
        }

        @Override
        protected void loadNextPage() {
            // The call carries no page number, so which page comes next is left to the
            // controller's loadBids.
            callApi();
        }

        @Override
        protected int getRealCount() {
            // Null items, before the first load, count as an empty list.
            return getItemsController().getItems() == null ? 0 : getItemsController().getItems().size();
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are never enabled, so tapping a row does nothing; the bidder area and the
            // overflow button inside the row carry their own listeners.
            return false;
        }

        @Override
        protected Bid getRealItem(int i) {
            return getItemsController().getItems().get(i);
        }

        @Override
        protected long getRealItemId(int i) {
            return getItemsController().getItems().get(i).id;
        }

        @Override
        protected View getRealView(final int position, View convertView, ViewGroup parent) {
            final BidViewsHolder views;
            View rowView = convertView;
            // View-holder reuse: a new row gets a BidViewsHolder stored as its tag, and a recycled
            // row reads it back.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.bid_row_2, parent, false);
                views = new BidViewsHolder(rowView);
                rowView.setTag(views);
            } else {
                views = (BidViewsHolder) rowView.getTag();
            }

            final Bid bid = getRealItem(position);

            // The bidder listener opens that bidder's user profile; the overflow listener is null
            // for bids without menu items.
            views.fillWithBid(bid, getOnOverflowMenuClickListener(position), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserProfileInfo bidderUserProfile = UserProfileInfo.ofBidder(bid.getBidder());

                    Intent startUserProfileActivityIntent = UserProfileActivity.forUser(getActivity(),
                                                                                        bidderUserProfile);
                    startActivity(startUserProfileActivityIntent);
                }
            });

            return rowView;
        }

        private View.OnClickListener getOnOverflowMenuClickListener(final int position) {
            // A row whose bid offers neither delete nor contact gets no listener, so no empty
            // popup can open.
            if (!bidPopupMenuCallbacks.hasMenuItems(position)) {
                return null;
            }
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view, position);
                }
            };
        }
    }

    /**
     * Connects the shared menu rules to this fragment's controller list and its tracked deletion.
     */
    private class BidPopupMenuCallbacks extends BaseBidPopupMenuCallbacks {

        public BidPopupMenuCallbacks(int adOwnerId, Activity activity) {
            super(adOwnerId, activity);
        }

        @Override
        public Bid getBidAtPosition(int positionInList) {
            return getItemsController().getItems().get(positionInList);
        }

        @Override
        public void deleteBid(int bidPositionInList) {
            BidsFragment.this.deleteBid(bidPositionInList);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate, so the destroyed fragment stops receiving bid and
        // login events.
        MpApplication.getEventBus().unregister(this);
    }

    /**
     * The three UI states differ in these views. Content shows the header without shadows, empty
     * hides the header and shows the shadow below the bid block, and waiting shows the header with
     * its shadow.
     */
    @Override
    protected void putUiToContentState() {
        super.putUiToContentState();

        shadowBelowMyBidBlockView.setVisibility(View.GONE);
        listHeaderView.setVisibility(View.VISIBLE);
        shadowBelowHeaderView.setVisibility(View.GONE);
    }

    @Override
    protected void putUiToEmptyState() {
        // The empty message is set before calling super. Owners are told there are no bids, and
        // everyone else, including logged-out users, is invited to bid first.
        if (isLoggedInUserOwnerOfAd()) {
            noItemsView.setText(R.string.no_bids_for_ad_owner);
        } else {
            noItemsView.setText(R.string.vip_place_first_bid);
        }

        super.putUiToEmptyState();

        shadowBelowMyBidBlockView.setVisibility(View.VISIBLE);
        listHeaderView.setVisibility(View.GONE);
        shadowBelowHeaderView.setVisibility(View.GONE);
    }

    @Override
    protected void putUiToWaitingState() {
        super.putUiToWaitingState();

        shadowBelowMyBidBlockView.setVisibility(View.GONE);
        listHeaderView.setVisibility(View.VISIBLE);
        shadowBelowHeaderView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bids_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemHandled;

        // Refresh is delegated to the controller; any other item goes to the base class.
        if (item.getItemId() == R.id.refresh) {
            getItemsController().refresh();
            menuItemHandled = true;
        } else {
            menuItemHandled = super.onOptionsItemSelected(item);
        }

        return menuItemHandled;
    }

    @Override
    protected void onCreatePopupMenu(Menu menu, int positionInList) {
        bidPopupMenuCallbacks.createPopupMenu(menu, positionInList);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem menuItem) {
        // The bid callbacks get the first chance; the base class sees the item only if they return
        // false.
        return bidPopupMenuCallbacks.onPopupMenuItemSelected(menuItem) || super.onPopupMenuItemSelected(menuItem);
    }

    private void deleteBid(int bidPositionToDelete) {
        getItemsController().deleteBid(bidPositionToDelete);
        // The tracking event is sent right after the deletion request is handed to the controller.
        MpApplication.getGaTracker().sendEvent("Bidding", "RejectBidSuccess", ShGaTracker.buildFakeEventLabelByArc(),
                                               null);
    }

    /**
     * Holds the popup menu rules for bids apart from any list. Subclasses supply the bid at a list
     * position and perform the deletion. This class decides which items a bid gets and carries
     * each item's data in an Intent attached to the menu item.
     */
    public abstract static class BaseBidPopupMenuCallbacks implements PlatformUtils.PopupMenuCallbacks {

        /**
         * Item ids within the popup menu; only MENU_ID_DELETE is acted on in
         * onPopupMenuItemSelected.
         */
        public static final int MENU_ID_DELETE = 0;
        public static final int MENU_ID_CONTACT_BIDDER = 1;

        public static final String EXTRA_BID_POSITION = "bid_position";

        private final int adOwnerId;

        private final Activity activity;

        protected BaseBidPopupMenuCallbacks(int adOwnerId, Activity activity) {
            this.adOwnerId = adOwnerId;
            this.activity = activity;
        }

        @Override
        public void createPopupMenu(Menu menu, int positionInList) {
            Bid bid = getBidAtPosition(positionInList);
            if (isDeletable(bid)) {
                addDeleteBidItemToMenu(menu, positionInList);
            }
            if (isContactable(bid)) {
                addContactBidderItemToMenu(menu, positionInList);
            }
        }

        @Override
        public boolean onPopupMenuItemSelected(MenuItem menuItem) {
            boolean menuItemHandled;
            if (menuItem.getItemId() == MENU_ID_DELETE) {
                // The position travels in the Intent extra set by addDeleteBidItemToMenu; -1 comes
                // back only if that extra is missing.
                int bidPosition = menuItem.getIntent().getIntExtra(EXTRA_BID_POSITION, -1);
                deleteBid(bidPosition);
                menuItemHandled = true;
            } else {
                // Other ids, such as the contact item, are reported as not handled, so the caller
                // can fall back.
                menuItemHandled = false;
            }

            return menuItemHandled;
        }

        @Override
        public boolean hasMenuItems(int positionInList) {
            Bid bid = getBidAtPosition(positionInList);
            // Uses the same tests as createPopupMenu, so the overflow button appears only when the
            // menu would have at least one item.
            return isDeletable(bid) || isContactable(bid);
        }

        public abstract Bid getBidAtPosition(int positionInList);

        public abstract void deleteBid(int bidPositionInList);

        /**
         * Protected so that a subclass can change the rule; by default the Bid decides.
         */
        protected boolean isDeletable(Bid bid) {
            return bid.isDeletable();
        }

        /**
         * Only the ad owner may contact a bidder, and never on their own bid. With logged-in id 42
         * and adOwnerId 42, a bid by user 7 is contactable and one by 42 is not; with logged-in id
         * 7, no bid is.
         */
        private boolean isContactable(Bid bid) {
            int loggedInUserId = MpApplication.getInstance().getLoggedInUserId();

            boolean ownerOfAd = loggedInUserId == adOwnerId;

            boolean bidder = loggedInUserId == bid.getBidder().getUid();

            return ownerOfAd && !bidder;
        }

        private void addContactBidderItemToMenu(Menu menu, int positionInList) {
            Bid bid = getBidAtPosition(positionInList);

            // The Intent carries the bid id and bidder name to ReplyToBidderActivity under the
            // extra keys of ReplyToSellerFragment.
            Intent intent = new Intent(activity, ReplyToBidderActivity.class);
            intent.putExtra(ReplyToSellerFragment.EXTRA_BID_ID, bid.id);
            intent.putExtra(ReplyToSellerFragment.EXTRA_RECIPIENT_NAME, bid.getBidder().getName());

            // Order 0 places contact before delete (order 1), even though delete is added first in
            // createPopupMenu.
            MenuItem menuItem = menu.add(0, MENU_ID_CONTACT_BIDDER, 0, R.string.email_to_bidder);
            menuItem.setIntent(intent);
        }

        private void addDeleteBidItemToMenu(Menu menu, int deleteBidPosition) {
            MenuItem deleteBidItem = menu.add(0, MENU_ID_DELETE, 1, R.string.delete_one_bid);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_BID_POSITION, deleteBidPosition);
            deleteBidItem.setIntent(intent);
        }
    }

    @Override
    public void onPlaceBidClick(int amountInCents) {
        placeBid(amountInCents);
    }

    /**
     * The attempt is tracked before the login check, so it also counts when the user is sent to
     * login instead.
     */
    private void placeBid(int bidAmountInCents) {
        MpApplication.getGaTracker().sendEvent("Bidding", "R2SBidAttempt", String.valueOf(adId), null);
        if (checkLogin(bidAmountInCents)) {
            // The entered amount is cleared only when the bid is actually sent to the controller.
            placeBidWidget.setBidAmountText(null);
            getItemsController().placeBid(loggedInUser, adId, bidAmountInCents);
        }
    }

    private boolean checkLogin(int bidAmountInCents) {
        boolean doPlaceBid;
        if (loggedInUser != null) {
            doPlaceBid = true;
        } else {
            // The bundle records why login started, for which ad and with what amount, so the
            // LoggedInEvent handler can replay the bid.
            Bundle bundle = new Bundle();
            bundle.putString("reason_bids_screen", "place_bid");
            bundle.putString(EXTRA_AD_ID, adId);
            bundle.putInt("bid_amount", bidAmountInCents);
            LoginActivity.start(getActivity(), bundle);
            doPlaceBid = false;
        }

        return doPlaceBid;
    }

    public void onEvent(LoginController.LoggedInEvent event) {
        loggedInUser = event.getUser();
        // The ad id check stops a login started from another ad's bid screen from placing a bid
        // here. Without a matching reason, only the cached user is updated, and a missing amount
        // replays as 0.
        if ("place_bid".equals(event.getStringExtra("reason_bids_screen"))
                && adId.equals(event.getStringExtra(EXTRA_AD_ID))) {
            onPlaceBidClick(event.getIntExtra("bid_amount", 0));
        }
    }

    private boolean isLoggedInUserOwnerOfAd() {
        // A logged-out user is never treated as the owner, so the bid widget stays visible for
        // them.
        return loggedInUser != null && loggedInUser.getUid() == adOwnerId;
    }

    @Override
    public int getMinBidInCents() {
        return minimumBidInCents;
    }
}
