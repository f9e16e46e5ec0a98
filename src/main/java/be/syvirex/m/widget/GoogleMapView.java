/*
 * An ImageView that shows a static map image of one location. Each time its size changes, it
 * builds a static map URL centred on its coordinates, with a red marker there, and loads it into
 * itself through the application's image manager. Width is capped at 640 pixels, with the height
 * scaled to keep the view's aspect ratio and the scale parameter doubled; smaller views use their
 * own size directly. Constructors without coordinates use 0, 0.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import be.syvirex.m.Logger;

import java.util.Locale;

import nl.brisabex.android.MpApplication;

public class GoogleMapView extends ImageView {

    private static final int MAX_GOOGLE_MAPS_SNIPPET_SIZE = 640;

    private final double latitude;
    private final double longitude;

    public GoogleMapView(Context context, double latitude, double longitude) {
        super(context);

        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GoogleMapView(Context context) {
        this(context, 0, 0);
    }

    public GoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.latitude = 0;
        this.longitude = 0;
    }

    public GoogleMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.latitude = 0;
        this.longitude = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        final int width;
        final int height;
        final int scale;

        // With a zero width or height there is no usable size, so no URL is built.
        if (w == 0 || h == 0) {
            return;
        } else if (w > MAX_GOOGLE_MAPS_SNIPPET_SIZE) {
            // For example, w=1080 and h=540 give width 640, height ceil(640 / 2.0) = 320 and
            // scale 2.
            scale = 2;
            width = MAX_GOOGLE_MAPS_SNIPPET_SIZE;
            height = (int) Math.ceil(width / ((float) w / (float) h));
        } else {
            width = w;
            height = h;
            scale = 1;
        }

        // Locale.US keeps a dot as the decimal separator in the coordinates, and %%7C yields a
        // literal %7C, the URL-encoded pipe between the marker colour and its position; zoom is
        // fixed at 12.
        final String mapUrl = String.format(Locale.US,
                "http://maps.google.com/maps/api/staticmap?center=%f,%f&zoom=%d&scale=%d&size=%dx%d&sensor=true&maptype=roadmap&markers=color:red%%7C%f,%f",
                latitude, longitude, 12, scale, width, height, latitude, longitude);

        // Any exception from the image load is logged, and the view is left without the map image.
        try {
            MpApplication.getInstance().getImageManager()
                    .load(mapUrl)
                    .into(this);
        } catch (Exception e) {
            Logger.e("TWH", "unable to place google map image for ad", e);
        }
    }

}
