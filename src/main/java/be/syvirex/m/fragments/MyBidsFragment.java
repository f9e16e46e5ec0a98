/*
 * Shows the user's bids as a selectable list and lets them delete one bid from a row's popup menu
 * or several from the multi-select action mode. Both paths end in showDeleteBidConfirmationDialog,
 * which opens a GenericDialogFragment carrying the positions and the tag "bids" in its arguments.
 * The positive click comes back as an event-bus event and runs deleteBids. The fragment receives
 * bus events only between onCreateView, where it registers, and onDestroyView, where it
 * unregisters. Data comes from the shared bids controller, and invalidation events just redraw the
 * list.
 */
package be.syvirex.m.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import be.syvirex.m.R;
import be.syvirex.m.activities.MyBidsVipActivity;
import be.syvirex.m.activities.PersonalPageActivity;
import be.syvirex.m.controllers.MyBidsController;
import be.syvirex.m.fragments.dialogs.GenericDialogFragment;
import be.syvirex.m.fragments.list.BaseListOfAdsFragment;
import be.syvirex.m.tracking.ShGaTracker;
import be.syvirex.m.util.AdViewsHolder;
import be.syvirex.m.util.MyBidsViewsHolder;
import be.syvirex.m.util.PaginatedBaseAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class MyBidsFragment extends BaseListOfAdsFragment
{
    private static final int MENU_ID_DELETE = 1;

    private static final String EXTRA_BID_POSITION = "bid_position";

    /**
     * Page number read from the "page_id" argument; refresh events from the hosting page carry a
     * page id and are acted on only when it matches this value.
     */
    private int pageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pageIndex = getArguments().getInt("page_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // A non-null state means the view is being recreated, so a confirmation dialog still
        // registered under the "GenericDialog" tag is dismissed rather than carried over.
        if (savedInstanceState != null) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("GenericDialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        getListView().setTag("my_bids_list");
        adSenseBlock.setTag("adsense_on_my_bids");

        // Pairs with the unregister in onDestroyView, so the event handlers run only while the
        // list view exists.
        MpApplication.getEventBus().register(this);

        updateUiState();

        return rootView;
    }

    @Override
    protected MyBidsController getItemsController()
    {
        return MpApplication.getMyBidsController();
    }

    @Override
    public void onDestroyView()
    {
        MpApplication.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Null items means the bids were never loaded; once a list exists, even an empty one,
        // returning to the screen does not reload it, and refreshing is left to the refresh menu
        // item.
        if (getItemsController().getItems() == null) {
            getItemsController().loadMyBids();
        }
    }

    public void onEvent(PersonalPageActivity.OptionsItemSelectedEvent event) {
        if (event.pageId == pageIndex) {
            if (event.itemId == R.id.refresh) {
                getItemsController().refresh();
            }
        }
    }

    public void onEvent(MyBidsController.MyBidsInvalidatedEvent event)
    {
        notifyDataSetChanged();
    }

    public void onEvent(Ad.AdInvalidatedEvent event)
    {
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position)
    {
        Intent intent = new Intent(getActivity(), MyBidsVipActivity.class);
        // The opened screen receives only the position in the controller's list, under "ad_index",
        // not an ad id.
        intent.putExtra("ad_index", position);
        startActivity(intent);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
    {
        super.onPrepareActionMode(actionMode, menu);

        final int checkedCount = getCheckedItemPositions().size();

        // Exactly one checked row uses the singular title; any other count, including zero, is
        // formatted into the title, e.g. three rows give n_bids_checked with 3.
        if (checkedCount == 1) {
            actionMode.setTitle(getString(R.string.one_bid_checked));
        } else {
            actionMode.setTitle(getString(R.string.n_bids_checked, checkedCount));
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        boolean result = true;

        if (item.getItemId() == R.id.bulkDeleteOption) {
            clickOnDeleteActionItem();
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * The click is posted on the event bus, so it reaches every registered
     * ActionMenuItemClickedEvent handler; the "bids" tag is what this fragment's handler checks
     * before acting.
     */
    public static void clickOnDeleteActionItem() {
        MpApplication.getEventBus().post(
                new ActionMenuItemClickedEvent(R.id.bulkDeleteOption, "bids"));
    }

    public void onEvent(ActionMenuItemClickedEvent event)
    {
        if (event.tag.equals("bids")) {
            switch (event.menuItemId) {
                case R.id.bulkDeleteOption:
                    showDeleteBidConfirmationDialog(getCheckedItemPositions());
                    break;
            }
        }
    }

    @Override
    protected void onCreatePopupMenu(Menu menu, int positionInList)
    {
        MenuItem deleteItem = menu.add(0, MENU_ID_DELETE, 1, R.string.delete_one_bid);
        // The row position rides in an Intent extra on the menu item because
        // onPopupMenuItemSelected receives only the MenuItem.
        Intent extra = new Intent();
        extra.putExtra(EXTRA_BID_POSITION, positionInList);
        deleteItem.setIntent(extra);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem menuItem)
    {
        boolean result = true;

        switch (menuItem.getItemId())
        {
            case MENU_ID_DELETE:
                // If the extra is absent the default of -1 is passed on unchanged.
                int bidPosition = menuItem.getIntent().getIntExtra(EXTRA_BID_POSITION, -1);
                ArrayList<Integer> positions = new ArrayList<Integer>(1);
                positions.add(bidPosition);
                showDeleteBidConfirmationDialog(positions);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    private void showDeleteBidConfirmationDialog(List<Integer> positionsOfAdsToDelete) {
        final int checkedCount = positionsOfAdsToDelete.size();
        // An empty selection shows no dialog. More than one position picks the plural strings with
        // the count, e.g. 4 positions give delete_many_bids_confirmation with 4; exactly one uses
        // the single-bid strings.
        if (checkedCount != 0) {
            String title;
            String body;

            if (checkedCount > 1) {
                title = getString(R.string.delete_many_bids_title);
                body = getString(R.string.delete_many_bids_confirmation, checkedCount);
            }
            else {
                title = getString(R.string.delete_one_bid);
                body = getString(R.string.delete_one_bid_confirmation);
            }

            String no = getString(R.string.cancel);
            String yes = getString(R.string.delete);
            final Bundle args = new Bundle();
            // The positions travel in the dialog's arguments as a new ArrayList, which the bundle
            // requires; the "tag" entry lets the positive-click handler recognise this dialog.
            args.putIntegerArrayList("positions", new ArrayList<Integer>(positionsOfAdsToDelete));
            args.putString("tag", "bids");
            GenericDialogFragment dialog = GenericDialogFragment.newInstance(title, body, yes, no, args);
            // This tag is what onCreateView looks up to dismiss the dialog after recreation.
            dialog.show(getFragmentManager(), "GenericDialog");
        }
    }

    public void onEvent(GenericDialogFragment.PositiveClickEvent event) {
        String tag = event.getBundle().getString("tag");
        // Every registered handler receives each positive click, so only dialogs tagged "bids"
        // lead to deletion.
        if ("bids".equals(tag)) {
            deleteBids(event.getBundle().getIntegerArrayList("positions"));

            // Close the multiselect menu
            if (lastActionMode != null) {
                lastActionMode.finish();
            }
        }
    }

    private void deleteBids(List<Integer> positionsOfAds) {
        // Positions index into a snapshot taken before any deletion, so if deleteBid shrinks the
        // controller's list, later positions still name the ads the user picked; for positions 1
        // and 3 of five ads, the live list would hold a different ad at index 3 after the first
        // removal.
        List<Ad> copy = new ArrayList<Ad>(getItemsController().getItems());

        for (int position : positionsOfAds) {
            // Each deleted row is unchecked so its position does not stay selected.
            getListView().setItemChecked(position, false);

            Ad ad = copy.get(position);
            getItemsController().deleteBid(ad);

            MpApplication.getGaTracker().sendEvent("Bidding", "DeleteBidSuccess", ShGaTracker.buildFakeEventLabelByArc(), null);
        }
    }

    @Override
    protected ListAdapter newAdapter()
    {
        return new MyBidsAdapter();
    }

    @Override
    protected int getMenuForActionMode() {
        // Below Honeycomb no action-mode menu resource is returned; -1 is returned in its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return R.menu.action_mode_list_fragment_menu;
        } else {
            return -1;
        }
    }

    /**
     * Adapter over the controller's bid list; there is no paging, since hasNextPage is always
     * false, and every item id is 0.
     */
    private class MyBidsAdapter extends PaginatedBaseAdapter
    {
        private MyBidsAdapter()
        {
            super(LayoutInflater.from(getActivity()));
        }

        @Override
        protected boolean hasNextPage()
        {
            return false;
        }

        @Override
        protected void loadNextPage()
        {
            getItemsController().loadMyBids();
        }

        @Override
        protected int getRealCount()
        {
            // Before the first load the controller has no list, which counts as zero rows.
            return getItemsController().getItems() == null ? 0 : getItemsController().getItems().size();
        }

        @Override
        protected Ad getRealItem(int position)
        {
            return getItemsController().getItems().get(position);
        }

        @Override
        protected long getRealItemId(int position)
        {
            return 0;
        }

        @Override
        protected View getRealView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call; the convertView argument is not reused.
            View v = inflater.inflate(R.layout.ad_list_item, parent, false);
            MyBidsViewsHolder views = new MyBidsViewsHolder(v);
            v.setTag(views);

            final Ad ad = getRealItem(position);
            views.fillWithMyBid(ad, position, getCount(), new AdViewsHolder.OnOverflowMenuClickListener() {
                @Override
                public void onOverflowMenuClicked(View sender, int position) {
                    showPopupMenu(sender, position);
                }
            });
            // View.setActivated exists only from API 11, so older versions skip it; on newer ones
            // the returned row always starts not activated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                v.setActivated(false);
            }

            return v;
        }

    }

    /**
     * Sorts ads by the user's bid amount, highest first: with lhs bid 50 and rhs bid 80, compare
     * returns 80 - 50 = 30, so the 80 bid is placed first.
     */
    public static class MyBidsComparator implements Comparator<Ad> {
        @Override
        public int compare(Ad lhs, Ad rhs) {
            return rhs.getMyBid().amount - lhs.getMyBid().amount;
        }
    }
}
