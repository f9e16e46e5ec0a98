/** Stand-in for Google Maps (play-services-maps), whose served versions need androidx: only the members this app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Records the markers and the last camera move; nothing is drawn. */
public final class GoogleMap {

    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera;

    GoogleMap() {
    }

    public void clear() {
        mMarkers.clear();
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }
}
