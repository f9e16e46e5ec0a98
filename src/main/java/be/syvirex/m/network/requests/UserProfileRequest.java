/*
 * Loads a user's public profile by numeric id with a GET to the profile path. The body is mapped
 * into UserProfileResponse, a Seller extended with the user's ads, ratings and a flag. Success
 * posts a UserProfileReceivedEvent holding the profile info, the ad list and the server's ad
 * count. Failure posts a UserProfileRequestFailedEvent holding the uid, so listeners can tell
 * which profile failed.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.api.model.Seller;
import be.syvirex.m.model.UserProfileInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.Nullable;

public class UserProfileRequest extends BaseRequest<UserProfileRequest.UserProfileResponse> {

    /**
     * @param uid User id
     */
    public UserProfileRequest(int uid) {
        super(Request.Method.GET,
                url("/profile/" + uid),
                null,
                new OkListener(),
                new ErrorListener(uid));
    }

    @Override
    protected Response<UserProfileResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        UserProfileResponse payload = getMapper().readValue(response.data, UserProfileResponse.class);
        return Response.success(payload, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError error) throws IOException {
        return error;
    }

    public static class UserProfileRequestFailedEvent extends RequestFailedEvent {
        public final int uid;

        /**
         * Private, so only this request's listeners create these events.
         */
        private UserProfileRequestFailedEvent(VolleyError error, int uid) {
            super(error);
            this.uid = uid;
        }
    }

    public static class UserProfileReceivedEvent {
        public final UserProfileInfo profile;
        /**
         * A missing advs block gives an empty list, but this is still null when advs is present
         * and its result is null.
         */
        @Nullable public final List<Ad> ads;
        public final int adsCountOnServer;

        private UserProfileReceivedEvent(UserProfileResponse response) {
            this.profile = UserProfileInfo.fromNetworkResponse(response, true);

            if (response.advs == null) {
                this.ads = Collections.emptyList();
                this.adsCountOnServer = 0;
            } else {
                this.ads = response.advs.result;
                // The count is the server's figure and is not derived from the size of the list.
                this.adsCountOnServer = response.advs.count;
            }
        }
    }

    private static class OkListener implements Response.Listener<UserProfileResponse> {

        @Override
        public void onResponse(UserProfileResponse response) {
            UserProfileReceivedEvent event = new UserProfileReceivedEvent(response);
            MpApplication.getEventBus().post(event);
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final int uid;

        private ErrorListener(int uid) {
            this.uid = uid;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            UserProfileRequestFailedEvent event = new UserProfileRequestFailedEvent(error, uid);
            MpApplication.getEventBus().post(event);
        }
    }

    /**
     * getMapper() fills these public fields and nested classes by their JSON key names.
     */
    public static class UserProfileResponse extends Seller {

        public Advs advs;

        public Ratings ratings;

        public int rating_email_required;

        public UserProfileResponse() {
        }

        public static class Ratings {
            public int count;
            public List<Rating> result;
        }

        public static class Advs {
            public int count;
            public List<Ad> result;
        }

        public static class Rating {
            public int id;
            public int rated;
            /**
             * The rater has the same type as the profile itself, so ratings can hold nested
             * profiles.
             */
            public UserProfileResponse rater;
            public Date date;
            public String message;
        }
    }
}
