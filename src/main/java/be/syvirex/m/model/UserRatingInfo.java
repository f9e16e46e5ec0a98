package be.syvirex.m.model;

import be.syvirex.m.network.requests.UserProfileRequest;

import java.io.Serializable;
import java.util.Date;

/**
 * Dumb POJO for user rating info.
 */
public class UserRatingInfo implements Serializable {

    /**
     * This is the id of a rating created locally and not yet known by the server.
     * UserProfileInfo.removeLastRatingIfItsNew looks for it.
     */
    public static final int NEW_RATING_ID = -1;

    /**
     * The date of {@link UserRatingInfo} creation
     */
    private Date date;

    /**
     * The message of {@link UserRatingInfo}
     */
    private String message;

    /**
     * The author of {@link UserRatingInfo}
     */
    private UserProfileInfo rater;

    /**
     * The uid of the user the {@link UserRatingInfo} belongs to
     */
    private int rated;

    /**
     * The id of {@link UserRatingInfo}
     */
    private int id;

    /**
     * The email of user to which the rating relates
     */
    private String userEmail;

    private UserRatingInfo(UserProfileRequest.UserProfileResponse.Rating rating) {
        this.date = rating.date;
        this.message = rating.message;
        this.id = rating.id;
        this.rated = rating.rated;
        // The rater is built from the nested response as an incomplete profile. userEmail is not
        // filled from the response and stays null until setUserEmail.
        this.rater = UserProfileInfo.fromNetworkResponse(rating.rater, false);
    }

    /**
     * Creates new rating that is not yet known by the server
     */
    private UserRatingInfo(String message, int ratedId, UserProfileInfo rater) {
        this.message = message;
        this.rated = ratedId;
        this.rater = rater;
        // A local rating is stamped with the device's current time.
        this.date = new Date();
        this.id = NEW_RATING_ID;
    }

    public static UserRatingInfo newRating(String message, int ratedId, UserProfileInfo rater) {
        return new UserRatingInfo(message, ratedId, rater);
    }

    public static UserRatingInfo fromNetworkResponse(UserProfileRequest.UserProfileResponse.Rating response) {
        return new UserRatingInfo(response);
    }

    public Date getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public UserProfileInfo getRater() {
        return rater;
    }

    /**
     * User id of person to whom this rating belonged
     *
     * @return user id
     */
    public int getRated() {
        return rated;
    }

    public int getId() {
        return id;
    }

    /**
     * Email of user to which the rating relates
     *
      * @return Email of user to which the rating relates
     */
    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Email of user to which the rating relates
     *
     * @param userEmail Email of user to which the rating relates
     */
    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use the id alone, so all ratings not yet on the server, with id -1,
        // are equal to one another.
        boolean equal = false;
        if (o instanceof UserRatingInfo) {
            UserRatingInfo other = (UserRatingInfo) o;
            if (this.id == other.id) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // This is consistent with equals, since only the id is compared.
        return id;
    }
}
