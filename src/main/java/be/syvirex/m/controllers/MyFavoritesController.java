/*
 * Keeps the user's favourite ads as a paged list and mirrors favourite toggles made elsewhere.
 * Each page load cancels queued "my_favorites" requests first; the received event appends the page
 * and stores the next URL.
 */
package be.syvirex.m.controllers;

import be.syvirex.m.network.requests.AdDetailsRequest;
import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.MyFavoritesRequest;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class MyFavoritesController extends MultipageAdsController {

    /**
     * No hasNextPage() check here, unlike the other lists.
     */
    public void loadNextPage() {
        if (!isLoading) {
            isLoading = true;

            // Cancelling first drops any earlier queued favourites request before the new one is
            // added.
            MpApplication.getRequestQueue().cancelAll("my_favorites");
            if ("first_page".equals(nextPageUrl)) {
                MpApplication.getRequestQueue().add(new MyFavoritesRequest());
            } else {
                MpApplication.getRequestQueue().add(new MyFavoritesRequest(nextPageUrl));
            }
        }
    }

    public void onEvent(MyFavoritesRequest.MyFavoritesReceivedEvent e) {
        addItems(e.ads);
        nextPageUrl = e.nextPageUrl;
        isLoading = false;
        errorMessage = -1;
        notifyInvalidated();
    }

    public void onEvent(MyFavoritesRequest.MyFavoritesRequestFailedEvent e) {
        errorMessage = e.getUserFriendlyMessage();
        isLoading = false;
        nextPageUrl = null;
        notifyInvalidated();
    }

    public void onEvent(BaseRequest.RequestCancelledEvent e) {
        if ("my_favorites".equals(e.getTag())) {
            isLoading = false;
        }
    }

    @Override
    public void onEvent(AdDetailsRequest.AdDetailsUpdatedEvent e) {
        super.onEvent(e);
        // Favouriting an ad elsewhere puts it at the top of this list; unfavouriting removes it.
        if (e.getPart() == Ad.Part.FLAG_FAVORITE) {
            Ad ad = e.getAd();
            if (ad.isFavorited()) {
                addItem(0, ad);
            } else {
                removeItem(ad);
            }
        }
    }

    @Override
    public Object newInvalidatedEvent() {
        return new InvalidatedEvent();
    }

    public void refresh() {
        if (!isLoading) {
            reset();
            loadNextPage();
        }
    }

    public static class InvalidatedEvent {
    }
}
