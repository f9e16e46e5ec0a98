/*
 * Fetches the ratings of one user profile and posts them on the event bus. The user id goes into
 * the path and is kept by both listeners. A successful reply is parsed into
 * GetUserRatingsResponse, and UserRatingsReceivedEvent converts each rating into a UserRatingInfo.
 * A failure is posted with the same user id.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.model.UserRatingInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

public class GetUserRatingsRequest extends BaseRequest<GetUserRatingsRequest.GetUserRatingsResponse> {

    /**
     * Requests /profile/{uid}/ratings; the uid also travels in both events so subscribers can
     * match replies to profiles.
     */
    public GetUserRatingsRequest(int uid) {
        super(Method.GET,
                url("/profile/" + uid + "/ratings"),
                null,
                new OkListener(uid), new ErrorListener(uid));
    }

    @Override
    protected Response<GetUserRatingsResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        GetUserRatingsResponse entity = getMapper().readValue(response.data, GetUserRatingsResponse.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    /**
     * count is the server's total and is not checked against the number of entries in result.
     */
    public static class GetUserRatingsResponse {
        public int count;
        public List<UserProfileRequest.UserProfileResponse.Rating> result;
    }

    public static class UserRatingsReceivedEvent {
        public final int uid;
        public final int ratingsCountOnServer;
        @NotNull
        public final List<UserRatingInfo> ratings;

        /**
         * Converts each entry in order with UserRatingInfo.fromNetworkResponse, and a null result
         * leaves the list empty. Example: a reply with count 25 and 10 entries yields
         * ratingsCountOnServer 25 and a list of 10 ratings.
         */
        private UserRatingsReceivedEvent(int uid, GetUserRatingsResponse response) {
            this.uid = uid;
            this.ratingsCountOnServer = response.count;
            // A new list is built each time, so the event never shares the parsed response's list.
            this.ratings = new ArrayList<>();
            if (response.result != null) {
                for (int i = 0; i < response.result.size(); i++) {
                    ratings.add(UserRatingInfo.fromNetworkResponse(response.result.get(i)));
                }
            }
        }
    }

    /**
     * Keeps the uid so a subscriber can tell whose ratings failed to load.
     */
    public static class GetUserRatingsRequestFailedEvent extends RequestFailedEvent {

        public final int uid;

        public GetUserRatingsRequestFailedEvent(int uid, VolleyError error) {
            super(error);
            this.uid = uid;
        }

    }


    private static class OkListener implements Response.Listener<GetUserRatingsResponse> {
        private final int uid;

        public OkListener(int uid) {
            super();
            this.uid = uid;
        }

        @Override
        public void onResponse(GetUserRatingsResponse response) {
            // The rating conversion runs here, inside the event constructor, when the response is
            // delivered.
            UserRatingsReceivedEvent event = new UserRatingsReceivedEvent(uid, response);
            MpApplication.getEventBus().post(event);
        }

    }

    private static class ErrorListener implements Response.ErrorListener {

        private final int uid;

        public ErrorListener(int uid) {
            super();
            this.uid = uid;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            GetUserRatingsRequestFailedEvent event = new GetUserRatingsRequestFailedEvent(uid, volleyError);
            MpApplication.getEventBus().post(event);
        }
    }
}
