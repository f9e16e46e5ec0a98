/** Stand-in for Google Maps (play-services-maps), whose served versions need androidx: only the members this app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Records the markers and the last camera move; nothing is drawn, the map's view lists them as text. */
public final class GoogleMap {

    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera;
    private TextView mView;

    GoogleMap() {
    }

    public void clear() {
        mMarkers.clear();
        show();
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        show();
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update;
        show();
    }

    void showOn(TextView view) {
        mView = view;
        show();
    }

    private void show() {
        if (mView != null) {
            StringBuilder text = new StringBuilder();
            for (MarkerOptions marker : mMarkers) {
                text.append(marker).append('\n');
            }
            mView.setText(mCamera == null ? text.toString().trim() : text.append(mCamera).toString());
        }
    }
}
