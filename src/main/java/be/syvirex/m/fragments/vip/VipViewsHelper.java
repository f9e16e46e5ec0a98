/*
 * Fills the views of an ad's detail screen from the ad that the owning VipFragment holds: seller
 * details, map, location, attributes, price, title, description and counters. Every setter reads
 * the ad fresh through getAd(), so each call reflects the fragment's current ad and nothing is
 * cached here. It also manages the banners: a widget is added only into an empty inner container.
 * The DFP widget is kept in a field so pause, resume and reload can reach it, and a visibility
 * listener mirrors its visibility onto the outer container. The nested BidsTab puts the bids
 * section into one of four states from the ad's BidsController and, in the content state, inflates
 * one row per shown bid.
 */
package be.syvirex.m.fragments.vip;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.userprofile.UserProfileActivity;
import be.syvirex.m.ads.widget.BaseDfpWidget;
import be.syvirex.m.ads.widget.DfpOnVipWidget;
import be.syvirex.m.ads.widget.VipAdSenseWidgetWithFallback;
import be.syvirex.m.api.model.Bid;
import be.syvirex.m.api.model.Seller;
import be.syvirex.m.controllers.BidsController;
import be.syvirex.m.model.User;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.util.BidViewsHolder;
import be.syvirex.m.util.DateTimeUtils;
import be.syvirex.m.util.ListenableUrlSpan;
import be.syvirex.m.util.NameMapper;
import be.syvirex.m.util.PrefixNameMapper;
import be.syvirex.m.util.UiUtils;
import be.syvirex.m.util.WebUtils;
import be.syvirex.m.util.platform.PlatformUtils;
import be.syvirex.m.widget.GoogleMapView;
import be.syvirex.m.widget.UserPictureView;

import com.ebay.ecg.mobile.common.android.util.Joiner;

import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.utils.DateFormatter;
import nl.brisabex.android.utils.MpUiTextUtils;

/**
 * Stateless apart from the tracked DFP widget, the single BidsTab and the name mapper. The
 * fragment must already hold an ad before any setter runs, because every setter dereferences
 * getAd().
 */
public class VipViewsHelper {

    /**
     * Attribute id that setAttributes matches to render a row with an image instead of text; the
     * annotation marks it as exposed for tests.
     */
    @VisibleForTesting
    public static final String ENERGY_LABEL_ATTRIBUTE_ID = "huis_energie_label";

    /**
     * Most recently created DFP widget, or null until setDfpBanner or
     * reloadDfpBannerAfterPurchaseIntention runs; pause, resume and destroy all check it for null
     * first.
     */
    private DfpOnVipWidget dfpOnVipWidget;

    /**
     * One BidsTab per helper, handed out by bidsTab() so callers always drive the same instance.
     */
    private BidsTab bidsTab = new BidsTab();
    /**
     * Turns an energy label's raw value into a drawable name, which inflateKeyValueRowWithImage
     * then resolves to a resource id.
     */
    private final NameMapper nameMapper;

    /**
     * Bridges the DFP widget's own visibility changes to the layout around it.
     */
    private class DFPVisibilityListener implements BaseDfpWidget.VisibilityListener {
        private final BannerContainers containers;

        private DFPVisibilityListener(BannerContainers containers) {
            this.containers = containers;
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            // Copies the widget's visibility straight onto the outer container, so the whole
            // banner block appears or collapses together with the ad.
            containers.getOuter().setVisibility(visibility);
        }
    }

    /**
     * Pairs an outer banner container with its child container_inner: widgets are added to the
     * inner one, while visibility is applied to the outer one.
     */
    private static class BannerContainers {
        private final ViewGroup outer;
        private final ViewGroup inner;

        private BannerContainers(ViewGroup outer, ViewGroup inner) {
            this.outer = outer;
            this.inner = inner;
        }

        ViewGroup getOuter() {
            return outer;
        }

        ViewGroup getInner() {
            return inner;
        }
    }

    /**
     * Drives the bids section; it reaches the ad and the fragment through the enclosing helper, so
     * it has no state of its own.
     */
    public class BidsTab {

