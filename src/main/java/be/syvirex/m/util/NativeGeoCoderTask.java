/*
 * Looks up a place name off the main thread with Android's Geocoder and reports the outcome as an
 * event on the given EventBus. doInBackground checks the single name parameter, the platform level
 * and whether the device has a native geocoder. It records any failure in the exception field
 * instead of throwing. onPostExecute then runs on the main thread, reads that field and posts
 * either a completed or a failed event. Both events carry the name and the caller's Bundle. The
 * exception and event types are nested here and reused by NativeReverseGeocoderTask.
 */
package be.syvirex.m.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.brisabex.android.MpApplication;

/**
 * An AsyncTask to get a list of locations from a location name.
 */
public class NativeGeoCoderTask extends AsyncTask<String, Void, List<Address>> {

    /**
     * Only the best match is requested, so a completed event holds at most one address.
     */
    private static final int MAX_RESULTS = 1;

    // input
    private final Context context;
    private final EventBus eventBus;
    /**
     * The caller's Bundle is passed back unchanged in both events, so a subscriber can tie a
     * result to the request that started it.
     */
    private final Bundle data;
    private final Locale locale;

    // output
    private volatile NativeGeoCoderException exception;
    private volatile String locationName;


    NativeGeoCoderTask(Context context, EventBus eventBus, Locale locale, Bundle data) {
        this.context = context;
        this.eventBus = eventBus;
        this.locale = locale;
        this.data = data;
        this.exception = null;
        this.locationName = null;
    }

    @TargetApi(9)
    @Override
    protected List<Address> doInBackground(String... params) {
        // An empty list rather than null is returned on every failure path, and when the lookup
        // finds nothing.
        List<Address> result = Collections.emptyList();

        // With no parameter, locationName stays null, so the failed event carries a null name.
        if (params == null || params.length == 0) {
            this.exception = new NativeGeoCoderException();

            MpApplication.getGaTracker().sendEvent(
                "exception",
                "params_are_null_while_geocoding",
                null, null);
        } else {
            this.locationName = params[0];

            if (TextUtils.isEmpty(this.locationName)) {
                this.exception = new NativeGeoCoderException();

                MpApplication.getGaTracker().sendEvent(
                    "exception",
                    "location_is_null_while_geocoding",
                    null, null);
            } else if (Build.VERSION.SDK_INT < 9) {
                // The NotPresent subclass lets subscribers tell a missing geocoder apart from a
                // failed lookup.
                this.exception = new NativeGeoCoderNotPresentException();
            } else if (!MpApplication.getDeviceInfo().isNativeGeocoderPresent()) {
                this.exception = new NativeGeoCoderNotPresentException();
            } else {
                Geocoder geocoder = new Geocoder(this.context, locale);

                try {
                    // An empty result is not treated as a failure here: it still produces a
                    // completed event, unlike in the reverse task.
                    result = geocoder.getFromLocationName(this.locationName, MAX_RESULTS);
                } catch (IOException e) {
                    // An IOException from the lookup is wrapped as the cause; result keeps its
                    // empty-list default.
                    this.exception = new NativeGeoCoderException(e);
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        // A cancelled task posts no event at all, so subscribers get neither a completed nor a
        // failed event.
        if (!isCancelled()) {
            Object event;
            if (this.exception == null) {
                event = new NativeGeoCodingCompletedEvent(this.locationName,
                    addresses, this.data);
            } else {
                event = new NativeGeoCodingFailedEvent(this.locationName,
                    this.exception, this.data);
            }
            this.eventBus.post(event);
        }
    }

    static class NativeGeoCoderNotPresentException
        extends NativeGeoCoderException {

    }

    /**
     * Unchecked exception that carries an optional cause; it is stored and posted, never thrown by
     * this task.
     */
    public static class NativeGeoCoderException extends RuntimeException {

        NativeGeoCoderException(Exception e) {
            super(e);
        }

        NativeGeoCoderException() {
        }
    }

    static class NativeGeoCodingFailedEvent {

        private final String locationName;
        private final Exception exception;
        private final Bundle data;

        public NativeGeoCodingFailedEvent(String locationName,
                                          Exception exception, Bundle data) {
            this.locationName = locationName;
            this.exception = exception;
            this.data = data;
        }

        public String getLocationName() {
            return this.locationName;
        }

        public Bundle getData() {
            return this.data;
        }

        public Exception getException() {
            return this.exception;
        }
    }

    static class NativeGeoCodingCompletedEvent {

        private final String locationName;
        private final List<Address> result;
        private final Bundle data;

        public NativeGeoCodingCompletedEvent(String locationName,
                                             List<Address> result, Bundle data) {
            this.locationName = locationName;
            this.result = result;
            this.data = data;
        }

        public String getLocationName() {
            return this.locationName;
        }

        public List<Address> getResult() {
            return this.result;
        }

        public Bundle getData() {
            return this.data;
        }
    }
}
