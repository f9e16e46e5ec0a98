/*
 * Picasso transformation that crops a bitmap to a circle with a stroke of the given width, using
 * BitmapUtils.cropToCircle.
 */
package nl.brisabex.android.utils.images;

import android.graphics.Bitmap;

import com.ebay.fw.common.utils.BitmapUtils;
import com.squareup.picasso.Transformation;

public class UserPictureTransformation implements Transformation {

    private final int strokeWidthPx;

    public UserPictureTransformation(int strokeWidthPx) {
        this.strokeWidthPx = strokeWidthPx;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (source == null)
            return null;

        final Bitmap result = BitmapUtils.cropToCircle(source, strokeWidthPx);
        // The source is recycled once the circular copy exists; the stroke width is part of key(),
        // so each width is cached separately.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "crop-to-circle-stroke-" + strokeWidthPx + "-transformation";
    }
}
