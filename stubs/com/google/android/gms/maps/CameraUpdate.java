/** Stand-in for Google Maps (play-services-maps), whose served versions need androidx: only the members this app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a point at a zoom level, or to fit bounds with padding. */
public final class CameraUpdate {

    final LatLng mTarget;
    final float mZoom;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    @Override
    public String toString() {
        return mBounds == null ? "camera on " + mTarget + " zoom " + mZoom : "camera fits both markers";
    }
}
