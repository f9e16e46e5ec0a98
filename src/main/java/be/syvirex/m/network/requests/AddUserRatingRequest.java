package be.syvirex.m.network.requests;

import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.api.model.BaseResponse;
import be.syvirex.m.model.UserRatingInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a new rating for one user to /profile/{uid}/ratings. Both events carry the uid of the
 * rated profile and the mark (-1, 0 or 1), so subscribers can tell which profile they belong to.
 */
public class AddUserRatingRequest extends BaseRequest<BaseResponse> {

    /**
     * Error code the server sends when the rater's account is too new to rate others.
     */
    public static final String ERROR_CODE_ACCOUNT_TOO_YOUNG = "account_too_young";

    public AddUserRatingRequest(int uid, UserRatingInfo rating) {
        super(Method.POST,
                url("/profile/" + uid + "/ratings"),
                requestBody(rating),
                new OkListener(uid, rating.getRated()), new ErrorListener(uid, rating.getRated()));
        setShouldCache(false);
    }

    /**
     * The body is {"rated": -1|0|1, "message": "...", "email": "..."}; the e-mail is only sent
     * when the rating has one (profiles that require it).
     */
    private static String requestBody(UserRatingInfo rating) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("rated", rating.getRated());
            requestBody.put("message", rating.getMessage());
            if (!TextUtils.isEmpty(rating.getUserEmail())) {
                requestBody.put("email", rating.getUserEmail());
            }
        } catch (JSONException e) {
            Logger.e("TWH", "Cannot encode values to JSON", e);
        }
        return requestBody.toString();
    }

    @Override
    protected Response<BaseResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        BaseResponse entity = getMapper().readValue(response.data, BaseResponse.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    public static class RatingAddedEvent {
        public final int uid;
        /**
         * The mark of the added rating: -1 negative, 0 neutral, 1 positive.
         */
        public final int rated;

        public RatingAddedEvent(int uid, int rated) {
            this.uid = uid;
            this.rated = rated;
        }
    }

    public static class AddRatingRequestFailedEvent extends RequestFailedEvent {
        public final int uid;
        public final int rated;

        public AddRatingRequestFailedEvent(int uid, int rated, VolleyError error) {
            super(error);
            this.uid = uid;
            this.rated = rated;
        }

        @Override
        protected int getUserFriendlyMessage(VolleyError error) {
            // The too-young account message takes the app name; UserProfileActivity formats it.
            if (parseErrorCodes(error).contains(ERROR_CODE_ACCOUNT_TOO_YOUNG)) {
                return R.string.error_message_account_too_young;
            }
            return super.getUserFriendlyMessage(error);
        }
    }

    private static class OkListener implements Response.Listener<BaseResponse> {
        private final int uid;
        private final int rated;

        public OkListener(int uid, int rated) {
            this.uid = uid;
            this.rated = rated;
        }

        @Override
        public void onResponse(BaseResponse response) {
            MpApplication.getEventBus().post(new RatingAddedEvent(uid, rated));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final int uid;
        private final int rated;

        public ErrorListener(int uid, int rated) {
            this.uid = uid;
            this.rated = rated;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new AddRatingRequestFailedEvent(uid, rated, volleyError));
        }
    }
}
