/*
 * Geocodes location names and reverse-geocodes coordinates with native-geocoder AsyncTasks,
 * republishing outcomes on the EventBus as its own event types. The constructor registers this
 * instance on the bus, so recycle must be called to unregister it. For names, a native failure
 * falls back to a GeoCodeRequest on the app request queue. The Bundle carried through records
 * which source produced the result. Reverse geocoding has no fallback in this class; its task
 * receives the bus and data directly.
 */
package be.syvirex.m.util;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;

import be.syvirex.m.Logger;
import be.syvirex.m.network.requests.GeoCodeRequest;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

/**
 * Helper class to geocode a location.
 * GeoCoder will first use native Geocoder, with a Google API as fallback.
 */
public class GeoCoder {

    /**
     * Bundle key whose value is "native_geocoder" or "google_api", read back with
     * getKeyCoordinatesSource.
     */
    private static final String KEY_COORDINATES_SOURCE = "coordinates_source";

    private final Context context;
    private final Locale locale;
    protected final EventBus eventBus;

    /**
     * At most one task of each kind is kept. Starting a new one cancels the previous with
     * cancel(true), which may interrupt its thread.
     */
    private AsyncTask<String, Void, List<Address>> nativeGeoCoderTask;
    private AsyncTask<GeoPoint, Void, List<Address>> reverseGeocodingTask;

    public GeoCoder(Context context, Locale locale, EventBus eventBus) {
        this.context = context;
        this.locale = locale;
        this.eventBus = eventBus;

        eventBus.register(this);
    }

    public void getAddressByGeoCoordinates(double lat, double lng, Bundle data) {
        if (reverseGeocodingTask != null)
            reverseGeocodingTask.cancel(true);

        reverseGeocodingTask = new NativeReverseGeocoderTask(context, locale, eventBus, data);
        reverseGeocodingTask.execute(new GeoPoint(lat, lng));
    }

    public void getAddressByLocationName(String locationName, Bundle data) {
        if (nativeGeoCoderTask != null)
            nativeGeoCoderTask.cancel(true);

        // Tags the source before the task starts. A non-null caller Bundle is modified in place.
        nativeGeoCoderTask = new NativeGeoCoderTask(context, eventBus, locale,
                addCoordinatesSource(data, "native_geocoder"));
        nativeGeoCoderTask.execute(locationName);
    }

    @SuppressWarnings("unused")
    public void onEvent(NativeGeoCoderTask.NativeGeoCodingCompletedEvent e) {
        // Results from either source become the same GeoCodingCompletedEvent. Subscribers tell
        // them apart only through the coordinates source key in getData.
        GeoCodingCompletedEvent event = new GeoCodingCompletedEvent(
                e.getLocationName(),
                e.getResult(),
                e.getData());

        eventBus.post(event);
    }

    @SuppressWarnings("unused")
    public void onEvent(NativeGeoCoderTask.NativeGeoCodingFailedEvent e) {
        Logger.e("TWH", "Failed to get coordinates for " + e.getLocationName() + " using native Geocoder",
                e.getException());

        // Cancels any queued requests tagged "geocode" before adding the new one, so an earlier
        // fallback cannot answer after a newer one.
        MpApplication.getRequestQueue().cancelAll("geocode");

        // Overwrites the source in the same Bundle: "native_geocoder" becomes "google_api".
        GeoCodeRequest request = new GeoCodeRequest(
                e.getLocationName(),
                addCoordinatesSource(e.getData(), "google_api"));

        MpApplication.getRequestQueue().add(request);
    }

    @SuppressWarnings("unused")
    public void onEvent(GeoCodeRequest.GeoCodingCompletedEvent e) {
        GeoCodingCompletedEvent event = new GeoCodingCompletedEvent(
                e.getLocationName(),
                e.getResult(),
                e.getData());

        eventBus.post(event);
    }

    @SuppressWarnings("unused")
    public void onEvent(GeoCodeRequest.GeoCodingFailedCompletedEvent e) {
        // The exception is always null here, so subscribers cannot rely on getException for
        // fallback failures.
        GeoCodingFailedEvent event = new GeoCodingFailedEvent(e.getLocationName(), null, e.getData());
        eventBus.post(event);
    }

    /**
     * A null data gets a fresh Bundle. Otherwise the given Bundle is changed and returned, not
     * copied.
     */
    private Bundle addCoordinatesSource(Bundle data, String source) {
        if (data == null)
            data = new Bundle();
        data.putString(KEY_COORDINATES_SOURCE, source);
        return data;
    }

    public static class GeoCodingCompletedEvent {
        private final String locationName;
        private final List<Address> result;
        @Nullable
        private final Bundle data;

        public GeoCodingCompletedEvent(String locationName, List<Address> result, @Nullable Bundle data) {
            this.locationName = locationName;
            this.result = result;
            this.data = data;
        }

        public String getLocationName() {
            return locationName;
        }

        public List<Address> getResult() {
            return result;
        }

        @Nullable
        public Bundle getData() {
            return data;
        }
    }

    /**
     * Carries one coordinate pair into the reverse-geocoding task as its single AsyncTask
     * parameter.
     */
    static class GeoPoint {
        final double lat;
        final double lng;

        GeoPoint(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    public static class GeoCodingFailedEvent {
        private final String locationName;
        private final Exception exception;
        private final Bundle data;

        public GeoCodingFailedEvent(String locationName, Exception exception, Bundle data) {
            this.locationName = locationName;
            this.exception = exception;
            this.data = data;
        }

        public String getLocationName() {
            return locationName;
        }

        public Bundle getData() {
            return data;
        }

        public Exception getException() {
            return exception;
        }
    }

    public static class ReverseGeocodingCompletedEvent {
        public final List<Address> addresses;
        public final Bundle data;

        public ReverseGeocodingCompletedEvent(List<Address> addresses, Bundle data) {
            this.addresses = addresses;
            this.data = data;
        }
    }

    public static class ReverseGeocodingFailedEvent {
        public final NativeGeoCoderTask.NativeGeoCoderException exception;
        public final Bundle data;

        public ReverseGeocodingFailedEvent(NativeGeoCoderTask.NativeGeoCoderException exception, Bundle data) {
            this.exception = exception;
            this.data = data;
        }
    }

    /**
     * Must be called when this instance is no longer needed. Until then the bus keeps it
     * registered and it keeps reposting results.
     */
    public void recycle() {
        eventBus.unregister(this);
    }

    /**
     * Returns null for a null Bundle or when no source was recorded.
     */
    public static String getKeyCoordinatesSource(Bundle data) {
        return data == null ? null : data.getString(KEY_COORDINATES_SOURCE);
    }
}
