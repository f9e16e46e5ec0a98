/*
 * Profile of a user as the app shows it, built only through static factories: from an id and name,
 * a Seller, a bidder User, or a profile network response. isComplete is true only when the
 * response factory is passed true. Ratings from the server are turned into UserRatingInfo in
 * server order. After that, the list and ratingsCountOnServer are kept in step locally:
 * addNewRating puts a rating not yet sent at the front and raises the count, and
 * removeLastRatingIfItsNew undoes this while the front entry still has the new-rating id.
 */
package be.syvirex.m.model;

import be.syvirex.m.api.model.Seller;
import be.syvirex.m.network.requests.UserProfileRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.brisabex.android.datamodel.LocationInfo;

import org.jetbrains.annotations.NotNull;

public class UserProfileInfo implements Serializable {

    /**
     * Integer.MAX_VALUE marks an unknown rating. It stays the default until a Seller or a network
     * response supplies a rating.
     */
    public static final int RATING_UNKNOWN = Integer.MAX_VALUE;

    /**
     * true if profile full info (ratings, member information of member) complete, false otherwise
     */
    private boolean isComplete;
    private int uid;
    private String userName;
    private String userPictureUrl;
    private LocationInfo location;
    private Date registrationDate;

    private int rating = RATING_UNKNOWN;

    /**
     * Stays true unless built from a network response, which sets it from the response's numeric
     * flag.
     */
    private boolean emailRequiredToRate = true;

    private List<UserRatingInfo> ratings;

    /**
     * -1 until setSearchSessionId is called.
     */
    private int searchSessionId = -1;
    /**
     * Integer.MAX_VALUE until a network response sets it; it becomes 0 when the response has no
     * ratings block.
     */
    private int ratingsCountOnServer = Integer.MAX_VALUE;

    /**
     * Private; only empty() uses it, which leaves every field at its default.
     */
    private UserProfileInfo() {
    }

    private UserProfileInfo(int uid, String userName) {
        this.uid = uid;
        this.userName = userName;
        isComplete = false;
    }

    /**
     * Sets the picture URL to an empty string rather than null, and leaves emailRequiredToRate and
     * the ratings at their defaults.
     */
    private UserProfileInfo(Seller seller) {
        this.uid = seller.getUid();
        this.userName = seller.getName();
        this.userPictureUrl = "";
        this.registrationDate = seller.getRegistrationDate();
        this.location = seller.location;
        this.rating = seller.getRating();
        isComplete = false;
    }

    private UserProfileInfo(UserProfileRequest.UserProfileResponse response, boolean complete) {
        this.uid = response.uid;
        this.userName = response.getName();
        this.userPictureUrl = response.photo_url;
        this.registrationDate = response.getRegistrationDate();
        this.location = response.location;
        this.rating = response.getRating();
        // Any non-zero flag means an email is required, and 0 means it is not.
        this.emailRequiredToRate = response.rating_email_required != 0 ? true : false;
        // A missing ratings block means the server has none for this user.
        if (response.ratings != null) {
            fillRatings(response);
        } else {
            this.ratingsCountOnServer = 0;
            // A list of its own, as addNewRating adds to it: rating a user with no ratings yet.
            this.ratings = new ArrayList<UserRatingInfo>();
        }
        isComplete = complete;
    }

    /**
     * Copies only the uid and name, so the bidder's email and encrypted uid are not carried over.
     */
    public static UserProfileInfo ofBidder(User bidder) {
        return ofUserWithIdAndName(bidder.getUid(), bidder.getName());
    }

    public static UserProfileInfo ofUserWithId(int id) {
        return new UserProfileInfo(id);
    }

    public static UserProfileInfo ofUserWithIdAndName(int id, String name) {
        return new UserProfileInfo(id, name);
    }

    public static UserProfileInfo ofSeller(Seller seller) {
        return new UserProfileInfo(seller);
    }

    public static UserProfileInfo fromNetworkResponse(UserProfileRequest.UserProfileResponse response, boolean complete) {
        return new UserProfileInfo(response, complete);
    }

    private UserProfileInfo(int uid) {
        this(uid, null);
    }

    /**
     * The count comes from the response's count field, not from the size of result, so the two can
     * differ. A null result leaves the list empty while the count still applies.
     */
    protected void fillRatings(UserProfileRequest.UserProfileResponse response) {
        this.ratingsCountOnServer = response.ratings.count;
        this.ratings = new ArrayList<UserRatingInfo>();
        if (response.ratings.result != null) {
            for (int i = 0; i < response.ratings.result.size(); i++) {
                // Each rating's rater also becomes an incomplete UserProfileInfo, through the
                // UserRatingInfo response constructor.
                ratings.add(UserRatingInfo.fromNetworkResponse(response.ratings.result.get(i)));
            }
        }
    }

    public static UserProfileInfo empty() {
        return new UserProfileInfo();
    }

    public int getUid() {
        return uid;
    }

    public String getUserPictureUrl() {
        return userPictureUrl;
    }

    public String getUserName() {
        return userName;
    }

    public LocationInfo getLocation() {
        return location;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public int getRating() {
        return rating;
    }

    @NotNull
    public List<UserRatingInfo> getRatings() {
        // Never returns null: a profile without a list gets an empty immutable list, so callers
        // must use addNewRating to add entries.
        return ratings == null ? Collections.<UserRatingInfo>emptyList() : ratings;
    }

    /**
     * Inserts new rating
     * @param newRating new rating
     */
    public void addNewRating(UserRatingInfo newRating) {
        // Profiles not built from a response have no list yet, so one is created on first use.
        if (ratings == null) {
            ratings = new ArrayList<UserRatingInfo>();
        }
        // Inserting at index 0 keeps the newest rating first, which is the position
        // removeLastRatingIfItsNew checks.
        ratings.add(0, newRating);
        ratingsCountOnServer++;
    }

    /**
     * Removes last rating if it is new, does not changes list otherwise.
     * @return true if last rating is new { id == -1 }, false otherwise.
     */
    public boolean removeLastRatingIfItsNew() {
        boolean itWasNew = false;
        if (ratings != null && !ratings.isEmpty()) {
            // Only index 0 is checked, because that is where addNewRating inserts. After one
            // addNewRating that raised the count from 5 to 6, this removes the rating and brings
            // the count back to 5.
            if (ratings.get(0).getId() == UserRatingInfo.NEW_RATING_ID) {
                ratings.remove(0);
                ratingsCountOnServer--;
                itWasNew = true;
            }
        }
        return itWasNew;
    }

    public int getRatingsCountOnServer() {
        return ratingsCountOnServer;
    }

    public int getSearchSessionId() {
        return searchSessionId;
    }

    public void setSearchSessionId(int sessionId) {
        this.searchSessionId = sessionId;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isEmailRequiredToRate() {
        return emailRequiredToRate;
    }
}
