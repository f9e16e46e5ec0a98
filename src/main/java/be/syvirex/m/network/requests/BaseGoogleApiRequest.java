package be.syvirex.m.network.requests;

import android.util.Log;

import be.syvirex.m.Logger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base for JSON requests to Google's web APIs. Same structure as BaseRequest (timeout, logging,
 * subclass parsing through parseNetworkResponseInner and parseNetworkErrorInner), but without the
 * app's own X-TWH headers, which are meant for our server only.
 */
public abstract class BaseGoogleApiRequest<T> extends JsonRequest<T> {

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Google's answers carry many more fields than the response classes declare; those are
        // skipped.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public BaseGoogleApiRequest(
            int method,
            String url,
            String requestBody,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        // Unlike BaseRequest the url is not logged here: it holds the API key (GeoCodeRequest logs
        // it masked).

        setShouldCache(MpApplication.getInstance().isRequestCacheEnabled());
        setRetryPolicy(new DefaultRetryPolicy(BaseRequest.RESPONSE_TIMEOUT_MS, 0, 1.0F));
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        if (Logger.getLevel() <= Log.DEBUG) {
            Logger.d("TWH-net", new String(response.data));
        }

        Response<T> parsedResponse;
        try {
            parsedResponse = parseNetworkResponseInner(response);
        } catch (IOException e) {
            Logger.e("TWH-net", "Cannot parse network response: " + getClass().getSimpleName(), e);
            MpApplication.getCrashlytics().logException(e);
            parsedResponse = Response.error(new VolleyError("Cannot parse network response"));
        }
        return parsedResponse;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        int statusCode = volleyError.networkResponse == null ? -1 : volleyError.networkResponse.statusCode;
        Logger.e("TWH-net", String.format("[%s:%s]", statusCode, getClass().getSimpleName()), volleyError);

        try {
            volleyError = parseNetworkErrorInner(volleyError);
        } catch (IOException e) {
            Logger.e("TWH-net", "Cannot parse network error: " + getClass().getSimpleName(), e);
            MpApplication.getCrashlytics().logException(e);
        }
        return volleyError;
    }

    protected abstract Response<T> parseNetworkResponseInner(NetworkResponse response) throws IOException;

    protected abstract VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException;
}
