/*
 * Picasso transformation that trims the watermark strip from a scaled-down image. It cuts from the
 * bottom the same share of height that the watermark takes on a full-size image.
 */
package nl.brisabex.android.utils.images;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import nl.brisabex.android.utils.ImageUtils;

public class CropWatermarkOnListthumbTransformation implements Transformation {

    private final int normalHeight;

    public CropWatermarkOnListthumbTransformation(int normalHeight) {
        this.normalHeight = normalHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (source == null)
            return null;

        final float watermarkOnNormalImageRatio = WatermarkHelper.WATERMARK_HEIGHT_PX / (float) normalHeight;
        // Example: with normalHeight 500 the ratio is 25/500 = 0.05, so a 120 px tall thumbnail
        // gets heightToCrop round(6.0) = 6.
        int heightToCrop = Math.round(source.getHeight() * watermarkOnNormalImageRatio);
        return ImageUtils.cutAtBottom(source, heightToCrop);
    }

    @Override
    public String key() {
        return "crop-listthumb-transformation";
    }
}
