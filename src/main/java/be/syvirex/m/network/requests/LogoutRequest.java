/*
 * Ends the user's session by posting to /user/logout with the session token in the
 * X-TWH-Auth-Token header. The outcome is posted on the event bus as LoggedOutEvent or
 * LogoutFailedEvent. The listeners hold no state, so one static pair serves every instance, and
 * the response body is parsed but not forwarded.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.api.model.LogoutResponse;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.Map;

import nl.brisabex.android.MpApplication;

public class LogoutRequest extends BaseRequest<LogoutResponse> {

    /**
     * Shared by all instances; the posted event carries nothing from the response.
     */
    private static final Response.Listener<LogoutResponse> okListener = new Response.Listener<LogoutResponse>() {
        @Override
        public void onResponse(LogoutResponse response) {
            MpApplication.getEventBus().post(new LoggedOutEvent());
        }
    };

    private static final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new LogoutFailedEvent(volleyError));
        }
    };

    /**
     * Stored after super() and read only when Volley asks for headers while sending.
     */
    private final String token;

    public static final String TAG = "logout";

    public LogoutRequest(String token) {
        super(Method.POST, url("/user/logout"), null, okListener, errorListener);
        this.token = token;
        setShouldCache(false);
        setTag(TAG);
    }

    @Override
    protected Response<LogoutResponse> parseNetworkResponseInner(NetworkResponse networkResponse) throws IOException {
        LogoutResponse logoutResponse = getMapper().readValue(networkResponse.data, LogoutResponse.class);
        // A null cache entry keeps the logout response out of Volley's cache.
        return Response.success(logoutResponse, null);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The token is added on top of whatever headers the base class supplies.
        Map<String, String> map = super.getHeaders();
        map.put("X-TWH-Auth-Token", token);
        return map;
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    //region Events
    public static class LoggedOutEvent {
    }

    public static class LogoutFailedEvent extends RequestFailedEvent {
        public LogoutFailedEvent(VolleyError volleyError) {
            super(volleyError);
        }
    }
    //endregion
}