        /**
         * The checks run in a fixed order: an error code other than -1 wins, then a null item list
         * means not loaded, then an empty list, then content. For example, error -1 and null items
         * requests a load and shows the spinner; a later call with three bids shows three rows.
         */
        public void updateUi(View rootView, PlatformUtils.PopupMenuCallbacks popupMenuCallbacks) {
            BidsController bidsController = getAd().getBidsController();

            // Runs before the state choice so the place-bid widget and the ended message are
            // correct even when the bids failed to load.
            if (vipFragment.getAd().isTelevie()) {
                disableBiddingIfAuctionHasEnded(rootView);
            }

            if (bidsController.getErrorMessage() != -1) {
                putUiToErrorState(rootView, bidsController.getErrorMessage());
            } else if (bidsController.getItems() == null) {
                // A load is requested every time this branch is reached; the spinner stays until a
                // later updateUi call sees items or an error.
                bidsController.loadBids();
                putUiToWaitingState(rootView);
            } else if (bidsController.getItems().isEmpty()) {
                putUiToEmptyState(rootView);
            } else {
                putUiToContentState(rootView);
                fillBidsContainer(rootView, popupMenuCallbacks);
            }
        }

        private void disableBiddingIfAuctionHasEnded(View rootView) {
            // The auction counts as ended as soon as its end time is no longer in the future,
            // including the exact end moment.
            boolean auctionHasEnded = !DateTimeUtils.timeIsInFuture(getAd().getAuctionEndTime());
            View placeBidWidget = rootView.findViewById(R.id.place_bid_widget);
            // The owner keeps the widget hidden, as VipFragment hides it for owners.
            placeBidWidget.setVisibility(auctionHasEnded || isLoggedInUserOwnerOfAd() ? View.GONE : View.VISIBLE);
            // The ended message is shown to everyone, owner included, while the bid widget stays
            // hidden for the owner either way.
            View messageView = rootView.findViewById(R.id.auction_has_ended);
            messageView.setVisibility(auctionHasEnded ? View.VISIBLE : View.GONE);
        }

