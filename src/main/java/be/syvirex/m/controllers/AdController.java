/*
 * Handles favoriting and loading ad details. Favoriting is optimistic: the flag is set and an
 * AdDetailsUpdatedEvent is posted before the request is queued. The matching failure event shows a
 * toast and reverts the flag with a second update event. detailsRequested tracks ad ids whose
 * detail request is in flight. It stops duplicate requests and blocks invalidation, and it is
 * emptied by update, failure or cancellation events that arrive through the application event bus.
 */
package be.syvirex.m.controllers;

import android.util.Log;
import android.widget.Toast;

import be.syvirex.m.Logger;
import be.syvirex.m.network.requests.AdDetailsRequest;
import be.syvirex.m.network.requests.AddToFavoritesRequest;
import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.RemoveFromFavoritesRequest;

import com.android.volley.Request;

import java.util.HashSet;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class AdController {

    /**
     * Ids of ads with a queued detail request that has not yet been answered or cancelled.
     */
    private Set<String> detailsRequested = new HashSet<>();

    public void favoriteAd(Ad ad) {
        ad.setFavorited(true);

        AdDetailsRequest.AdDetailsUpdatedEvent updateEvent = new AdDetailsRequest.AdDetailsUpdatedEvent(ad,
                Ad.Part.FLAG_FAVORITE);
        MpApplication.getEventBus().post(updateEvent);

        AddToFavoritesRequest request = new AddToFavoritesRequest(ad);
        MpApplication.getRequestQueue().add(request);
    }

    public void unfavoriteAd(Ad ad) {
        ad.setFavorited(false);

        AdDetailsRequest.AdDetailsUpdatedEvent updateEvent = new AdDetailsRequest.AdDetailsUpdatedEvent(ad,
                Ad.Part.FLAG_FAVORITE);
        MpApplication.getEventBus().post(updateEvent);

        Request<RemoveFromFavoritesRequest.RemoveFromFavoritesResponse> request = new RemoveFromFavoritesRequest(ad);
        MpApplication.getRequestQueue().add(request);
    }

    /**
     * Reverts the optimistic favorite to false and posts again, so anything showing the ad picks
     * up the reverted state.
     */
    public void onEvent(AddToFavoritesRequest.AddToFavoritesFailedEvent e) {
        Toast.makeText(MpApplication.getAppContext(), e.getUserFriendlyMessage(),
                Toast.LENGTH_SHORT).show();
        changeFavoriteStateAndNotify(e.ad, false);
    }

    public void onEvent(RemoveFromFavoritesRequest.RemoveFromFavoritesFailedEvent e) {
        Toast.makeText(MpApplication.getAppContext(), e.getUserFriendlyMessage(),
                Toast.LENGTH_SHORT).show();
        changeFavoriteStateAndNotify(e.ad, true);
    }

    private void changeFavoriteStateAndNotify(Ad ad, boolean newStateIsFavorited) {
        ad.setFavorited(newStateIsFavorited);

        AdDetailsRequest.AdDetailsUpdatedEvent event = new AdDetailsRequest.AdDetailsUpdatedEvent(ad,
                Ad.Part.FLAG_FAVORITE);
        MpApplication.getEventBus().post(event);
    }

    /**
     * While an id is pending, a second call only logs. The id leaves the set when an update or
     * failure event for that ad arrives, or when all requests tagged "ad_details" are cancelled.
     */
    public void getAdDetails(String adId) {
        if (detailsRequested.contains(adId)) {
            Logger.i("TWH", "   call is already in progress: " + detailsRequested);
        } else {
            detailsRequested.add(adId);

            AdDetailsRequest request = new AdDetailsRequest(adWithCorrectUrl(adId));
            MpApplication.getRequestQueue().add(request);
        }
    }

    /**
     * Does nothing while details for this ad are pending. Otherwise it marks the ad incomplete,
     * resets its bids and announces the invalidation by ad id.
     */
    public void invalidateAd(Ad ad) {
        if (!detailsRequested.contains(ad.getAdId())) {
            ad.setComplete(false);
            ad.getBidsController().reset();

            Ad.AdInvalidatedEvent event = new Ad.AdInvalidatedEvent(ad.getAdId());
            MpApplication.getEventBus().post(event);
        }
    }

    /**
     * favoriteAd and unfavoriteAd post this same event type, so toggling a favorite also removes
     * that ad's id from the pending set.
     */
    public void onEvent(AdDetailsRequest.AdDetailsUpdatedEvent event) {
        detailsRequested.remove(event.getAd().getAdId());
    }

    public void onEvent(AdDetailsRequest.AdDetailsRequestFailedEvent event) {
        detailsRequested.remove(event.getAd().getAdId());
    }

    private Ad adWithCorrectUrl(String adId) {
        // ad details are always requested from the /advs/:id endpoint
        Ad ad = new Ad(adId);
        ad.setUrl(BaseRequest.url("/advs/" + adId));
        return ad;
    }

    /**
     * A cancellation tagged "ad_details" clears every pending id at once, not just one ad's.
     */
    public void onEvent(BaseRequest.RequestCancelledEvent event) {
        if ("ad_details".equals(event.getTag())) {
            detailsRequested.clear();
            Log.i("TWH", "*** Pending VIP requests are cleared");
        }
    }
}
