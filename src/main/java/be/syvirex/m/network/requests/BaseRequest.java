/*
 * Base class for the app's Volley JSON requests, which attaches an auth token, a User-Agent and an
 * app instance id to every call. It makes one 30-second attempt per request, and caching follows
 * an application setting. Parsing is left to subclasses through parseNetworkResponseInner and
 * parseNetworkErrorInner; an IOException from either is logged and reported to Crashlytics instead
 * of escaping. An optional DeliveryListener is called after the normal listeners on success and on
 * error, and also when the request is cancelled. The nested event types let subclasses post
 * request outcomes on the app event bus, and RequestFailedEvent maps a VolleyError to a string
 * resource id for display.
 */
package be.syvirex.m.network.requests;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.api.json.ShObjectMapper;
import be.syvirex.m.api.model.BaseResponse;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.brisabex.android.MpApplication;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseRequest<T> extends JsonRequest<T> {

    /**
     * With zero retries this timeout is the whole time budget of a request.
     */
    public static final int RESPONSE_TIMEOUT_MS = 30000;

    public static final String HEADER_NAME_TOKEN = "X-TWH-Auth-Token";

    public static final String HEADER_INSTANCE_ID = "X-TWH-APP-INSTANCE-ID";

    public static final String GA_TIMING_CATEGORY_NETWORK = "network";

    /**
     * Taken from ShObjectMapper.getInstance() at construction; subclasses reach it only through
     * getMapper().
     */
    private ObjectMapper mapper;

    /**
     * A single listener, replaced by setDeliveryListener; it is called from deliverResponse,
     * deliverError and cancel.
     */
    @Nullable
    private DeliveryListener deliveryListener;

    public BaseRequest(
            int method,
            String url,
            String requestBody,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        Logger.i("TWH-net", url);

        mapper = ShObjectMapper.getInstance();

        // The cache setting is read once when the request is built, so changing it later does not
        // affect requests already constructed.
        setShouldCache(MpApplication.getInstance().isRequestCacheEnabled());
        // Arguments are initial timeout 30000 ms, 0 retries and backoff 1.0, so a slow call fails
        // with a TimeoutError after one try instead of being repeated.
        setRetryPolicy(new DefaultRetryPolicy(RESPONSE_TIMEOUT_MS, 0, 1.0F));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on each call, so a token saved or removed in settings applies to
        // the next request without rebuilding it.
        Map<String, String> headers = new HashMap<>();

        String token = MpApplication.getSettings().getString("token", null);
        // The token header is left out when the stored value is null or empty; User-Agent and
        // instance id are always sent.
        if (!TextUtils.isEmpty(token)) {
            headers.put(HEADER_NAME_TOKEN, token);
        }

        headers.put("User-Agent", getUserAgent());
        headers.put(HEADER_INSTANCE_ID, MpApplication.getInstanceIdentifierSource().getInstanceIdentifier());

        return headers;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // The body is decoded with the platform default charset only when debug logging is on,
        // which avoids the string copy otherwise.
        if (Logger.getLevel() <= Log.DEBUG) {
            String inString = new String(response.data);
            Logger.d("TWH-net", inString);
        }

        Response<T> parsedResponse;
        // Only IOException (for example a Jackson failure) is turned into a generic VolleyError
        // here; runtime exceptions from a subclass are not caught.
        try {
            parsedResponse = parseNetworkResponseInner(response);
        } catch (IOException e) {
            String errorMessage = getErrorMessage(response);
            Logger.e("TWH-net", "Cannot parse network response: " + errorMessage, e);
            MpApplication.getCrashlytics().logException(e);
            parsedResponse = Response.error(new VolleyError("Cannot parse network response"));
        }

        return parsedResponse;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Every network error is logged before the subclass sees it; if the inner parse throws,
        // the original error is returned unchanged.
        String errorMessage = getErrorMessage(volleyError);
        Logger.e("TWH-net", errorMessage, volleyError);

        try {
            volleyError = parseNetworkErrorInner(volleyError);
        } catch (IOException e) {
            Logger.e("TWH-net", "Cannot parse network response: " + errorMessage, e);
            MpApplication.getCrashlytics().logException(e);
        }
        return volleyError;
    }

    /**
     * @return All error codes in a BaseResponse
     */
    public static List<String> parseErrorCodes(VolleyError volleyError) {
        List<String> result = Collections.emptyList();
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            try {
                BaseResponse errorResponse = ShObjectMapper.getInstance().readValue(volleyError.networkResponse.data, BaseResponse.class);
                if (errorResponse.error_codes != null) {
                    result = errorResponse.error_codes;
                }
            } catch (IOException e) {
                Logger.e("TWH-net", "Cannot parse response", e);
            }
        }
        return result;
    }

    /**
     * Construct a URL to this api.
     */
    public static String url(String endpoint) {
        // The two parts are joined with no separator, so callers pass paths that start with "/",
        // such as "/bids/" + id.
        return MpApplication.config().api().endpoint() + endpoint;
    }

    /**
     * For a 404 with body {} in DeleteAdRequest this gives "[404:DeleteAdRequest] {}"; a null
     * response gives status -1 and an empty body.
     */
    private String getErrorMessage(NetworkResponse response) {
        String data = "";
        int statusCode = -1;
        if(response != null) {
            data = response.data==null ? "" : new String(response.data);
            statusCode = response.statusCode;
        }
        return String.format("[%s:%s] %s",statusCode, getClass().getSimpleName(), data);
    }

    /**
     * Same format as the overload above, but read from the error's networkResponse, which is null
     * for timeouts and connection failures.
     */
    private String getErrorMessage(VolleyError volleyError) {
        String data = "";
        int statusCode = -1;
        if(volleyError.networkResponse != null) {
            data = volleyError.networkResponse.data==null ? "" : new String(volleyError.networkResponse.data);
            statusCode = volleyError.networkResponse.statusCode;
        }
        return String.format("[%s:%s] %s",statusCode, getClass().getSimpleName(), data);
    }

    @Override
    public void cancel() {
        // Volley's own cancel runs first; the event is posted only for String tags, such as
        // "categories" or "delete_bid".
        super.cancel();

        Object tag = getTag();
        if (tag instanceof String) {
            MpApplication.getEventBus().post(new RequestCancelledEvent((String) tag));
        }

        if (deliveryListener != null) {
            // The delivery listener gets null here, so it cannot tell a cancel apart from a
            // successful response whose value is null.
            deliveryListener.onDelivered(this, null);
        }

        Logger.d("TWH-net", "Request cancelled, tag = " + tag);
    }

    public static class RequestCancelledEvent {
        private final String tag;

        public RequestCancelledEvent(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * userFriendlyMessageId holds a string resource id; it is either passed in or derived from the
     * error, and it can be replaced later.
     */
    public static class RequestFailedEvent {
        private final VolleyError error;

        private int userFriendlyMessageId;

        public RequestFailedEvent(VolleyError error, int userFriendlyMessageId) {
            this.error = error;

            this.userFriendlyMessageId = userFriendlyMessageId;
        }

        public RequestFailedEvent(VolleyError error) {
            this.error = error;
            // An overridable method runs inside the constructor, so overrides must not rely on
            // subclass fields, which are not assigned yet.
            this.userFriendlyMessageId = getUserFriendlyMessage(error);
        }

        public VolleyError getError() {
            return error;
        }

        public int getUserFriendlyMessage() {
            return userFriendlyMessageId;
        }

        public void setUserFriendlyMessage(int messageId) {
            userFriendlyMessageId = messageId;
        }

        protected int getUserFriendlyMessage(VolleyError error) {
            // Checks run in order: timeout, no connection, a "not_logged_in" code in the response
            // body, then the default message.
            if ( error instanceof TimeoutError ) {
                return R.string.connectionTimeOutError;
            } else if (error instanceof NoConnectionError) {
                return R.string.noConnectionError;
            } else if (BaseRequest.parseErrorCodes(error).contains("not_logged_in")) {
                return R.string.not_logged_in;
            } else {
                return getDefaultUserFriendlyErrorMessage();
            }
        }

        /**
         * Subclasses override this to give a more specific fallback while keeping the timeout,
         * connection and login cases.
         */
        protected int getDefaultUserFriendlyErrorMessage() {
            return R.string.unknownError;
        }
    }

    public static String getUserAgent() {
        // The result is built once and cached in the static userAgent; an empty value means it has
        // not been built yet.
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }

        String version = "";
        // If the package lookup fails, version stays "" and that string is cached for the life of
        // the process.
        try {
            version = MpApplication.getAppContext().getPackageManager()
                    .getPackageInfo(MpApplication.getAppContext().getPackageName(), 0)
                    .versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            Logger.e("TWH-net", "Cannot build user agent string", e);
        }
        String os = Build.VERSION.RELEASE;

        // With version 3.1, locale nl_BE and release 10, the suffix reads "/3.1 (nl_BE; Android
        // 10)" after the system http.agent.
        userAgent = System.getProperty("http.agent")
                + String.format(" 2dehands/%s (%s; Android %s)", version, MpApplication.getLocale().toString(), os);
        return userAgent;
    }

    /**
     * Must turn the body into a Response; an IOException becomes a generic parse error in
     * parseNetworkResponse.
     */
    protected abstract Response<T> parseNetworkResponseInner(NetworkResponse response) throws IOException;

    /**
     * May replace the error with a more specific one; an IOException keeps the original error.
     */
    protected abstract VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException;

    private static String userAgent = "";

    public void setDeliveryListener(@Nullable DeliveryListener deliveryListener) {
        this.deliveryListener = deliveryListener;
    }

    @Override
    protected void deliverResponse(T response) {
        // The normal listener runs first, so the delivery listener sees the outcome after its
        // event is posted.
        super.deliverResponse(response);

        if (deliveryListener != null) {
            deliveryListener.onDelivered(this, response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Same order as deliverResponse; the delivery listener receives the VolleyError as the
        // response object.
        super.deliverError(error);

        if (deliveryListener != null) {
            deliveryListener.onDelivered(this, error);
        }
    }

    /**
     * The response argument is the parsed T on success, the VolleyError on failure and null on
     * cancel.
     */
    public interface DeliveryListener {
        void onDelivered(@NotNull Request request, @Nullable Object response);
    }
}
