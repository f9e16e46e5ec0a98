/*
 * Answers location requests from a cached last known location, connecting to the fused location
 * API only when the cache has expired. Each request leaves a Bundle waiting. When a location
 * arrives or the connection fails, every waiting Bundle is posted on the application event bus in
 * a LocationReceivedEvent and then removed.
 */
package nl.brisabex.android.utils;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * An error marker stays fresh for 30 seconds and a real location for 5 minutes: a fix 4
     * minutes old is reused, while one 6 minutes old triggers a new connection.
     */
    private static final long MAX_ERROR_LOCATION_AGE_MS = 30000L;
    private static final long MAX_LOCATION_AGE_MS = 300000L;
    protected static final Location ERROR_LOCATION = new Location("error");
    private Location lastKnownLocation;

    protected GoogleApiClient googleApiClient = buildGoogleApiClient();
    private Set<Bundle> waitingExtras = new HashSet<>();

    public void requestLastKnownLocation() {
        requestLastKnownLocation(null);
    }

    public synchronized void requestLastKnownLocation(@Nullable Bundle extras) {
        // A missing Bundle is replaced, so every event carries non-null extras.
        if (extras == null) extras = new Bundle();
        waitingExtras.add(extras);

        if (!locationExpired(lastKnownLocation)) {
            notifyLocationChanged();
        } else if (!googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    public void setLastKnownLocation(@Nullable Location location) {
        lastKnownLocation = location;
        notifyLocationChanged();
    }

    private synchronized void notifyLocationChanged() {
        for (Iterator<Bundle> iterator = waitingExtras.iterator(); iterator.hasNext(); ) {
            MpApplication.getEventBus().post(new LocationReceivedEvent(getLastKnownLocation(), iterator.next()));
            iterator.remove();
        }
    }

    @Nullable
    public Location getLastKnownLocation() {
        // Expired locations and the error marker both read as null, so waiting requests are then
        // answered with no location.
        return locationExpired(lastKnownLocation) || lastKnownLocation == ERROR_LOCATION ? null : lastKnownLocation;
    }

    public boolean hasLastKnownLocation() {
        return getLastKnownLocation() != null;
    }

    private static boolean locationExpired(@Nullable Location location) {
        if (location == null) return true;
        long maxAgeMs = ERROR_LOCATION.equals(location) ? MAX_ERROR_LOCATION_AGE_MS : MAX_LOCATION_AGE_MS;
        return (MpApplication.currentTimeMillis() - location.getTime()) > maxAgeMs;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location lastLocation = getLastLocationFromFusedLocationApi();
        setLastKnownLocation(lastLocation);

        // The client is disconnected after one read, so the next request with an expired cache
        // connects again.
        googleApiClient.disconnect();
    }

    @Nullable
    protected Location getLastLocationFromFusedLocationApi() {
        Location lastLocation;

        try {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (Exception e) {
            // The failure is reported and treated as no location, which still answers the waiting
            // requests with null.
            MpApplication.getCrashlytics().logException(e);
            lastLocation = null;
        }

        return lastLocation;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // ignore
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The error marker is static and shared by every instance. Stamping it with the current
        // time starts its 30-second lifetime, during which requests get an immediate null answer
        // instead of a reconnect.
        ERROR_LOCATION.setTime(MpApplication.currentTimeMillis());
        setLastKnownLocation(ERROR_LOCATION);
    }

    protected GoogleApiClient buildGoogleApiClient() {
        return new GoogleApiClient.Builder(MpApplication.getAppContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public static class LocationReceivedEvent {
        @Nullable public final Location location;
        @NotNull public final Bundle extras;

        public LocationReceivedEvent(@Nullable Location location, @NotNull Bundle extras) {
            this.location = location;
            this.extras = extras;
        }
    }
}
