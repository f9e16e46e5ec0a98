/*
 * Shows the ads held by the shared MyAdsController as a paginated list and lets the user open,
 * edit, top up or delete them. Event-bus handlers, registered in onCreateView and unregistered in
 * onDestroyView, react to list invalidations, refresh clicks, confirm-dialog clicks and finished
 * ad-detail loads. Editing goes through startRyiOrRequestAdDetails: when an ad lacks update
 * values, a waiting dialog stores the ad id and position, and the AdInvalidatedEvent handler
 * resumes the edit once details arrive. Deletion from the popup menu or action mode goes through a
 * confirmation dialog whose bundle carries list positions to deleteAds. After features are bought,
 * a delayed runnable plus a scroll listener animate the matching row once it is on screen.
 */
package be.syvirex.m.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.activities.MyAdsVipActivity;
import be.syvirex.m.activities.PersonalPageActivity;
import be.syvirex.m.activities.RyiActivity;
import be.syvirex.m.activities.SyiActivity;
import be.syvirex.m.controllers.MyAdsController;
import be.syvirex.m.controllers.TopUpAdController;
import be.syvirex.m.features.AdFeaturesListActivity;
import be.syvirex.m.features.Feature;
import be.syvirex.m.fragments.dialogs.GenericDialogFragment;
import be.syvirex.m.fragments.dialogs.TopUpAdDialogFragment;
import be.syvirex.m.fragments.dialogs.WaitingDialogFragment;
import be.syvirex.m.fragments.list.BaseListOfAdsFragment;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.tracking.ShGaTracker;
import be.syvirex.m.util.AdViewsHolder;
import be.syvirex.m.util.ListViewUtils;
import be.syvirex.m.util.MyAdViewsHolder;
import be.syvirex.m.util.PaginatedBaseAdapter;

import com.ebay.ecg.mobile.common.android.util.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.Nullable;

public class MyAdsFragment extends BaseListOfAdsFragment {

    /**
     * Request code for the edit (RyiActivity) flow; onActivityResult matches it against
     * SyiActivity.RESULT_AD_PLACED and result code 9162.
     */
    private static final int REQUEST_CODE_RYI = 36;
    /**
     * Key used two ways: a single int position in popup-menu intents, and an integer list of
     * positions in the delete-confirmation bundle.
     */
    private static final String EXTRA_AD_POSITIONS = "ad_positions";
    private static final int REQUEST_CODE_VIP = 1;

