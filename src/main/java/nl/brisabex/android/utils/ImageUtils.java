package nl.brisabex.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;

import org.jetbrains.annotations.NotNull;

/**
 * Bitmap helpers for aspect ratio, average color and bottom cropping.
 */
public class ImageUtils {

    @NotNull private final static int BACKGROUND_COLOR_RESIZE_DIMENSION = 10;

    /**
     * returns the aspect ratio of a bitmap.
     * If the bitmap has no height, this method will return 0;
     */
    public static float getAspectRatio(@NotNull Bitmap bitmap) {
        return bitmap.getHeight() != 0 ? (float) bitmap.getWidth() / (float) bitmap.getHeight() : 0;
    }

    /**
     * Gets the average color from the bitmap.
     */
    @ColorInt
    public static int getAverageColor(@NotNull Bitmap bitmap) {
        int redValues = 0;
        int greenValues = 0;
        int blueValues = 0;
        int alphaValues = 0;
        // Pixels are packed ARGB ints, one per pixel, row by row.
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            // Example: 0xFF336699 adds alpha 255, red 51, green 102 and blue 153.
            blueValues += ((color >> 0) & 0xff);
            greenValues += ((color >> 8) & 0xff);
            redValues += ((color >> 16) & 0xff);
            alphaValues += ((color >> 24) & 0xff);
        }

        // Integer division truncates each channel average.
        redValues /= pixels.length;
        greenValues /= pixels.length;
        blueValues /= pixels.length;
        alphaValues /= pixels.length;

        @ColorInt final int color = Color.argb(alphaValues, redValues, greenValues, blueValues);
        return color;
    }

    @ColorInt
    static public int getMatchingBackgroundColor(@NotNull Bitmap bitmap) {
        // Scaling to 10x10 with filtering limits the average to 100 pixels, whatever the source
        // size.
        Bitmap resizedListBitmap = Bitmap.createScaledBitmap(
                bitmap,
                BACKGROUND_COLOR_RESIZE_DIMENSION,
                BACKGROUND_COLOR_RESIZE_DIMENSION,
                true);
        return getAverageColor(resizedListBitmap);
    }

    /**
     * This method will take a fixed number of pixels from the bottom and crops the width so the aspect ratio
     * is kept, centered horizontally. E.g. cutting 100 pixels from a 1280x720 picture will result in a
     * 1102x620 bitmap. The original bitmap is recycled.
     *
     * @param originalBitmap         The bitmap to crop
     * @param widthOfBitmapToBeCropped The amount of pixels to crop from the bottom
     * @return The crop result.
     */
    @NotNull
    public static Bitmap cutAtBottom(@NotNull Bitmap originalBitmap, int widthOfBitmapToBeCropped) {
        final int originalWidth = originalBitmap.getWidth();
        final int originalHeight = originalBitmap.getHeight();
        final float aspectRatio = getAspectRatio(originalBitmap);
        // New height is the original height minus the cut. New width is that height times the
        // original aspect ratio, and the x offset centers it. Example: 1280x720 cut by 100 gives
        // 620 rows, round(620 × 1.777…) = 1102 columns and x offset 89.
        final int cropWidth = originalHeight - widthOfBitmapToBeCropped;
        final int cropHeight = Math.round(cropWidth * aspectRatio);
        final Bitmap newBitmap = Bitmap.createBitmap(originalBitmap, (originalWidth - cropHeight) / 2, 0, cropHeight, cropWidth);
        // The input bitmap is recycled and must not be used after this call.
        originalBitmap.recycle();

        return newBitmap;
    }
}
