/*
 * Shows the user's favourite ads as a paged list and lets them unfavourite one ad from a row's
 * popup menu or several from the multi-select action mode. Both routes go through
 * showUnfavoriteConfirmationDialog, which puts the positions and the tag "unfavorite" in a
 * GenericDialogFragment bundle. The positive click returns on the event bus, and unfavorite
 * removes each ad through the ad controller. Bus handlers are live between registration in
 * onCreateView and unregistration in onDestroyView. Paging, counts and items come from the shared
 * favourites controller, and its invalidation event redraws the list.
 */
package be.syvirex.m.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import be.syvirex.m.R;
import be.syvirex.m.activities.MyFavoritesVipActivity;
import be.syvirex.m.activities.PersonalPageActivity;
import be.syvirex.m.controllers.MyFavoritesController;
import be.syvirex.m.fragments.dialogs.GenericDialogFragment;
import be.syvirex.m.fragments.list.BaseListOfAdsFragment;
import be.syvirex.m.util.AdViewsHolder;
import be.syvirex.m.util.MyFavoriteAdViewsHolder;
import be.syvirex.m.util.PaginatedBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

public class MyFavoritesFragment extends BaseListOfAdsFragment
{
    private static final int MENU_ITEM_UNFAVORITE = 1;

    private static final String EXTRA_AD_POSITIONS = "ad_positions";

    /**
     * Set from the "page_id" argument; refresh events whose page id differs are ignored.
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
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The base layout's empty-list text is replaced with the favourites message.
        noItemsView.setText(R.string.no_favorites);
        getListView().setTag("my_favorites_list");

        MpApplication.getEventBus().register(this);

        // The first page is requested only when nothing has been loaded yet, and this check runs
        // at view creation, not on resume.
        if (getItemsController().getItems() == null) {
            getItemsController().loadNextPage();
        }

        updateUiState();

        return view;
    }

    @Override
    protected ListAdapter newAdapter()
    {
        return new MyFavoritesAdapter();
    }

    @Override
    public void onItemClick(int position)
    {
        Intent intent = new Intent(getActivity(), MyFavoritesVipActivity.class);
        intent.putExtra("ad_index", position);
        startActivity(intent);
    }

    @Override
    protected MyFavoritesController getItemsController()
    {
        return MpApplication.getMyFavoritesController();
    }

    public void onEvent(MyFavoritesController.InvalidatedEvent event)
    {
        notifyDataSetChanged();
    }

    @Override
    public void onDestroyView()
    {
        MpApplication.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    protected int getMenuForActionMode()
    {
        // Always returns the favourites action-mode menu, with no API-level check.
        return R.menu.action_mode_my_favorites_menu;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
    {
        super.onPrepareActionMode(actionMode, menu);

        final int checkedCount = getCheckedItemPositions().size();

        // Exactly one checked ad gets the singular title; any other count, zero included, is
        // formatted into n_ads_checked.
        if (checkedCount == 1) {
            actionMode.setTitle(getString(R.string.one_ad_checked));
        } else {
            actionMode.setTitle(getString(R.string.n_ads_checked, checkedCount));
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
    {
        boolean result = true;

        if (menuItem.getItemId() == R.id.bulk_unfavorite) {
            clickOnUnfavoriteActionItem();
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Posting through the bus lets every registered handler see the click; this fragment acts only
     * on events tagged "favorites".
     */
    public static void clickOnUnfavoriteActionItem() {
        MpApplication.getEventBus().post(
                new ActionMenuItemClickedEvent(R.id.bulk_unfavorite, "favorites"));
    }

    public void onEvent(ActionMenuItemClickedEvent event)
    {
        if (event.tag.equals("favorites")) {
            switch (event.menuItemId) {
                case R.id.bulk_unfavorite:
                    showUnfavoriteConfirmationDialog(getCheckedItemPositions());
                    break;
            }
        }
    }

    @Override
    protected void onCreatePopupMenu(Menu menu, int positionInList)
    {
        MenuItem unfavoriteItem = menu.add(0, MENU_ITEM_UNFAVORITE, 0, R.string.unfavorite);
        Intent extra = new Intent();

        // The position is wrapped in a one-element list so the popup path and the bulk path both
        // give showUnfavoriteConfirmationDialog a list.
        ArrayList<Integer> positions = new ArrayList<Integer>(1);
        positions.add(positionInList);
        extra.putExtra(EXTRA_AD_POSITIONS, positions);
        unfavoriteItem.setIntent(extra);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem menuItem)
    {
        // Any item other than unfavourite returns false, reporting the click as not handled here.
        boolean result = menuItem.getItemId() == MENU_ITEM_UNFAVORITE;
        if (result) {
            ArrayList<Integer> positionsToDelete = menuItem.getIntent().getIntegerArrayListExtra(EXTRA_AD_POSITIONS);
            showUnfavoriteConfirmationDialog(positionsToDelete);
        }
        return result;
    }

