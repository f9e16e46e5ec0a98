/*
 * Picasso transformation that crops the bottom watermark only when WatermarkHelper recognises the
 * image URL as watermarked; any other image is returned unchanged.
 */
package nl.brisabex.android.utils.images;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class CropWatermarkTransformation implements Transformation {

    private final String url;

    public CropWatermarkTransformation(String url) {
        this.url = url;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        return WatermarkHelper.hasWatermark(url) ? WatermarkHelper.cropWatermark(source) : source;
    }

    @Override
    public String key() {
        return "crop-watermark-transformation";
    }
}
