/*
 * Pages through a user's ratings, starting from those the profile already holds. loadNextPage
 * queues a request unless one is pending. A matching received event drops ratings already shown,
 * then appends the rest and stores the server total. A failure records the error and zeroes that
 * total, so hasNextPage turns false. Empty never loads or pages.
 */
package be.syvirex.m.controllers;

import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.UserRatingInfo;
import be.syvirex.m.network.requests.GetUserRatingsRequest;

import java.util.Iterator;
import java.util.List;

import nl.brisabex.android.MpApplication;

/**
 * A controller for displaying user ratings page.
 */
public class UserRatingsController extends MultipageItemsController<UserRatingInfo> {

    /**
     * Uses an empty profile, so the list starts with whatever ratings that profile reports.
     */
    public UserRatingsController() {
        this(UserProfileInfo.empty());
    }

    public UserRatingsController(UserProfileInfo userProfile) {
        this.userProfile = userProfile;
        this.addItems(this.userProfile.getRatings());
    }

    public void loadNextPage() {
        if (!isLoading) {
            isLoading = true;
            GetUserRatingsRequest request = new GetUserRatingsRequest(userProfile.getUid());
            MpApplication.getRequestQueue().add(request);
        }
    }

    public void onEvent(GetUserRatingsRequest.UserRatingsReceivedEvent event) {
        if (event.uid == userProfile.getUid()) {
            // Filters event.ratings in place before adding, so a page that overlaps loaded items
            // adds only the new ratings.
            if (getItems() != null) removeDuplicates(event);
            isLoading = false;
            errorMessage = -1;
            ratingsCountOnServer = event.ratingsCountOnServer;
            this.addItems(event.ratings);
        }
    }

    public void onEvent(GetUserRatingsRequest.GetUserRatingsRequestFailedEvent event) {
        if (event.uid == userProfile.getUid()) {
            isLoading = false;
            errorMessage = event.getUserFriendlyMessage();
            // Zeroing the server count makes hasNextPage false, which stops paging after a
            // failure.
            ratingsCountOnServer = 0;
            notifyInvalidated();
        }
    }

    protected void removeDuplicates(GetUserRatingsRequest.UserRatingsReceivedEvent event) {
        Iterator<UserRatingInfo> iterator = event.ratings.iterator();
        while (iterator.hasNext()) {
            UserRatingInfo info = iterator.next();
            // Uses contains, so UserRatingInfo equality decides what counts as a duplicate.
            if (getItems().contains(info)) iterator.remove();
        }
    }

    @Override
    public void addItems(List<? extends UserRatingInfo> items) {
        super.addItems(items);
    }

    @Override
    public boolean hasNextPage() {
        // With 20 items loaded and 45 on the server this is true; before any response the count is
        // MAX_VALUE, so it is true.
        return getItemsCount() < ratingsCountOnServer;
    }

    //region Public getters

    public UserProfileInfo getUserProfile() {
        return userProfile;
    }

    //endregion

    //region Private fields

    private final UserProfileInfo userProfile;

    private int ratingsCountOnServer = Integer.MAX_VALUE;

    //endregion

    public static class InvalidatedEvent { }

    @Override
    public Object newInvalidatedEvent() {
        return new InvalidatedEvent();
    }

    public static class Empty extends UserRatingsController {
        @Override
        public boolean hasNextPage() {
            return false;
        }

        @Override
        public void loadNextPage() {
        }

        class NeverUsedEvent {
        }

        @Override
        public Object newInvalidatedEvent() {
            // Returns its own event type rather than the parent's InvalidatedEvent.
            return new NeverUsedEvent();
        }
    }
}