    private void showUnfavoriteConfirmationDialog(@NotNull List<Integer> adPositions) {
        String title;
        String body;

        // Only a size of exactly one uses the single-ad strings; every other size, including zero,
        // uses the plural strings with the count, e.g. 2 gives unfavorite_many_ads_confirmation
        // with 2.
        if (adPositions.size() == 1) {
            title = getString(R.string.unfavorite_one_ad);
            body = getString(R.string.unfavorite_one_ad_confirmation);
        }
        else {
            title = getString(R.string.unfavorite_many_ads);
            body = getString(R.string.unfavorite_many_ads_confirmation, adPositions.size());
        }

        String yes = getString(R.string.unfavorite);
        String no = getString(R.string.cancel);
        Bundle bundle = new Bundle();
        // The positive-click handler checks for this "unfavorite" tag, which differs from the
        // "favorites" tag used for the bulk menu event.
        bundle.putString("tag", "unfavorite");
        bundle.putIntegerArrayList(EXTRA_AD_POSITIONS, new ArrayList<Integer>(adPositions));

        GenericDialogFragment dialog = GenericDialogFragment.newInstance(title, body, yes, no, bundle);
        // Shown without a fragment tag, so it cannot later be found by tag.
        dialog.show(getFragmentManager(), null);
    }

    public void onEvent(GenericDialogFragment.PositiveClickEvent event) {
        String tag = event.getBundle().getString("tag");
        if ("unfavorite".equals(tag)) {
            ArrayList<Integer> positions = event.getBundle().getIntegerArrayList(EXTRA_AD_POSITIONS);
            unfavorite(positions);

            // Close the multiselect menu
            if (lastActionMode != null) {
                lastActionMode.finish();
            }
        }
    }

    private void unfavorite(ArrayList<Integer> positions) {
        // Positions refer to a snapshot taken before any ad is unfavourited, so if unfavoriteAd
        // removes ads from the favourites list, later positions still point at the ads that were
        // selected.
        List<Ad> copyOfAdsBeforeDelete = new ArrayList<Ad>(getItemsController().getItems());

        for (int position : positions) {
            // Unfavorite this ad
            Ad ad = copyOfAdsBeforeDelete.get(position);
            MpApplication.getAdController().unfavoriteAd(ad);

            // The analytics label is the ad's id as text.
            MpApplication.getGaTracker().sendEvent("PersonalPage", "WatchlistRemoveSuccess", String.valueOf(ad.getAdId()), null);
        }
    }

    public void onEvent(PersonalPageActivity.OptionsItemSelectedEvent event) {
        if (event.pageId == pageIndex) {
            if (event.itemId == R.id.refresh) {
                getItemsController().refresh();
            }
        }
    }

    /**
     * Paging is driven by the controller: hasNextPage and loadNextPage delegate to it, counts and
     * items are read through it, and every item id is 0.
     */
    private class MyFavoritesAdapter extends PaginatedBaseAdapter
    {
        protected MyFavoritesAdapter()
        {
            super(LayoutInflater.from(getActivity()));
        }

        @Override
        protected boolean hasNextPage()
        {
            return getItemsController().hasNextPage();
        }

        @Override
        protected void loadNextPage()
        {
            getItemsController().loadNextPage();
        }

        @Override
        protected int getRealCount()
        {
            return getItemsController().getItemsCount();
        }

        @Override
        protected Ad getRealItem(int position)
        {
            return getItemsController().getItem(position);
        }

        @Override
        protected long getRealItemId(int position)
        {
            return 0;
        }

        @Override
        protected View getRealView(final int position, View view, ViewGroup parent)
        {
            MyFavoriteAdViewsHolder views;

            // A recycled row already carries its MyFavoriteAdViewsHolder in its tag, so only new
            // rows are inflated; the holder is refilled for the current ad on every call.
            if (view == null) {
                view = inflater.inflate(R.layout.ad_list_item, parent, false);
                views = new MyFavoriteAdViewsHolder(view);
                view.setTag(views);
            }
            else {
                views = (MyFavoriteAdViewsHolder) view.getTag();
            }

            Ad ad = getRealItem(position);
            views.fillWithMyFavoriteAd(ad, position, getCount(), new AdViewsHolder.OnOverflowMenuClickListener() {
                @Override
                public void onOverflowMenuClicked(View sender, int position) {
                    showPopupMenu(sender, position);
                }
            });

            return view;
        }
    }
}
