/*
 * Looks up coordinates for a place name through the geocode JSON endpoint and posts the result on
 * the event bus. geoCodeUrl builds the GET URL. parseNetworkResponseInner maps the JSON onto the
 * nested result classes and reduces it to at most one Address. The listeners wrap that list, or
 * the failure, together with the caller's location name and Bundle, so subscribers can match each
 * event to the query that caused it. Every instance gets the same tag, so pending geocode requests
 * can be found or cancelled together through the Volley queue.
 */
package be.syvirex.m.network.requests;

import android.location.Address;
import android.net.Uri;
import android.os.Bundle;

import be.syvirex.m.Logger;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;

/**
 * Geocode request to the Google API, at the base URL of the "google_api_endpoint" setting when set.
 */
public class GeoCodeRequest extends BaseGoogleApiRequest<List<Address>> {

    /**
     * Set on each request in the constructor, so all pending geocode requests can be cancelled in
     * one call by tag.
     */
    public static final String TAG = "geocode";

    /**
     * Sent as the key query parameter and masked with "***" before the URL is logged.
     */
    private static final String GEOCODE_API_KEY = "YOUR_GOOGLE_API_KEY";

    /**
     * The Bundle is never sent to the server; it is only handed back unchanged in the success or
     * failure event.
     */
    public GeoCodeRequest(String locationName, Bundle data) {
        super(Method.GET,
                geoCodeUrl(locationName, data),
                null,
                new OkListener(locationName, data),
                new ErrorListener(locationName, data));
        this.setTag(TAG);
    }

    private static String geoCodeUrl(String locationName, Bundle data) {
        Uri.Builder uriBuilder = Uri.parse(MpApplication.getSettings().getString("google_api_endpoint", "https://maps.googleapis.com") + "/maps/api/geocode/json").buildUpon();
        uriBuilder.appendQueryParameter("address", locationName);
        uriBuilder.appendQueryParameter("key", GEOCODE_API_KEY);
        uriBuilder.appendQueryParameter("sensor", "true");
        String url = uriBuilder.build().toString();

        // keep the API key out of the log
        Logger.d("TWH-net", "GeoCode url: " + url.replace(GEOCODE_API_KEY, "***"));
        return url;
    }

    @Override
    protected Response<List<Address>> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        GeoCodeResponseInner entity = getMapper().readValue(response.data, GeoCodeResponseInner.class);

        List<Address> addresses;
        // The status is compared ignoring case. Any status other than OK still counts as a success
        // with an empty list, so "no results" reaches OkListener rather than ErrorListener.
        if ("OK".equalsIgnoreCase(entity.status)) {
            // Only latitude and longitude of the first result are copied into an Address with a
            // null locale; any further results are ignored.
            Address address = new Address(null);
            address.setLatitude(entity.results.get(0).geometry.location.lat);
            address.setLongitude(entity.results.get(0).geometry.location.lng);

            addresses = new ArrayList<>(1);
            addresses.add(address);
        } else {
            // An immutable empty list, so subscribers must not add to the result.
            addresses = Collections.emptyList();
        }

        return Response.success(addresses, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    /**
     * Public fields named after the JSON keys results and status, filled by the mapper; Geometry
     * and Location mirror the nested geometry.location object.
     */
    public static class GeoCodeResponseInner {
        public List<GeoCodeResult> results;
        public String status;
    }

    public static class GeoCodeResult {
        public Geometry geometry;
    }

    public static class Geometry {
        public Location location;
    }

    public static class Location {
        public double lat;
        public double lng;
    }
    
    /**
     * The result list holds one Address when the status was OK and is empty otherwise.
     */
    public static class GeoCodingCompletedEvent {
        private final String locationName;
        private final Bundle data;
        private final List<Address> result;

        public GeoCodingCompletedEvent(String locationName, Bundle data, List<Address> result) {
            this.locationName = locationName;
            this.data = data;
            this.result = result;
        }

        public String getLocationName() {
            return locationName;
        }

        public Bundle getData() {
            return data;
        }

        public List<Address> getResult() {
            return result;
        }
    }
    
    /**
     * Carries only the query and Bundle; the VolleyError is not passed on to subscribers.
     */
    public static class GeoCodingFailedCompletedEvent {
        private final String locationName;
        private final Bundle data;
        
        public GeoCodingFailedCompletedEvent(String locationName, Bundle data) {
            this.locationName = locationName;
            this.data = data;
        }

        public String getLocationName() {
            return locationName;
        }

        public Bundle getData() {
            return data;
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final String locationName;
        private final Bundle data;

        private ErrorListener(String locationName, Bundle data) {
            this.locationName = locationName;
            this.data = data;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            GeoCodingFailedCompletedEvent event = new GeoCodingFailedCompletedEvent(locationName, data);
            MpApplication.getEventBus().post(event);
        }
    }

    private static class OkListener implements Response.Listener<List<Address>> {
        private final String locationName;
        private final Bundle data;

        private OkListener(String locationName, Bundle data) {
            this.locationName = locationName;
            this.data = data;
        }

        @Override
        public void onResponse(List<Address> response) {
            GeoCodingCompletedEvent event = new GeoCodingCompletedEvent(locationName, data, response);
            MpApplication.getEventBus().post(event);
        }
    }
}