        /**
         * Clears the container first so repeated calls rebuild the rows rather than appending
         * duplicates.
         */
        private void fillBidsContainer(View rootView, PlatformUtils.PopupMenuCallbacks popupMenuCallbacks) {
            ViewGroup bidsContainerView = (ViewGroup) rootView.findViewById(R.id.bids_container);
            if (bidsContainerView != null) {
                bidsContainerView.removeAllViews();
                List<Bid> bids = getAd().getBidsController().getItems();
                if (bids != null) {
                    LayoutInflater inflater = LayoutInflater.from(rootView.getContext());

                    // Caps the rows at VipFragment.MAX_NUMBER_OF_BIDS. With a cap of 5, seven bids
                    // give rows 0 to 4 plus the show-all row, and three bids give three rows and
                    // no show-all row.
                    int lastBidPositionToShowOnVip = Math.min(bids.size(), VipFragment.MAX_NUMBER_OF_BIDS);
                    for (int position = 0; position < lastBidPositionToShowOnVip; position++) {
                        Bid bid = bids.get(position);

                        // Inflated without attaching so the row gets layout params from the
                        // container but is added explicitly below, after it is filled.
                        View rowView = inflater.inflate(R.layout.bid_row_2, bidsContainerView, false);

                        // Because rows start at index 0, the row position equals the bid's index
                        // in the controller's list; that index is what the popup menu callbacks
                        // receive.
                        int positionInList = position;
                        new BidViewsHolder(rowView).fillWithBid(
                                bid,
                                getOverflowMenuClickListener(positionInList, popupMenuCallbacks),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Tapping the bidder opens that bidder's profile screen,
                                        // started from the fragment.
                                        UserProfileInfo bidderProfile = UserProfileInfo.ofBidder(bid.getBidder());
                                        Intent profile = UserProfileActivity.forUser(vipFragment.getActivity(), bidderProfile);
                                        vipFragment.startActivity(profile);
                                    }
                                });

                        bidsContainerView.addView(rowView);
                    }

                    // True only when some bids were left out by the cap.
                    boolean showAllBidsButtonShouldBeVisible = lastBidPositionToShowOnVip < bids.size();
                    if (showAllBidsButtonShouldBeVisible) {
                        addShowAllBidsView(bidsContainerView);
                    }
                }
            }
        }

        /**
         * Returns null when the callbacks report no menu items for that position. Otherwise it
         * returns a listener that shows the platform popup menu anchored on the tapped view for
         * that position.
         */
        private View.OnClickListener getOverflowMenuClickListener(final int positionInList, final
        PlatformUtils.PopupMenuCallbacks popupMenuCallbacks) {
            return !popupMenuCallbacks.hasMenuItems(positionInList) ? null :
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MpApplication.getPlatformUtils().showPopupMenu(vipFragment, v, popupMenuCallbacks, positionInList);
                        }
                    };
        }

        /**
         * Content state: only the bids container is visible. The four state methods toggle the
         * same three views, and each leaves exactly one of them visible.
         */
        public void putUiToContentState(View rootView) {
            if (rootView != null) {
                UiUtils.setVisibility(rootView.findViewById(R.id.bids_container), View.VISIBLE);
                UiUtils.setVisibility(rootView.findViewById(R.id.bids_progress_bar), View.GONE);
                UiUtils.setVisibility(rootView.findViewById(R.id.bids_message_view), View.GONE);
            }
        }

        /**
         * Waiting state: only the progress bar is visible.
         */
        public void putUiToWaitingState(View rootView) {
            if (rootView != null) {
                UiUtils.setVisibility(rootView.findViewById(R.id.bids_container), View.GONE);
                UiUtils.setVisibility(rootView.findViewById(R.id.bids_progress_bar), View.VISIBLE);
                UiUtils.setVisibility(rootView.findViewById(R.id.bids_message_view), View.GONE);
            }
        }

        /**
         * Empty state: only the message view is visible. The owner sees a no-bids message, others
         * are invited to bid first, and an ended auction on a televie ad shows an empty message.
         */
        public void putUiToEmptyState(View rootView) {
            if (rootView != null) {
                String noBidsMessage;
                if (isLoggedInUserOwnerOfAd()) {
                    noBidsMessage = rootView.getContext().getString(R.string.no_bids_for_ad_owner);
                } else {
                    noBidsMessage = rootView.getContext().getString(R.string.vip_place_first_bid);
                }

                // Same end-time test as disableBiddingIfAuctionHasEnded: an end time that is not
                // in the future counts as ended.
                boolean auctionHasEnded = !DateTimeUtils.timeIsInFuture(getAd().getAuctionEndTime());
                if (getAd().isTelevie() && auctionHasEnded) {
                    noBidsMessage = "";
                }

                UiUtils.setVisibility(rootView.findViewById(R.id.bids_container), View.GONE);
                UiUtils.setVisibility(rootView.findViewById(R.id.bids_progress_bar), View.GONE);
                UiUtils.setVisibility(rootView.findViewById(R.id.bids_message_view), View.VISIBLE);
                UiUtils.setText(rootView.findViewById(R.id.bids_message_view), noBidsMessage);
            }
        }

        /**
         * Reuses the empty-state layout and then overwrites its text with the given string
         * resource. The order matters, because putUiToEmptyState sets its own message.
         */
        public void putUiToErrorState(View rootView, int userFriendlyErrorMessage) {
            if (rootView != null) {
                putUiToEmptyState(rootView);

                UiUtils.setText(rootView.findViewById(R.id.bids_message_view), rootView.getContext().getString(userFriendlyErrorMessage));
            }
        }

        /**
         * Appended after the bid rows; a tap hands over to the fragment's show-all handler.
         */
        private void addShowAllBidsView(ViewGroup bidsContainer) {
            View showAllBidsView = LayoutInflater.from(bidsContainer.getContext()).inflate(R.layout.vip_show_all_bids, bidsContainer, false);
            showAllBidsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vipFragment.onShowAllBidsClick();
                }
            });
            bidsContainer.addView(showAllBidsView);
        }
    }

    /**
     * Source of the ad, strings, activity and navigation for every method here.
     */
    private final VipFragment vipFragment;


    public VipViewsHelper(VipFragment vipFragment) {
        this.vipFragment = vipFragment;
        // The mapper is fixed at construction and used only for energy label images.
        this.nameMapper = new PrefixNameMapper();
    }

    public void setUserName(View rootView) {
        UiUtils.setText(rootView.findViewById(R.id.user_name), getAd().getUser().getName());
    }

    /**
     * Passes the seller's photo URL together with a placeholder drawable to the picture view.
     */
    public void setUserPicture(View rootView) {
        UserPictureView userPictureView = (UserPictureView) rootView.findViewById(R.id.user_picture);
        userPictureView.setUserPictureUrl(
                getAd().getUser().photo_url,
                R.drawable.ic_user_picture_placeholder_light_grey_64dp,
                null);
    }

    /**
     * Acts on the outer container only; the widget inside keeps its state.
     */
    private void setDfpContainerVisibility(View rootView, int visibility) {
        rootView.findViewById(R.id.banner_container_outer).setVisibility(visibility);
    }

    /**
     * Hides the DFP block without destroying its widget, so the banner can be shown again later.
     */
    void hideDfpBanner(View rootView) { setDfpContainerVisibility(rootView, View.GONE); }

    /**
     * Only hides the AdSense outer container; the widget stays in the view hierarchy.
     */
    void removeAdSense(View rootView) {
        ((ViewGroup) rootView.findViewById(R.id.adsense_container_outer)).setVisibility(View.GONE);
    }

    /**
     * Expects both the given outer id and container_inner inside it to exist in the layout.
     */
    private BannerContainers findBannerContainers(View rootView, int outerContainerId) {
        ViewGroup outer = (ViewGroup) rootView.findViewById(outerContainerId);
        ViewGroup inner = (ViewGroup) outer.findViewById(R.id.container_inner);
        return new BannerContainers(outer, inner);
    }

    /**
     * The widget is created with the inner container's context, added to it, and given a
     * DFPVisibilityListener so its visibility is reflected on the outer container.
     */
    private DfpOnVipWidget addNewDfpWidget(BannerContainers containers) {
        DfpOnVipWidget result = new DfpOnVipWidget(containers.getInner().getContext());
        containers.getInner().addView(result);

        result.setVisibilityListener(new DFPVisibilityListener(containers), false);

        return result;
    }

    /**
     * Destroys the tracked widget's ad view before removing the container's children; nothing is
     * removed when no widget is tracked.
     */
    private void destroyBannerContainer(ViewGroup container) {
        if (dfpOnVipWidget != null) {
            dfpOnVipWidget.destroyAdView();
            container.removeAllViews();
        }
    }

    /**
     * The empty-container check makes this repeatable: only the first call on a given view creates
     * and loads a banner, and later calls keep it.
     */
    public void setDfpBanner(View rootView) {
        BannerContainers containers = findBannerContainers(rootView, R.id.banner_container_outer);
        if (containers.getInner().getChildCount() == 0) {
            dfpOnVipWidget = addNewDfpWidget(containers);

            dfpOnVipWidget.loadForAd(getAd());
        }
    }

    /**
     * Unlike setDfpBanner, this always produces a fresh banner: any existing one is destroyed, and
     * a new widget is loaded with the purchase intention.
     */
    public void reloadDfpBannerAfterPurchaseIntention(View rootView, String purchaseIntention) {
        BannerContainers containers = findBannerContainers(rootView, R.id.banner_container_outer);
        if (containers.getInner().getChildCount() != 0) {
            destroyBannerContainer(containers.getInner());
        }

        dfpOnVipWidget = addNewDfpWidget(containers);
        dfpOnVipWidget.loadForAd(getAd(), purchaseIntention);
    }

    /**
     * Guarded like setDfpBanner so a banner is added only once per view; the AdSense widget is not
     * kept in a field, so pause and resume do not reach it.
     */
    public void setAdSenseBanner(View rootView) {
        ViewGroup innerContainer =
                (ViewGroup) ((ViewGroup) rootView.findViewById(R.id.adsense_container_outer))
                        .findViewById(R.id.container_inner);

        if (innerContainer.getChildCount() == 0) {
            VipAdSenseWidgetWithFallback adSense = new VipAdSenseWidgetWithFallback(rootView.getContext());
            innerContainer.addView(adSense);
            adSense.load(getAd());
        }
    }

    /**
     * A no-op before any DFP banner has been created.
     */
    public void pauseDfpBanner() {
        if (dfpOnVipWidget != null) {
            dfpOnVipWidget.pause();
        }
    }

    public void resumeDfpBanner() {
        if (dfpOnVipWidget != null) {
            dfpOnVipWidget.resume();
        }
    }

    /**
     * Logs missing coordinates first, then treats latitude and longitude both equal to 0.0 as no
     * location and hides the map. Any other pair, such as 52.37 and 4.89, shows a map image
     * filling the container.
     */
    public void setMap(View view) {
        ViewGroup mapContainer = (ViewGroup) view.findViewById(R.id.map_container);

        checkLocationAndReport();

        Double latitude = getAd().getLatitude();
        Double longitude = getAd().getLongitude();

        if (latitude == 0.0 && longitude == 0.0) {
            mapContainer.setVisibility(View.GONE);
        } else {
            ImageView imageView = new GoogleMapView(view.getContext(), latitude, longitude);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Removes any earlier map so repeated calls keep exactly one map view in the
            // container.
            mapContainer.removeAllViews();
            mapContainer.addView(imageView);
            mapContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only writes to the crash log, for each coordinate that is null when a geolocation object
     * exists; it does not change the UI.
     */
    private void checkLocationAndReport() {
        Ad ad = getAd();
        if (ad.location != null && ad.location.geolocation != null) {
            if (ad.location.geolocation.lat == null) {
                MpApplication.getCrashlytics().log("GEOLOCATION", "Latitude was null for ad: " + getAd().getAdId());
            }
            if (ad.location.geolocation.lon == null) {
                MpApplication.getCrashlytics().log("GEOLOCATION", "Longitude was null for ad: " + getAd().getAdId());
            }
        }
    }

    /**
     * Skipped when the layout has no location block; an empty location is shown as "-".
     */
    public void setLocation(View rootView) {
        View containerView = rootView.findViewById(R.id.location_block);
        if (containerView != null) {
            String locationText = getAd().getFullLocation();
            if (TextUtils.isEmpty(locationText)) {
                locationText = "-";
            }

            UiUtils.setText(containerView.findViewById(R.id.value), locationText);
            ((ImageView) containerView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_location_branded_24dp);
        }
    }

    /**
     * The text is the seller-items string formatted with the seller's name. The block is hidden
     * for the ad's owner, since it links to the owner's own items.
     */
    public void setSellersOtherItems(View view) {
        View otherItemsBlock = view.findViewById(R.id.other_items_block);

        String otherItemsText = String.format(vipFragment.getString(R.string.all_items_of_seller), getAd().getUser().getName());
        UiUtils.setText(otherItemsBlock.findViewById(R.id.value), otherItemsText);

        ((ImageView) otherItemsBlock.findViewById(R.id.icon)).setImageResource(R.drawable.ic_list_branded_24dp);

        UiUtils.setVisibility(otherItemsBlock, isLoggedInUserOwnerOfAd() ? View.GONE : View.VISIBLE);
    }

    /**
     * The block is shown only for an ICAS ad that has a non-empty URL.
     */
    void setWebsiteOnProfileTab(View view) {
        Ad ad = getAd();
        View websiteBlock = view.findViewById(R.id.website_on_profile_block);
        if (websiteBlock != null && ad.isIcasAd() && !TextUtils.isEmpty(ad.getIcasUrl())) {
            UiUtils.setVisibility(websiteBlock, View.VISIBLE);
        } else {
            UiUtils.setVisibility(websiteBlock, View.GONE);
        }
    }

    /**
     * An empty registration date is shown as "-" inside the activeSince string.
     */
    public void setActiveSince(View rootView) {
        String activeSinceDate = getAd().getUser().getFormattedRegistrationDate();
        if (TextUtils.isEmpty(activeSinceDate)) {
            activeSinceDate = "-";
        }

        UiUtils.setText(rootView.findViewById(R.id.active_since), vipFragment.getString(R.string.activeSince, activeSinceDate));
    }

    /**
     * Appends the rating to whatever the name view already holds, so its order relative to
     * setUserName decides what the rating follows.
     */
    public void setRating(View rootView) {
        TextView userNameView = (TextView) rootView.findViewById(R.id.user_name);
        if (userNameView != null) {
            MpUiTextUtils.appendUserRatingStart(userNameView, getAd().getUser().getRating());
        }
    }

    /**
     * False when nobody is logged in or the ad has no user; true only when the two user ids
     * compare equal.
     */
    private boolean isLoggedInUserOwnerOfAd() {
        boolean isOwner = false;
        User loggedInUser = MpApplication.getInstance().getLoggedInUser();
        if (loggedInUser != null) {
            Seller adUser = getAd().getUser();
            if (adUser != null && adUser.getUid() == loggedInUser.getUid()) {
                isOwner = true;
            }
        }
        return isOwner;
    }

    /**
     * The block is hidden when the seller has no phone number; otherwise the number and a call
     * icon are set.
     */
    public void setPhoneNumber(View rootView) {
        View containerView = rootView.findViewById(R.id.phone_number_block);
        if (containerView != null) {
            String phoneNumber = getAd().getUser().getPhoneNumber();
            if (TextUtils.isEmpty(phoneNumber)) {
                UiUtils.setVisibility(containerView, View.GONE);
            } else {
                UiUtils.setText(containerView.findViewById(R.id.value), phoneNumber);
                ((ImageView) containerView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_call_branded_24dp);
            }
        }
    }

    /**
     * An ad id of "0" is displayed as "-".
     */
    public void setAdNumber(View rootView) {
        if (rootView != null) {
            String adId = getAd().getAdId();

            String adIdDisplay = !getAd().getAdId().equals("0") ? String.valueOf(adId) : "-";
            String adNumberText = vipFragment.getString(R.string.ad_number, adIdDisplay);
            UiUtils.setText(rootView.findViewById(R.id.ad_id), adNumberText);
        }
    }

    public void setViewedSince(View rootView) {
        if (rootView != null) {
            // The relative date is lowercased because it is placed inside the viewed_since
            // sentence.
            String startDateText = DateFormatter.getDateRelativeToToday(getAd().getStartDate()).toLowerCase();

            String adViewsText = String.valueOf(getAd().getAdViews());
            // Zero views shows "-" instead of a count.
            if ("0".equals(adViewsText)) {
                adViewsText = "-";
            }

            String placedDateText = vipFragment.getString(R.string.viewed_since, adViewsText, startDateText);
            UiUtils.setText(rootView.findViewById(R.id.viewed_since), placedDateText);
        }
    }

    /**
     * Rebuilds the attribute rows from scratch on each call. With no attributes, both the title
     * and the container are hidden. Otherwise rows are added in list order until
     * maxNumberOfAttributes rows exist: with a maximum of 3 and five attributes, the method
     * returns while handling the fourth.
     */
    public void setAttributes(View view, int maxNumberOfAttributes) {
        LinearLayout attributesView = (LinearLayout) view.findViewById(R.id.attributes_container);

        if (attributesView != null) {
            attributesView.removeAllViews();
            List<Ad.AttributeWithId> attributes = getAd().getAttributes();
            if (attributes == null || attributes.isEmpty()) {
                UiUtils.setVisibility(attributesView, View.GONE);
                UiUtils.setVisibility(view.findViewById(R.id.attributes_title), View.GONE);
            } else {
                UiUtils.setVisibility(view.findViewById(R.id.attributes_title), View.VISIBLE);
                UiUtils.setVisibility(attributesView, View.VISIBLE);

                int attributesShown = 0;
                for (int i = 0; i < attributes.size(); i++) {
                    Ad.AttributeWithId attribute = attributes.get(i);

                    boolean showAttribute =
                            attributesShown < maxNumberOfAttributes;
                    // Returning here ends the whole method, not just the loop; nothing after the
                    // loop needs to run.
                    if (!showAttribute) {
                        return;
                    }

                    String attributeId = attribute.getAttributeId();
                    String attributeName = attribute.getAttribute().title;

                    View rowView;

                    // Energy label rows show an image chosen from the raw value; all other rows
                    // show the joined display values as text.
                    if (ENERGY_LABEL_ATTRIBUTE_ID.equals(attributeId)) {
                        String attributeRawValue = listToString(attribute.getAttribute().getRawValue());
                        rowView = inflateKeyValueRowWithImage(attributesView, attributeName + ":", attributeRawValue);
                    } else {
                        String attributeValue = listToString(attribute.getAttribute().value);
                        rowView = inflateKeyValueRow(attributesView, attributeName + ":", attributeValue);
                    }
                    // Each row is tagged with its attribute id.
                    rowView.setTag(attributeId);
                    attributesView.addView(rowView);
                    // A row is counted even when inflateKeyValueRowWithImage hid it because no
                    // drawable matched.
                    attributesShown++;
                }
            }
        }
    }

    /**
     * Besides showing the block, wires the visit button to open the ad's ICAS URL in an external
     * browser.
     */
    void setWebsiteOnDetailsTab(View rootView) {
        Ad ad = getAd();

        View websiteBlock = rootView.findViewById(R.id.website_block);
        if (websiteBlock != null && ad.isIcasAd() && !TextUtils.isEmpty(ad.getIcasUrl())) {
            websiteBlock.setVisibility(View.VISIBLE);

            View websiteButton = websiteBlock.findViewById(R.id.visit_website);
            websiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the URL at click time from the ad captured when this method ran.
                    WebUtils.openInExternalBrowser(vipFragment.getActivity(), ad.getIcasUrl());
                }
            });
        } else {
            UiUtils.setVisibility(websiteBlock, View.GONE);
        }
    }

    public void setDescription(View rootView) {
        String descriptionText = getAd().getAdDescription();
        UiUtils.setText(rootView.findViewById(R.id.description), descriptionText);
    }

    public void setPrice(View rootView) {
        if (rootView != null) {
            View priceView = rootView.findViewById(R.id.price);

            // The price text is always set, but the view is hidden for televie ads.
            String priceText = getAd().getPriceString();
            UiUtils.setText(priceView, priceText);
            UiUtils.setVisibility(priceView, getAd().isTelevie()? View.GONE : View.VISIBLE);
        }
    }

    public void setBuyItNowButton(View rootView) {
        if (rootView != null) {
            View buyItNowView = rootView.findViewById(R.id.buy_it_now);
            // Shown only when the ad's buy_it_now flag equals 1.
            UiUtils.setVisibility(buyItNowView, getAd().buy_it_now == 1 ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(View rootView) {
        if (rootView != null) {
            UiUtils.setText(rootView.findViewById(R.id.title), getAd().getAdTitle());
        }
    }

    /**
     * Inflates with the activity's inflater and turns URLs in the value into links. Each link
     * click sends an analytics event carrying the target URL.
     */
    private View inflateKeyValueRow(ViewGroup container, String key, String value) {
        View rowView = vipFragment.getActivity().getLayoutInflater().inflate(R.layout.key_value_row_small, container, false);

        ((TextView) rowView.findViewById(R.id.keyText)).setText(key);

        TextView valueView = (TextView) rowView.findViewById(R.id.valueText);
        valueView.setText(value);
        MpUiTextUtils.addLinks(valueView, new ListenableUrlSpan.OnUrlClickListener() {
            @Override
            public void onUrlClick(View widget, String url) {
                MpApplication.getGaTracker().sendEvent("VIP", "ExternalLinkClick", "target=" + url, null);
            }
        });
        return rowView;
    }

    /**
     * Shows the key as text and the value as a drawable looked up by name.
     */
    private View inflateKeyValueRowWithImage(ViewGroup container, String key, String rawValue) {
        Context context = container.getContext();
        View rowView =
                LayoutInflater.from(context).inflate(R.layout.key_value_row_small_image, container, false);
        TextView keyView = (TextView) rowView.findViewById(R.id.keyText);
        keyView.setText(key);

        // getIdentifier returns 0 when no drawable has the mapped name, and in that case the whole
        // row is hidden.
        int resourceId = context.getResources().getIdentifier(nameMapper.map(rawValue), "drawable", context.getPackageName());
        if (resourceId == 0) {
            rowView.setVisibility(View.GONE);
        } else {
            ImageView valueView = (ImageView) rowView.findViewById(R.id.valueImage);
            // Caps the image height at one line of the key text so the image lines up with the
            // label.
            valueView.setMaxHeight(keyView.getLineHeight());
            valueView.setImageResource(resourceId);
            // The image is tagged with the unmapped raw value.
            valueView.setTag(rawValue);
        }

        return rowView;
    }

    /**
     * A null list becomes ""; for example, ["A", "B"] becomes "A, B".
     */
    private String listToString(List<String> list) {
        return list == null ? "" : Joiner.on(", ").join(list);
    }

    /**
     * No caching: each call asks the fragment, so a replaced ad is picked up by the next setter
     * call.
     */
    private Ad getAd() {
        return vipFragment.getAd();
    }

    /**
     * Always the same BidsTab instance, created with the helper.
     */
    public VipViewsHelper.BidsTab bidsTab() {
        return bidsTab;
    }
}
