/*
 * Marks a conversation as seen with a PUT to /my/conversations/.../last_seen, sending no body.
 * Both listeners are empty, so neither success nor failure reaches the rest of the app.
 */
package be.syvirex.m.network.requests.chat;

import be.syvirex.m.network.requests.BaseRequest;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;

public class UpdateLastSeenRequest extends BaseRequest<UpdateLastSeenRequest.UpdateLastSeenResponse> {

    public UpdateLastSeenRequest(String channelId) {
        super(Request.Method.PUT, lastSeenUrl(channelId), null, new Response.Listener<UpdateLastSeenResponse>() {
            @Override
            public void onResponse(UpdateLastSeenResponse updateLastSeenResponse) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    private static String lastSeenUrl(String channelId) {
        // Every hyphen in channelId becomes a path separator, so "a-b-c" gives
        // /my/conversations/a/b/c/last_seen; replaceAll treats "-" as a regex, which matches only
        // the literal hyphen.
        String lastSeenUrl = "/my/conversations/" + channelId.replaceAll("-", "/") + "/last_seen";
        return url(lastSeenUrl);
    }

    @Override
    protected Response<UpdateLastSeenResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        UpdateLastSeenResponse updateLastSeenResponse = new UpdateLastSeenResponse();
        // A null cache entry means Volley stores nothing for this response.
        return Response.success(updateLastSeenResponse, null);
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    public static class UpdateLastSeenResponse {
    }
}
