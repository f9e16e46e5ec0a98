package be.syvirex.m.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the chosen postcode on the logged-in user's profile, so that placing an ad no longer
 * fails with "postcode_required".
 */
public class AddPostcodeToUserProfileRequest extends BaseRequest<AddPostcodeToUserProfileRequest.AddPostcodeResponse> {

    /**
     * Every request carries this tag, so a retry can cancel the one still queued.
     */
    public static final String TAG = "add_postcode";

    /**
     * @param geonamepcid id of the postcode, as returned by GetPostcodesRequest
     */
    public AddPostcodeToUserProfileRequest(String geonamepcid) {
        super(Method.PUT, url("/my/profile"), requestBody(geonamepcid), new OkListener(geonamepcid), new ErrorListener(geonamepcid));
        setTag(TAG);
    }

    /**
     * The body is {"geonamepcid": "..."}.
     */
    private static String requestBody(String geonamepcid) {
        JSONObject json = new JSONObject();
        try {
            json.put("geonamepcid", geonamepcid);
        } catch (JSONException e) {
            MpApplication.getCrashlytics().logException(e);
        }
        return json.toString();
    }

    @Override
    protected Response<AddPostcodeResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // Any 2xx means the postcode is stored; the body is not read.
        return Response.success(new AddPostcodeResponse(), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    /** Dummy; the response body is not parsed. */
    public static class AddPostcodeResponse {
    }

    public static class PostcodeAddedToUserProfileEvent {
        public final String geonamepcid;

        public PostcodeAddedToUserProfileEvent(String geonamepcid) {
            this.geonamepcid = geonamepcid;
        }
    }

    public static class AddPostcodeRequestFailedEvent extends RequestFailedEvent {
        public final String geonamepcid;

        public AddPostcodeRequestFailedEvent(String geonamepcid, VolleyError error) {
            super(error);
            this.geonamepcid = geonamepcid;
        }
    }

    private static class OkListener implements Response.Listener<AddPostcodeResponse> {
        private final String geonamepcid;

        public OkListener(String geonamepcid) {
            this.geonamepcid = geonamepcid;
        }

        @Override
        public void onResponse(AddPostcodeResponse response) {
            MpApplication.getEventBus().post(new PostcodeAddedToUserProfileEvent(geonamepcid));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final String geonamepcid;

        public ErrorListener(String geonamepcid) {
            this.geonamepcid = geonamepcid;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new AddPostcodeRequestFailedEvent(geonamepcid, volleyError));
        }
    }
}
