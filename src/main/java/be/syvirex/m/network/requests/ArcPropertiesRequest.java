package be.syvirex.m.network.requests;

import android.net.Uri;
import android.text.TextUtils;

import be.syvirex.m.api.model.JsonProperty;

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

/**
 * Loads the properties (form fields) of a category, for placing a new ad or editing an existing
 * one.
 */
public class ArcPropertiesRequest extends BaseRequest<ArcPropertiesRequest.ArcPropertiesResponse> {

    /**
     * Every request carries this tag, so a request for an earlier category can be cancelled
     * before a new one is added.
     */
    public static final String TAG = "arc_properties";

    /**
     * @param originalAdId id of the ad being edited, or "-1" for a new ad
     */
    public ArcPropertiesRequest(String afdelingId, String rubriekId, String categoryId, String originalAdId) {
        super(Method.GET, arcPropertiesUrl(afdelingId, rubriekId, categoryId, originalAdId), null, new OkListener(), new ErrorListener());
        setTag(TAG);
    }

    /**
     * Example: "auto", "a-bmw", "a-bmw-3" and ad "123" give /arc/auto/a-bmw/a-bmw-3/properties?adv_id=123.
     * A new ad ("-1") adds no adv_id.
     */
    private static String arcPropertiesUrl(String afdelingId, String rubriekId, String categoryId, String originalAdId) {
        Uri.Builder builder = Uri.parse(url("/arc")).buildUpon()
                .appendPath(afdelingId)
                .appendPath(rubriekId)
                .appendPath(categoryId)
                .appendPath("properties");

        if (!TextUtils.isEmpty(originalAdId) && !"-1".equals(originalAdId)) {
            builder.appendQueryParameter("adv_id", originalAdId);
        }

        return builder.build().toString();
    }

    @Override
    protected Response<ArcPropertiesResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        ArcPropertiesResponse entity = getMapper().readValue(response.data, ArcPropertiesResponse.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    /**
     * {"properties": [ {"id": .., "type": .., "title": .., "required": .., "constraints": {..}}, .. ]}
     */
    public static class ArcPropertiesResponse {
        public List<JsonProperty> properties;
    }

    public static class PropertiesReceivedEvent {
        @NotNull
        private final List<JsonProperty> properties;

        public PropertiesReceivedEvent(@Nullable List<JsonProperty> properties) {
            // A missing list becomes an empty one.
            this.properties = properties == null ? Collections.<JsonProperty>emptyList() : properties;
        }

        @NotNull
        public List<JsonProperty> getProperties() {
            return properties;
        }
    }

    public static class PropertiesRequestFailedEvent extends RequestFailedEvent {
        public PropertiesRequestFailedEvent(VolleyError error) {
            super(error);
        }
    }

    private static class OkListener implements Response.Listener<ArcPropertiesResponse> {
        @Override
        public void onResponse(ArcPropertiesResponse response) {
            MpApplication.getEventBus().post(new PropertiesReceivedEvent(response.properties));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new PropertiesRequestFailedEvent(volleyError));
        }
    }
}
