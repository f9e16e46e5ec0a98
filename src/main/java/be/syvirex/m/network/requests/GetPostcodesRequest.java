/*
 * Looks up postcodes matching text the user typed and posts the matches on the event bus.
 * postcodesUrl puts the input into the query string. The reply is parsed into
 * GetPostcodesResponse, and OkListener posts its list with the original input. A failure is posted
 * together with the same input. Every request is tagged, so earlier lookups can be cancelled as
 * the user keeps typing.
 */
package be.syvirex.m.network.requests;

import android.net.Uri;

import be.syvirex.m.model.PostcodeInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetPostcodesRequest extends BaseRequest<GetPostcodesRequest.GetPostcodesResponse> {

    /**
     * Shared tag set in the constructor, so all pending postcode lookups can be cancelled by tag
     * in one call.
     */
    public static final String TAG = "get_postcodes";

    public GetPostcodesRequest(String userInput) {
        super(Method.GET, postcodesUrl(userInput), null, new OkListener(userInput), new ErrorListener(userInput));
        this.setTag(TAG);
    }

    private static String postcodesUrl(String userInput) {
        // The raw input becomes the percent-encoded query parameter; for example "12 A" is
        // appended as query=12%20A.
        Uri.Builder uriBuilder = Uri.parse(url("/postcode")).buildUpon().appendQueryParameter("query", userInput);

        return uriBuilder.build().toString();
    }

    @Override
    protected Response<GetPostcodesResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        GetPostcodesResponse entity = getMapper().readValue(response.data, GetPostcodesResponse.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    public static class PostcodesReceivedEvent {
        public final String userInput;
        @NotNull
        public final List<PostcodeInfo> postcodes;

        /**
         * A null list from the server is replaced by an immutable empty list, so postcodes is
         * never null.
         */
        public PostcodesReceivedEvent(String userInput, @Nullable List<PostcodeInfo> postcodes) {
            this.userInput = userInput;
            this.postcodes = (postcodes == null ? Collections.<PostcodeInfo>emptyList() : postcodes);
        }
    }

    public static class GetPostcodesResponse {
        public List<PostcodeInfo> result;
    }

    /**
     * Carries the input that failed, so subscribers can compare it with the current text.
     */
    public static class GetPostcodesRequestFailedEvent extends RequestFailedEvent {
        public final String userInput;

        public GetPostcodesRequestFailedEvent(String userInput, VolleyError error) {
            super(error);
            this.userInput = userInput;
        }
    }

    private static class OkListener implements Response.Listener<GetPostcodesResponse> {
        private final String userInput;

        public OkListener(String userInput) {
            super();
            this.userInput = userInput;
        }

        @Override
        public void onResponse(GetPostcodesResponse response) {
            // response.result may be null when the key is absent; the event constructor turns that
            // into an empty list.
            MpApplication.getEventBus().post(new PostcodesReceivedEvent(userInput, response.result));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final String userInput;

        public ErrorListener(String userInput) {
            super();
            this.userInput = userInput;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new GetPostcodesRequestFailedEvent(userInput, volleyError));
        }
    }
}
