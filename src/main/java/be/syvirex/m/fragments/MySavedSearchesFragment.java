/*
 * Shows the saved searches as a list read from a controller taken from the application, with a
 * thin spacer header and a footer naming the address notifications go to. Tapping a row opens
 * search results for that search. Each row also has buttons to add the search to the homepage or
 * to edit it, and an overflow popup whose single entry opens a delete dialog. The fragment
 * registers on the event bus when its view is created and unregisters when the view is destroyed.
 * Controller invalidation redraws the list, and a refresh from the personal page reloads the data
 * only if the page id matches. Snackbars are shown only while the fragment is resumed.
 */
package be.syvirex.m.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.PersonalPageActivity;
import be.syvirex.m.controllers.MySavedSearchesController;
import be.syvirex.m.core.UiMessagesController;
import be.syvirex.m.db.SavedSearches;
import be.syvirex.m.fragments.dialogs.mysavedsearch.DeleteMySavedSearchDialog;
import be.syvirex.m.fragments.dialogs.mysavedsearch.EditMySavedSearchDialog;
import be.syvirex.m.fragments.dialogs.mysavedsearch.MySavedSearchDialogFragment;
import be.syvirex.m.fragments.list.BaseListFragment;
import be.syvirex.m.model.MySavedSearch;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.util.PaginatedBaseAdapter;
import be.syvirex.m.util.UiUtils;
import be.syvirex.m.widget.displayfiltersview.DisplayFiltersView;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.Utils;

public class MySavedSearchesFragment extends BaseListFragment {

    /**
     * Id of the popup's delete entry; onPopupMenuItemSelected matches on it to open the delete
     * dialog.
     */
    public static final int MENU_ID_DELETE = 0x01;

    /**
     * Page number from the "page_id" argument, compared with OptionsItemSelectedEvent.pageId so
     * only this page answers its own refresh; an arguments bundle must be set before onCreate.
     */
    private int pageIndex;
    /**
     * Extra key under which the popup's delete item carries the row position, read back in
     * handleDeletePopupMenuClick.
     */
    private static final String MENU_EXTRA_POSITION = "position";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pageIndex = getArguments().getInt("page_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        fragmentView.findViewById(R.id.root).setTag("my_saved_searches_root");

        getListView().setTag("my_saved_searches_list");
        getListView().setDivider(null);
        this.shadowBelowListShouldBeVisible = false;

        this.noItemsView.setText(R.string.no_saved_searches);

        // Only load items when there is no saved state or when the item controller has no data yet
        if (savedInstanceState == null || getItemsController().getItems() == null) {
            // The controller comes from the application, so after a restore its items may already
            // be present and reloading would only repeat the fetch.
            getItemsController().loadSavedSearches();
        }

        updateUiState();

        // Paired with the unregister in onDestroyView; the onEvent methods below receive the bus
        // events while the view exists.
        MpApplication.getEventBus().register(this);

        return fragmentView;
    }

    @Override
    protected void styleAbsListView(AbsListView listView) {
        ListView lv = (ListView) listView;

        // The same 4 dp value pads both sides and sets the header height, so the gap above the
        // first row matches the side gaps.
        final int padding = Utils.convertDpToPixelInt(4.0F);
        lv.setPadding(padding, lv.getPaddingTop(), padding, lv.getPaddingBottom());

        // The header and footer are added as not selectable, so taps on the spacer or the footer
        // text do not reach item clicks.
        lv.addHeaderView(newListHeaderView(padding), null, false);
        lv.addFooterView(newListFooterView(), null, false);
    }

    @NonNull
    private TextView newListFooterView() {
        final TextView listFooter = new TextView(getContext());
        final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPixelInt(48.0F));
        listFooter.setLayoutParams(layoutParams);
        listFooter.setGravity(Gravity.CENTER);

        final String email = MpApplication.getInstance().getLoggedInUserEmail("e-mail");
        final SpannableString sb = new SpannableString(getString(R.string.notifications_are_sent_to, email));