    /**
     * These ids become popup-menu item ids in onCreatePopupMenu and are compared in
     * onPopupMenuItemSelected.
     */
    public static final int MENU_ID_DELETE = 0;
    public static final int MENU_ID_EDIT = 1;
    public static final int MENU_ID_TOP_UP = 2;
    /**
     * Pending row animation after a purchase; stays non-null until the row is found on screen and
     * animated, so later scrolls keep retrying.
     */
    private AnimateNewFeaturesInfo animateNewFeaturesInfo;
    /**
     * Compared with OptionsItemSelectedEvent.pageId so only the fragment on the matching page
     * reacts to a refresh click.
     */
    private int pageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be set; a missing "page_id" key reads as 0.
        pageIndex = getArguments().getInt("page_id");
        if (savedInstanceState != null) {
            // Restoring the flag lets a restored "wd" dialog still lead back into the edit flow
            // after recreation.
            waitingForAdDetails = savedInstanceState.getBoolean(WAITING_FOR_AD_DETAILS, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        noItemsView.setText(R.string.no_ads);
        getListView().setTag("my_ads_list");
        // Registration is tied to the view's lifetime, so the onEvent handlers below run only
        // while the view exists.
        MpApplication.getEventBus().register(this);
        updateUiState();

        Set<Feature> features = (Set<Feature>) getArguments().getSerializable("features");
        final String adId = getArguments().getString("ad_id");

        // The bought dialog needs both extras, and it appears only on first creation, not again
        // after a configuration change.
        if (features != null && adId != null) {
            if (savedInstanceState == null) {
                showFeaturesBoughtDialog(adId, features);
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        MpApplication.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the controller has no list yet (null); an already loaded list is reused
        // on return.
        if (MpApplication.getMyAdsController().getItems() == null) {
            MpApplication.getMyAdsController().loadMyAds();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(MyAdsController.MyAdsInvalidatedEvent event) {
        notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    public void onEvent(PersonalPageActivity.OptionsItemSelectedEvent event) {
        // Refresh clicks for other pages or other menu items are ignored.
        if (event.pageId == pageIndex && event.itemId == R.id.refresh) {
            MpApplication.getMyAdsController().refresh();
        }
    }

    @Override
    protected MyAdsController getItemsController() {
        return MpApplication.getMyAdsController();
    }

    @Override
    protected ListAdapter newAdapter() {
        return new MyAdsAdapter();
    }

    @Override
    protected int getMenuForActionMode() {
        // Below API 11 no action-mode menu resource is supplied and -1 is returned.
        return Build.VERSION.SDK_INT >= 11 ? R.menu.action_mode_list_fragment_menu : -1;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);
        int checked = getCheckedItemPositions().size();

        // Exactly one checked item gets the singular title; any other count, including 0, uses the
        // formatted plural.
        if (checked == 1) {
            mode.setTitle(getString(R.string.one_ad_checked));
        } else {
            mode.setTitle(getString(R.string.n_ads_checked, checked));
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        boolean done = false;
        if (item.getItemId() == R.id.bulkDeleteOption) {
            // Delete does not act here directly; it goes through the event bus so
            // onEvent(ActionMenuItemClickedEvent) handles it.
            clickOnDeleteActionItem();
            done = true;
        }
        
        return done;
    }

    /**
     * Static, so the delete event can be posted from outside the fragment as well; any registered
     * instance receiving it opens the dialog.
     */
    public static void clickOnDeleteActionItem() {
        MpApplication.getEventBus().post(new ActionMenuItemClickedEvent(R.id.bulkDeleteOption, "ads"));
    }

    @SuppressWarnings("unused")
    public void onEvent(ActionMenuItemClickedEvent event) {
        // The "ads" tag filters out bulk-delete events meant for other lists.
        if (event.tag.equals("ads") && event.menuItemId == R.id.bulkDeleteOption) {
            showDeleteAdConfirmationDialog(getCheckedItemPositions());
        }
    }

    @Override
    protected void onCreatePopupMenu(final Menu menu, final int positionInList) {
        // One Intent carries the row position for every item; onPopupMenuItemSelected reads it
        // back, defaulting to -1 if absent.
        final Intent extraData = new Intent();
        extraData.putExtra(EXTRA_AD_POSITIONS, positionInList);

        // Top-up is offered only when enabled; the order values 1, 2, 3 place top-up, edit and
        // delete in that sequence.
        if (TopUpAdController.isTopUpEnabled()) {
            MenuItem topUp = menu.add(0, MENU_ID_TOP_UP, 1, R.string.top_up);
            topUp.setIntent(extraData);
        }

        MenuItem edit = menu.add(0, MENU_ID_EDIT, 2, R.string.edit_ad);
        edit.setIntent(extraData);

        MenuItem delete = menu.add(0, MENU_ID_DELETE, 3, R.string.delete_one_ad);
        delete.setIntent(extraData);
    }

    @Override
    protected boolean onPopupMenuItemSelected(final MenuItem item) {

        boolean handled = true;

        if (item.getItemId() == MENU_ID_DELETE) {
            int adItem = item.getIntent().getIntExtra(EXTRA_AD_POSITIONS, -1);
            showDeleteAdConfirmationDialog(adItem);

        } else if (item.getItemId() == MENU_ID_EDIT) {

            int adItem = item.getIntent().getIntExtra(EXTRA_AD_POSITIONS, -1);
            startRyiOrRequestAdDetails(adItem);

        } else if (item.getItemId() == MENU_ID_TOP_UP) {

            int adItem = item.getIntent().getIntExtra(EXTRA_AD_POSITIONS, -1);
            startAdFeaturesListActivity(adItem);

        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Edits the ad at once if it already has update values, otherwise fetches its details first
     * and retries when they arrive.
     */
    private void startRyiOrRequestAdDetails(int adItem) {
        Ad ad = MpApplication.getMyAdsController().getItem(adItem);
        if (ad.hasUpdateValues()) {
            // The SyiAd is kept in MpDataModel before RyiActivity starts; onActivityResult reads
            // the same slot later to show the top-up dialog.
            SyiAd syiAd = ad.edit();
            MpDataModel.setSyiAd(syiAd);
            Intent intent = new Intent(getActivity(), RyiActivity.class);
            startActivityForResult(intent, REQUEST_CODE_RYI);
        } else {
            final String TAG_AD_DETAILS = "ad_details";
            WaitingDialogFragment progress = WaitingDialogFragment.newInstance(getString(R.string.downloading_ad_details), TAG_AD_DETAILS, true);
            // The dialog's own arguments are copied first, then ad_id and ad_pos are added, so the
            // values stay with the dialog across recreation.
            Bundle args = new Bundle();
            args.putAll(progress.getArguments());
            args.putString("ad_id", ad.getAdId());
            args.putInt("ad_pos", adItem);
            progress.setArguments(args);
            // The "wd" tag is how onEvent(Ad.AdInvalidatedEvent) finds this dialog again.
            progress.show(getFragmentManager(), "wd");
            MpApplication.getMyAdsController().getAdDetails(ad);
            // The flag tells the AdInvalidatedEvent handler that an edit is in progress.
            waitingForAdDetails = true;
        }
    }

    /**
     * Any AdInvalidatedEvent dismisses the waiting dialog and clears the flag, but the edit
     * continues only when the stored ad id matches the event's and a position was stored.
     */
    @SuppressWarnings("unused")
    public void onEvent(Ad.AdInvalidatedEvent event) {
        final DialogFragment waitingDialog = (DialogFragment) getFragmentManager().findFragmentByTag("wd");
        if (waitingDialog != null && waitingForAdDetails) {
            waitingForAdDetails = false;
            waitingDialog.dismiss();

            String adId = null;
            int adPos = -1;

            if (waitingDialog.getArguments() != null) {
                adId = waitingDialog.getArguments().getString("ad_id");
                adPos = waitingDialog.getArguments().getInt("ad_pos", -1);
            }

            if (adId != null && adId.equals(event.getAdId()) && adPos != -1) {
                Ad ad = MpApplication.getMyAdsController().getItem(adPos);

                // On error, a message dialog is shown. Otherwise the method is called again: with
                // update values present it now opens RyiActivity, without them it starts another
                // wait.
                if (ad.getState() == Ad.State.ERROR) {
                    String message = getString(ad.getUserFriendlyErrorMessage());
                    GenericDialogFragment gd = GenericDialogFragment.newInstance(getString(R.string.edit_ad), message, getString(R.string.ok), null, null);
                    gd.show(getFragmentManager(), null);
                } else {
                    startRyiOrRequestAdDetails(adPos);
                }
            }
        }
    }

    /**
     * Bundle key for the waiting flag, written in onSaveInstanceState and read back in onCreate.
     */
    public static final String WAITING_FOR_AD_DETAILS = "waiting_for_ad_details";
    boolean waitingForAdDetails = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(WAITING_FOR_AD_DETAILS, waitingForAdDetails);
    }

    /**
     * One position gives a title-specific message; any other count uses the plural message. For
     * positions [2, 5], the message is formatted with 2.
     */
    private void showDeleteAdConfirmationDialog(List<Integer> positions) {

        ArrayList<Integer> adsPositions = new ArrayList<>();
        String title;
        String message;


        if (positions.size() == 1) {
            int positionOfAd = positions.get(0);
            adsPositions.add(positionOfAd);
            // Reads the title from the controller's list at that position, so the position must
            // lie within that list.
            Ad adAtPosition = getItemsController().getItems().get(positionOfAd);
            title = getString(R.string.delete_one_ad);
            message = getString(R.string.delete_one_ad_confirmation, adAtPosition.getAdTitle());
        } else {
            adsPositions.addAll(positions);
            title = getString(R.string.delete_many_ads);
            message = getString(R.string.delete_many_ads_confirmation, positions.size());
        }

        Bundle args = new Bundle();
        // The tag "ads" and the positions ride in the dialog bundle, so the PositiveClickEvent
        // handler can tell this dialog apart and know which ads to delete.
        args.putIntegerArrayList(EXTRA_AD_POSITIONS, adsPositions);
        args.putString("tag", "ads");

        GenericDialogFragment dialog = GenericDialogFragment.newInstance(
                title,
                message,
                getString(R.string.delete),
                getString(R.string.cancel),
                args
        );
        dialog.show(getFragmentManager(), "delete_ad_confirmation_dialog");
    }

    /**
     * Wraps one position in a list so single and bulk deletes share one dialog.
     */
    private void showDeleteAdConfirmationDialog(final int item) {
        ArrayList<Integer> positions = new ArrayList<>(1);
        positions.add(item);
        showDeleteAdConfirmationDialog(positions);
    }

    @SuppressWarnings("unused")
    public void onEvent(GenericDialogFragment.PositiveClickEvent event) {
        String tag = event.getBundle().getString("tag");
        // Only confirmations tagged "ads" are handled; after deleting, any open action mode is
        // finished so the selection UI closes.
        if ("ads".equals(tag)) {
            List<Integer> positions = event.getBundle().getIntegerArrayList(EXTRA_AD_POSITIONS);
            deleteAds(positions);
            if (lastActionMode != null) lastActionMode.finish();
        }
    }

    /**
     * Single-item entry used when the detail screen returns RESULT_DELETE_AD.
     */
    private void deleteAd(int item) {
        List<Integer> positions = new ArrayList<>(1);
        positions.add(item);
        deleteAds(positions);
    }

    /**
     * Positions are resolved against a snapshot taken before any delete, so positions [1, 3] still
     * name the ads that were at 1 and 3 even if deleteAd changes the controller's list during the
     * loop.
     */
    private void deleteAds(List<Integer> positions) {
        // 1. make a defensive copy of the collection of ads
        ArrayList<Ad> adsBefore = new ArrayList<>(getItemsController().getItems());

        // 2. delete on backend
        for (Integer position : positions) {
            getListView().setItemChecked(position, false); // remove it from the visual selection
            Ad adToDelete = adsBefore.get(position);
            MpApplication.getMyAdsController().deleteAd(adToDelete);
            // One analytics event is sent per ad as its delete is requested.
            MpApplication.getGaTracker().sendEvent("ads", "DeleteAdSuccess", ShGaTracker.buildFakeEventLabelByArc(), null);
        }

        // 3. report the deletion to Apptentive
        MpApplication.getApptentiveTracker().engage(getActivity(), "ADS_DELETED");
    }

    @Override
    public void onItemClick(int position) {
        // Tapping an ad awaiting payment refreshes the list instead of opening it; other ads open
        // the detail screen, which can return a delete request.
        if (isAwaitingPaymentAd(position)) {
            getItemsController().refresh();
        } else {
            Intent i = new Intent(getActivity(), MyAdsVipActivity.class);
            i.putExtra("ad_index", position);
            startActivityForResult(i, REQUEST_CODE_VIP);
        }
    }

    private void startAdFeaturesListActivity(int position) {
        Ad ad = getItemsController().getItem(position);
        Intent intent = AdFeaturesListActivity.forAd(getActivity(), ad, "PersonalPage");
        // Request code 994 is matched in onActivityResult with result code 9 to show the
        // bought-features dialog.
        startActivityForResult(intent, 994);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The checks are separate ifs, not else-ifs, so each request/result pair is tested on its
        // own; super runs last for all.
        if (requestCode == REQUEST_CODE_VIP && resultCode == MyAdsVipActivity.RESULT_DELETE_AD) {
            int itemIndex = data.getIntExtra("ad_index", -1);
            // A missing index reads as -1, which is logged instead of deleting.
            if (itemIndex == -1) {
                Logger.e("TWH", "Cannot delete my ad: Ad index not found in result", null);
            } else {
                deleteAd(itemIndex);
            }
        }

        if (requestCode == REQUEST_CODE_RYI && resultCode == SyiActivity.RESULT_AD_PLACED) {
            notifyDataSetChanged();
        }

        // Result 9162 from the edit flow refreshes the list, then offers a top-up for the original
        // ad of the SyiAd stored in startRyiOrRequestAdDetails.
        if (requestCode == REQUEST_CODE_RYI && resultCode == 9162) {
            notifyDataSetChanged();
            SyiAd syiAd = MpDataModel.getSyiAd();
            if (syiAd != null) {
                TopUpAdDialogFragment topUpAdDialogFragment = TopUpAdDialogFragment.withParams(syiAd.getOriginalAd().getAdId(), "RYI");

                topUpAdDialogFragment.show(getFragmentManager(), "top_up_dialog");
            }
        }

        // Result 9 from the features list or the detail screen carries "features" and "ad_id"
        // extras for the dialog.
        if (requestCode == 994 && resultCode == 9) {
            showFeaturesBoughtDialog(data);
        }

        if (requestCode == REQUEST_CODE_VIP && resultCode == 9) {
            showFeaturesBoughtDialog(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showFeaturesBoughtDialog(final String adId, final Set<Feature> features) {
        // Nothing is shown without an ad id. On OK, one animation try is made after a delay, and
        // the scroll listener retries whenever a drag or fling ends, in case the row was off
        // screen.
        if (adId != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.ad_features_bought_dialog_title)
                    .setMessage(getFeaturesBoughtConfirmationText(features))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            animateNewFeaturesInfo = new AnimateNewFeaturesInfo(adId, features);
                            animateNewFeaturesDelayed();
                            getListView().setOnScrollListener(animateNewFeaturesListener);
                        }
                    })
                    .show();
        }
    }

    private void showFeaturesBoughtDialog(Intent data) {
        Set<Feature> features = (Set<Feature>) data.getSerializableExtra("features");
        String adId = data.getStringExtra("ad_id");
        showFeaturesBoughtDialog(adId, features);
    }

    /**
     * Retries the pending animation only when scrolling settles after a drag or fling. For
     * TOUCH_SCROLL, then FLING, then IDLE, the IDLE call sees the previous moving state and
     * retries.
     */
    private AbsListView.OnScrollListener animateNewFeaturesListener = new AbsListView.OnScrollListener() {
        private boolean isScrollViewScrolling = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            final boolean isIdle = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            final boolean wasViewDragged = isScrollViewScrolling;
            isScrollViewScrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;

            if (isIdle && wasViewDragged && animateNewFeaturesInfo != null) {
                animateNewFeaturesDelayed();
            }
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            // do nothing;
        }
    };

    /**
     * The 250 ms delay lets the list settle before searching its rows. The runnable checks the
     * pending info again because it may have been cleared in the meantime, and clears it only
     * after a matching row has been animated.
     */
    private void animateNewFeaturesDelayed() {
        if (animateNewFeaturesInfo != null) {
            final ListView listView = getListView();
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (animateNewFeaturesInfo != null) {
                        MyAdViewsHolder viewHolder = findViewsOfAd(listView, animateNewFeaturesInfo.adId);
                        if (viewHolder != null) {
                            viewHolder.animateNewFeatures(animateNewFeaturesInfo.features);
                            animateNewFeaturesInfo = null;
                        }
                    }
                }
            }, 250);
        }
    }

    @Nullable
    private MyAdViewsHolder findViewsOfAd(ListView listView, final String adId) {
        return ListViewUtils.findTagOnScreen(listView, new Function<MyAdViewsHolder, Boolean>() {
            @Override
            public Boolean execute(MyAdViewsHolder tag) {
                return tag.adId.equals(adId);
            }
        }, MyAdViewsHolder.class);
    }

    /**
     * Empty set gives the unknown-error text. A single feature gets a group-specific text for
     * OMHOOG or TOP_AD; any other single group, or several features, keeps the multiple-features
     * text.
     */
    private int getFeaturesBoughtConfirmationText(Set<Feature> features) {
        int confirmationMessage = R.string.multiple_features_bought_confirmation;

        if (features.isEmpty()) {
            confirmationMessage = R.string.unknownError;
        } else if (features.size() <= 1) {
            Feature feature = (Feature) features.toArray()[0];

            if (feature.getGroup() == Feature.Group.OMHOOG) {
                confirmationMessage = R.string.omhoog_bought_confirmation;
            } else if (feature.getGroup() == Feature.Group.TOP_AD) {
                confirmationMessage = R.string.top_ad_bought_confirmation;
            }
        }

        return confirmationMessage;
    }

    private boolean isAwaitingPaymentAd(int position) {
        boolean isAwaitingPayment = false;
        // Positions at or beyond the controller's item count return false instead of reading past
        // the list.
        if (position < getItemsController().getItemsCount()) {
            Ad ad = getItemsController().getItem(position);
            if (ad.getState() == Ad.State.AWAITING_PAYMENT) {
                isAwaitingPayment = true;
            }
        }
        return isAwaitingPayment;
    }

    @Override
    protected boolean isItemSelectable(AdapterView<?> parent, View view, int position, long id) {
        // Ads awaiting payment can't be selected.
        return !isAwaitingPaymentAd(position);
    }

    @Override
    protected void putUiToEmptyState() {
        super.putUiToEmptyState();
        // Puts the no_ads text back after the base empty-state handling.
        noItemsView.setText(R.string.no_ads);
    }

    /**
     * Immutable pair of ad id and bought features, kept until the animation runs.
     */
    private static class AnimateNewFeaturesInfo {
        private final String adId;
        private final Set<Feature> features;

        private AnimateNewFeaturesInfo(String adId, Set<Feature> features) {
            this.adId = adId;
            this.features = features;
        }
    }

    /**
     * Backs the list with the controller's items; loadMyAds serves both the first load and each
     * next page.
     */
    private class MyAdsAdapter extends PaginatedBaseAdapter {

        private MyAdsAdapter() {
            super(LayoutInflater.from(MyAdsFragment.this.getActivity()));
        }

        @Override
        protected boolean hasNextPage() {
            return MpApplication.getMyAdsController().hasNextPage();
        }

        @Override
        protected void loadNextPage() {
            MpApplication.getMyAdsController().loadMyAds();
        }

        @Override
        public int getRealCount() {
            // A list not yet loaded (null) counts as zero rows.
            return getItemsController().getItems() == null ? 0 : getItemsController().getItems().size();
        }

        @Override
        protected Ad getRealItem(final int position) {
            return getItemsController().getItems().get(position);
        }

        @Override
        protected long getRealItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public boolean isEnabled(final int position) {
            // In action mode, ads awaiting payment are disabled; outside it, enablement is left to
            // the base adapter.
            return (lastActionMode == null || !isAwaitingPaymentAd(position))
                    && super.isEnabled(position);
        }

        @Override
        protected View getRealView(final int position, final View convertView, final ViewGroup parent) {
            View v;
            final MyAdViewsHolder holder;

            // Recycled rows reuse the MyAdViewsHolder kept in the view tag, which findViewsOfAd
            // also searches by adId.
            if (convertView == null) {
                v = inflater.inflate(R.layout.my_ad_list_item, parent, false);
                holder = new MyAdViewsHolder(v);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (MyAdViewsHolder) v.getTag();
            }

            final Ad ad = getRealItem(position);

            // Callbacks are bound on every bind, so the overflow click opens the popup menu and
            // the buy click opens the features list for the current position.
            holder.fillWithMyAd(
                    ad,
                    position,
                    getCount(),
                    new AdViewsHolder.OnOverflowMenuClickListener() {
                        @Override
                        public void onOverflowMenuClicked(View v, int position) {
                            showPopupMenu(v, position);
                        }
                    },
                    new AdViewsHolder.OnBuyFeaturesClickListener() {
                        @Override
                        public void onBuyFeaturesClick(int position) {
                            startAdFeaturesListActivity(position);
                        }
                    }
            );

            return v;
        }
    }
}
