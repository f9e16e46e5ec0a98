/** Stand-in for fused location (play-services-location), whose served versions clash with play-services-basement 8.4.0: only the members this app calls. */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);
}
