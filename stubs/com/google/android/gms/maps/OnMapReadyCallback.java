/** Stand-in for Google Maps (play-services-maps), whose served versions need androidx: only the members this app calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