        final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#828388"));
        // Only the address inside the formatted sentence gets the grey span; e.g. an address found
        // at index 25 with length 12 is coloured over 25..37, and if the text lacks it (-1) no
        // span is set.
        final int index = sb.toString().indexOf(email);
        if (index != -1) {
            sb.setSpan(fcs, index, index + email.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        listFooter.setText(sb);

        // This colour applies to the whole footer text, while the span above still overrides it
        // for the address.
        int textColor = ResourcesCompat.getColor(getResources(), R.color.secondary_text, getActivity().getTheme());
        listFooter.setTextColor(textColor);
        float textSize = getContext().getResources().getDimension(R.dimen.text_small);
        // getDimension already returns pixels, so the unit must be PX; the default unit would
        // scale the size a second time.
        listFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return listFooter;
    }

    @NonNull
    private View newListHeaderView(int padding) {
        View listHeaderPadding = new View(getContext());
        // An empty view whose height equals the side padding, acting only as a top spacer.
        ListView.LayoutParams headerLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding);
        listHeaderPadding.setLayoutParams(headerLayoutParams);
        return listHeaderPadding;
    }

    @Override
    protected ListAdapter newAdapter() {
        return new MySavedSearchesAdapter();
    }

    @Override
    public void onItemClick(int position) {
        MySavedSearch item = getItemsController().getItem(position);

        // The stored url of the search is parsed back into SearchParams, and the extra flag marks
        // the results screen as opened from a saved search.
        final SearchParams searchParams = SearchParams.parse(Uri.parse(item.url));
        final Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
        intent.putExtra("search_params", searchParams);
        intent.putExtra("is_saved_search_screen", true);
        startActivity(intent);
    }

    /**
     * Item count and items come straight from the controller, so a notifyDataSetChanged after the
     * controller changes is enough to redraw. There is no paging, and every item id is 0.
     */
    private class MySavedSearchesAdapter extends PaginatedBaseAdapter {

        protected MySavedSearchesAdapter() {
            super(LayoutInflater.from(getActivity()));
        }

        @Override
        protected View getRealView(final int position, View convertView, ViewGroup parent) {
            MySavedSearchViewsHolder viewHolder;
            // A recycled row reuses the holder kept in its tag, and new rows inflate the layout
            // and store one.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.my_saved_search_list_item, parent, false);
                viewHolder = new MySavedSearchViewsHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MySavedSearchViewsHolder) convertView.getTag();
            }

            // The position is passed in so the overflow click can tell the popup which row it
            // belongs to.
            viewHolder.fillMyWithSavedSearch(getRealItem(position), position);

