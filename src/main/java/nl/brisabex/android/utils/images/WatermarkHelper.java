/*
 * Static helpers that decide from an image URL whether the image carries a watermark, and that cut
 * the watermark strip from the bottom of a bitmap.
 */
package nl.brisabex.android.utils.images;

import android.graphics.Bitmap;

import nl.brisabex.android.utils.ImageUtils;

import org.jetbrains.annotations.Nullable;

public class WatermarkHelper {

    public static final int CROP_HEIGHT_THRESHOLD_PX = 100;
    public static final int WATERMARK_HEIGHT_PX = 25;

    private WatermarkHelper() {}

    public static boolean hasWatermark(@Nullable String url) {
        // Detection is a plain substring test: any URL containing "normal" or "preview" counts as
        // watermarked.
        return url != null && (url.contains("normal") || url.contains("preview"));
    }

    @Nullable
    public static Bitmap cropWatermark(@Nullable Bitmap source) {
        Bitmap result;
        if (source == null) {
            result = null;
        } else if (source.getHeight() < CROP_HEIGHT_THRESHOLD_PX) {
            result = source;
        } else {
            result = ImageUtils.cutAtBottom(source, WATERMARK_HEIGHT_PX);
        }

        return result;
    }
}
