package be.syvirex.m.controllers;

import android.support.annotation.NonNull;

import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.UserRatingInfo;
import be.syvirex.m.network.requests.AddUserRatingRequest;
import be.syvirex.m.network.requests.UserProfileRequest;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

/**
 * The controller for a user profile page.
 */
public class UserProfileController {

    /**
     * Initialize the controller based on initial user profile data we already have here
     * on the client side.
     * @param profile Non-null user profile object with non-null data.
     */
    public UserProfileController(@NonNull UserProfileInfo profile) {
        this.profile = profile;
        // Starts from local completeness, so a complete profile can be shown without waiting for
        // the server.
        state = profile.isComplete() ? State.PROFILE_COMPLETE : State.PROFILE_INCOMPLETE;
    }

    /**
     * Requests user profile from the server.
     */
    public void requestProfile() {
        // Repeated calls while loading are ignored. No event is posted here, so subscribers learn
        // of LOADING only by polling getState.
        if (state != State.LOADING) {
            state = State.LOADING;
            UserProfileRequest request = new UserProfileRequest(profile.getUid());
            MpApplication.getRequestQueue().add(request);
        }
    }

    //region Public getters

    public int getUserFriendlyErrorMessage() {
        return userFriendlyErrorMessage;
    }

    public State getState() {
        return state;
    }

    @NotNull
    public UserProfileInfo getProfile() {
        return profile;
    }

    //endregion

    //region Add new rating methods

    /**
     * Adds new rating to the user profile before the server confirms it, then sends
     * the rating to the server.
     * @param newRating the rating to add
     */
    public void addNewRating(UserRatingInfo newRating) {
        // Optimistic update: the rating is shown and announced before the server answers. A failed
        // request removes it again in the failure handler.
        profile.addNewRating(newRating);
        notifyNewRatingAdded();
        AddUserRatingRequest request = new AddUserRatingRequest(profile.getUid(), newRating);
        MpApplication.getRequestQueue().add(request);
    }

    public void onEvent(AddUserRatingRequest.RatingAddedEvent event) {
        // Events carry the uid of the profile they belong to; events for other profiles on the
        // shared bus are ignored.
        if (event.uid == profile.getUid()) {
            MpApplication.getGaTracker()
                    .sendEvent("UserProfile","UserRatingSuccess",
                            ratingMarkToGaLabel(event.rated), (long)event.rated);
        }
    }

    /**
     * When our new rating request failed we undo everything we did optimistically before
     * and report to subscribers about the problem.
     */
    public void onEvent(AddUserRatingRequest.AddRatingRequestFailedEvent event) {
        if (event.uid == profile.getUid()) {
            // The undo relies on removeLastRatingIfItsNew to decide whether the last rating is
            // still the optimistic one.
            profile.removeLastRatingIfItsNew();
            notifyAddNewRatingFailed(event.getUserFriendlyMessage());
            MpApplication.getGaTracker()
                    .sendEvent("UserProfile","UserRatingFail",
                            ratingMarkToGaLabel(event.rated), (long)event.rated);
        }
    }

    /**
     * Only the sign matters: -3 gives RatingNegative, 0 RatingNeutral, 2 RatingPositive.
     */
    private String ratingMarkToGaLabel(int rating) {
        return (rating < 0) ?
                "RatingNegative" :
                (rating > 0) ?
                        "RatingPositive" :
                        "RatingNeutral";
    }

    //endregion

    //region User profile request handling

    public void onEvent(UserProfileRequest.UserProfileReceivedEvent event) {
        // Only a controller waiting for its own request takes the profile, so an earlier
        // session is never replaced (nor removed while a screen may still show it).
        if (state == State.LOADING && profile.getUid() == event.profile.getUid()) {
            state = State.PROFILE_COMPLETE;
            // State is set and the server profile replaces the local one before notifying, so
            // subscribers read the final data.
            profile = event.profile;
            int searchSessionId = MpApplication.getSearchController()
                    .addSearchSessionFromUserProfile(profile, event.ads, event.adsCountOnServer);
            // The session id is kept on the new profile so removeAdsFromSearchController can
            // release it later.
            profile.setSearchSessionId(searchSessionId);
            notifyInvalidated();
        }
    }

    public void removeAdsFromSearchController() {
        // -1 means no search session was registered for this profile.
        if (profile.getSearchSessionId() != -1) {
            MpApplication.getSearchController().removeSearchSession(profile.getSearchSessionId());
        }
    }

    public void onEvent(UserProfileRequest.UserProfileRequestFailedEvent event) {
        if (profile.getUid() == event.uid) {
            state = State.ERROR;
            userFriendlyErrorMessage = event.getUserFriendlyMessage();
            notifyInvalidated();
        }
    }

    //endregion

    //region Notify/invalidate subscribers when necessary

    private void notifyAddNewRatingFailed(int userFriendlyMessage) {
        // Flags are (added, updated, removed); a failed rating is reported as removed, together
        // with its message.
        InvalidatedEvent event = new InvalidatedEvent(profile.getUid(), false, false, true);
        event.userFriendlyErrorMessage = userFriendlyMessage;
        MpApplication.getEventBus().post(event);
    }

    private void notifyNewRatingAdded() {
        MpApplication.getEventBus()
                .post(new InvalidatedEvent(profile.getUid(), true, false, false));
    }

    private void notifyInvalidated() {
        MpApplication.getEventBus()
                .post(new InvalidatedEvent(profile.getUid(), false, false, false));
    }

    /**
     * This event will be fired by the controller when something changes in it or at it.
     * In this case subscribing clients should update their state according to the new controller
     * data.
     */
    public static class InvalidatedEvent {
        public int uid;
        public final boolean newRatingAdded;
        public final boolean newRatingUpdated;
        public final boolean newRatingRemoved;
        /**
         * -1 means no error message.
         */
        public int userFriendlyErrorMessage = -1;

        public InvalidatedEvent(int uid, boolean newRatingAdded, boolean newRatingUpdated, boolean newRatingRemoved) {
            this.uid = uid;
            this.newRatingAdded = newRatingAdded;
            this.newRatingUpdated = newRatingUpdated;
            this.newRatingRemoved = newRatingRemoved;
        }
    }

    /**
     * This enum defines possible states of a user profile controller. Subscribers can bind
     * to those state to update its state to the latest controller state.
     */
    public enum State {
        LOADING,
        ERROR,
        PROFILE_COMPLETE,
        PROFILE_INCOMPLETE
    }

    //endregion

    //region Private fields

    private int userFriendlyErrorMessage;
    /**
     * The constructor always overwrites this, so ERROR is never seen as an initial state.
     */
    private State state = State.ERROR;
    @NotNull
    private UserProfileInfo profile;

    //endregion

}
