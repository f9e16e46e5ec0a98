/*
 * Turns one GeoPoint into an address in the background with Android's Geocoder. It posts
 * GeoCoder.ReverseGeocodingCompletedEvent or ReverseGeocodingFailedEvent on the given bus,
 * together with the caller's Bundle. Failures reuse the exception types nested in
 * NativeGeoCoderTask. As there, the failure is stored in doInBackground and read in onPostExecute
 * on the main thread. Unlike the forward lookup, a null or empty result counts as a failure, and
 * no analytics events are sent.
 */
package be.syvirex.m.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import nl.brisabex.android.MpApplication;

/**
 * An AsyncTask to get an address from latitude and longitude.
 */
class NativeReverseGeocoderTask extends AsyncTask<GeoCoder.GeoPoint, Void, List<Address>> {

    private static final int MAX_RESULTS = 1;

    // input
    private final Context context;
    private final EventBus eventBus;
    private final Bundle data;
    private final Locale locale;

    // output
    private volatile NativeGeoCoderTask.NativeGeoCoderException exception;

    NativeReverseGeocoderTask(final Context context,
                              final Locale locale,
                              final EventBus eventBus,
                              final Bundle data) {
        this.context = context;
        this.locale = locale;
        this.eventBus = eventBus;
        this.data = data;
    }

    @Override
    protected List<Address> doInBackground(final GeoCoder.GeoPoint... params) {
        // Stays null on the validation failures, so the failed path can hand null addresses to
        // onPostExecute.
        List<Address> result = null;

        // Zero points or several points are both rejected with a plain exception that has no
        // cause.
        if (params.length != 1) {
            this.exception = new NativeGeoCoderTask.NativeGeoCoderException();
        } else if (!MpApplication.getDeviceInfo().isNativeGeocoderPresent()) {
            this.exception = new NativeGeoCoderTask.NativeGeoCoderNotPresentException();
        } else {
            Geocoder geocoder = new Geocoder(this.context, locale);
            GeoCoder.GeoPoint geoPoint = params[0];

            try {
                result = geocoder.getFromLocation(geoPoint.lat, geoPoint.lng, MAX_RESULTS);
            } catch (final IOException e) {
                this.exception = new NativeGeoCoderTask.NativeGeoCoderException(e);
                // Returning early keeps the IOException as the cause, instead of having the
                // empty-result check below replace it.
                return result;
            }

            // A lookup that finds no address is reported as a failure with no cause.
            if (result == null || result.isEmpty()) {
                this.exception = new NativeGeoCoderTask.NativeGeoCoderException();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(final List<Address> addresses) {
        // A cancelled task posts nothing.
        if (!isCancelled()) {
            final Object event;

            if (this.exception == null) {
                event = new GeoCoder.ReverseGeocodingCompletedEvent(addresses, this.data);
            } else {
                event = new GeoCoder.ReverseGeocodingFailedEvent(this.exception, this.data);
            }

            this.eventBus.post(event);
        }
    }
}