            return viewHolder.rootView;
        }

        private class MySavedSearchViewsHolder {
            final View rootView;
            final TextView titleView;
            final TextView frequencyView;
            final View editView;
            final View addToHomepageView;
            final DisplayFiltersView displayFiltersView;
            final View overflowMenuView;

            MySavedSearchViewsHolder(View rootView) {
                this.rootView = rootView;
                this.titleView = (TextView) rootView.findViewById(R.id.title);
                this.frequencyView = (TextView) rootView.findViewById(R.id.frequency);
                this.editView = rootView.findViewById(R.id.edit);
                this.addToHomepageView = rootView.findViewById(R.id.add_to_homepage);
                this.displayFiltersView = (DisplayFiltersView) rootView.findViewById(R.id.display_filters);
                this.overflowMenuView = rootView.findViewById(R.id.overflow);
                this.overflowMenuView.setFocusable(false);
            }

            void fillMyWithSavedSearch(final MySavedSearch mySavedSearch, final int position) {
                titleView.setText(mySavedSearch.title);
                fillFrequencyView(mySavedSearch);

                // Listeners are set again on each bind because a recycled row would otherwise
                // still act on the search it showed before.
                addToHomepageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddToHomepageClick(mySavedSearch);
                    }
                });

                editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEditClick(mySavedSearch);
                    }
                });

                overflowMenuView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(v, position);
                    }
                });

                // Increase touchable area of overflow button
                UiUtils.increaseTouchableAreaBy(overflowMenuView, rootView, 50);
            }

            private void fillFrequencyView(MySavedSearch mySavedSearch) {
                MySavedSearch.Frequency frequency = mySavedSearch.getSelectedFrequency();
                // Without a selected frequency, both the frequency and the filters are hidden.
                // Filters appear only when a frequency exists and the filter list is non-null and
                // non-empty.
                if (frequency == null) {
                    frequencyView.setVisibility(View.GONE);
                    displayFiltersView.setVisibility(View.GONE);
                } else {
                    frequencyView.setText(frequency.title);
                    frequencyView.setVisibility(View.VISIBLE);

                    if (mySavedSearch.displayFilters != null && !mySavedSearch.displayFilters.isEmpty()) {
                        displayFiltersView.setDisplayFilters(mySavedSearch.displayFilters);
                        displayFiltersView.setVisibility(View.VISIBLE);
                    } else {
                        displayFiltersView.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected long getRealItemId(int position) {
            return 0;
        }

        @Override
        protected boolean hasNextPage() {
            // All searches arrive in one load, so no next page is reported and loadNextPage does
            // nothing.
            return false;
        }

        @Override
        protected void loadNextPage() {
        }

        @Override
        protected MySavedSearch getRealItem(int position) {
            return getItemsController().getItem(position);
        }

        @Override
        protected int getRealCount() {
            return getItemsController().getItemsCount();
        }
    }

    private void onAddToHomepageClick(MySavedSearch mySavedSearch) {
        // The url is turned into SearchParams and stored under the search's title in local saved
        // searches, then an analytics event is sent.
        Uri url = Uri.parse(mySavedSearch.url);
        SearchParams searchParams = SearchParams.parse(url);
        MpApplication.getStorage().savedSearches().add(mySavedSearch.title, searchParams);

        MpApplication.getGaTracker().sendEvent("PersonalPage", "SavedSearchHomepageAddManual", null, null);
    }

    private void onEditClick(MySavedSearch mySavedSearch) {
        // Opens the edit dialog under its transaction tag and records the start of an edit in
        // analytics.
        MySavedSearchDialogFragment.edit(mySavedSearch).show(getFragmentManager(), EditMySavedSearchDialog.TRANSACTION_TAG);

        MpApplication.getGaTracker().sendBegin("PersonalPage", "SavedSearchEdit", null, null);
    }

    @Override
    protected int getMenuForActionMode() {
        // No action-mode menu is supplied, and onActionItemClicked below handles nothing.
        return -1;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    protected boolean isAdSenseOnZrpEnabled() {
        return false;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the base teardown stops events from reaching the list after its
        // view is gone.
        MpApplication.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    protected MySavedSearchesController getItemsController() {
        return MpApplication.getMySavedSearchesController();
    }

    public void onEvent(MySavedSearchesController.InvalidatedEvent e) {
        notifyDataSetChanged();
    }

    public void onEvent(PersonalPageActivity.OptionsItemSelectedEvent event) {
        // Several pages may share the event, so only a refresh aimed at this page's index reloads
        // the controller.
        if (event.pageId == pageIndex) {
            if (event.itemId == R.id.refresh) {
                MpApplication.getMySavedSearchesController().refresh();
            }
        }
    }

    @Override
    protected void onCreatePopupMenu(Menu popupMenu, int positionInList) {
        MenuItem deletePopupMenuItem = popupMenu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE, R.string.delete);
        // The item's intent serves only as a carrier for the row position, so the later click
        // knows which search to delete.
        Intent intent = new Intent();
        intent.putExtra(MENU_EXTRA_POSITION, positionInList);
        deletePopupMenuItem.setIntent(intent);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ID_DELETE) {
            handleDeletePopupMenuClick(item);
            return true;
        }
        return false;
    }

    private void handleDeletePopupMenuClick(MenuItem item) {
        Intent intent = item.getIntent();
        if (intent != null) {
            int pos = intent.getIntExtra(MENU_EXTRA_POSITION, -1);
            // -1 means the extra was missing. The bound check skips positions the list no longer
            // has, e.g. a popup opened on row 3 after the list shrank to 3 items.
            if (pos != -1 && pos < getItemsController().getItemsCount()) {
                MySavedSearch mySavedSearch = getItemsController().getItem(pos);

                MySavedSearchDialogFragment.delete(mySavedSearch).show(getFragmentManager(), DeleteMySavedSearchDialog.TRANSACTION_TAG);

                // Records the start of a delete in analytics once the dialog is shown.
                MpApplication.getGaTracker().sendBegin("PersonalPage", "SavedSearchDelete", null, null);
            }
        }
    }

    public void onEvent(SavedSearches.AddedEvent addedEvent) {
        // Only a resumed fragment shows the "added to homepage" snackbar, so background pages stay
        // silent.
        if (isResumed()) {
            MpApplication.getUiMessagesController().showSnackbar(getListView(), R.string.search_added_to_homepage, Snackbar.LENGTH_SHORT);
        }
    }

    public void onEvent(UiMessagesController.ShowSnackbarEvent event) {
        // Relays snackbar requests from elsewhere onto this list, again only while resumed.
        if (isResumed()) {
            MpApplication.getUiMessagesController().showSnackbar(getListView(), event.snackbarInfo);
        }
    }
}
