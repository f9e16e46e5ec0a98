package com.ebay.fw.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for Bitmaps.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapStorage";
    private static final int JPEG_QUALITY = 90;

    /**
     * Two passes: a bounds-only decode picks the sample size, then a real decode loads the pixels.
     * The result is null if the bounds cannot be read.
     */
    public static Bitmap loadBitmapFromUri(Uri fileUri, int maxSize) throws Exception {
        // A maxSize of zero or less skips the bounds pass and decodes at full size.
        int scalePercentage = 1;
        if (maxSize > 0) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A bounds-only decode allocates no pixels; it only fills outWidth and outHeight.
            bmOptions.inJustDecodeBounds = true;
            InputStream is = MpApplication.getAppContext().getContentResolver().openInputStream(fileUri);
            BitmapFactory.decodeStream(is, null, bmOptions);
            if (is != null) is.close();
            if (bmOptions.outWidth == -1 || bmOptions.outHeight == -1) {
                // The image bounds could not be decoded.
                return null;
            }
            double widthRatio = (double) bmOptions.outWidth / (double) maxSize;
            double heightRatio = (double) bmOptions.outHeight / (double) maxSize;
            // The larger ratio is rounded up, e.g. 3000x2000 with maxSize 1000 gives ratios 3.0
            // and 2.0, so the sample size is 3. Images already within maxSize get 1.
            scalePercentage = (int) Math.ceil(Math.max(widthRatio, heightRatio));
        }


        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inSampleSize = scalePercentage;
        bmOptions.inPurgeable = true;
        bmOptions.inInputShareable = true;
        // The stream is opened again because the bounds pass has already read from the first one.
        InputStream is = MpApplication.getAppContext().getContentResolver().openInputStream(fileUri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
        if (is != null) is.close();
        return bitmap;
    }

    /**
     * Same two-pass scheme as loadBitmapFromUri, reading from a file path.
     */
    public static Bitmap loadBitmapFromPath(String filepath, int maxSize) throws Exception {
        int scalePercentage = 1;

        if (maxSize > 0) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, bmOptions);
            if (bmOptions.outWidth == -1 || bmOptions.outHeight == -1) {
                // The image bounds could not be decoded.
                return null;
            }
            double widthRatio = (double) bmOptions.outWidth / (double) maxSize;
            double heightRatio = (double) bmOptions.outHeight / (double) maxSize;
            scalePercentage = (int) Math.ceil(Math.max(widthRatio, heightRatio));
        }


        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inSampleSize = scalePercentage;
        bmOptions.inPurgeable = true;
        bmOptions.inInputShareable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, bmOptions);
        return bitmap;
    }

    /**
     * Returns null instead of throwing when the bitmap cannot be allocated, so callers must check
     * for null.
     */
    public static Bitmap createBitmap(Context context, Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(source, x, y, width, height, m, filter);
        } catch (OutOfMemoryError ooe) {

        }

        return result;
    }

    /**
     * Returns null instead of throwing when the bitmap cannot be allocated.
     */
    public static Bitmap createBitmap(Context context, int width, int height, Bitmap.Config config) {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError ooe) {

        }

        return result;
    }

    /**
     * Creates a thumbnail of the specified Bitmap, with the specified width and
     * height.
     *
     * @param sourceBitmap        A Bitmap object representing the original picture to be
     *                            resized.
     * @param thumbnailWidth      The number of pixels for the width of the resized picture.
     * @param thumbnailHeight     The number of pixels for the height of the resized picture.
     * @param recycleSourceBitmap if true then sourceBitmap is recycled after
     *                            the thumbnail is created (-->useful if the thumbnail is all that is needed and
     *                            the original should be discarded)
     * @return The thumbnail of the sourceBitmap. The format is always
     * Bitmap.Config.RGB_565.
     * @throws OutOfMemoryError if the thumbnail bitmap cannot be allocated
     */
    public static Bitmap createThumbnail(Bitmap sourceBitmap, int thumbnailWidth,
                                         int thumbnailHeight, boolean recycleSourceBitmap) throws OutOfMemoryError {

        Bitmap thumbnailBitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.RGB_565);
        Canvas recreatedImageCanvas = new Canvas(thumbnailBitmap);
        Rect initialImageRect = new Rect(0, 0, sourceBitmap.getWidth(),
                sourceBitmap.getHeight());

        int width = initialImageRect.width();
        int height = initialImageRect.height();

        int xScale = 0;
        int yScale = 0;

        int borderWidth = thumbnailWidth;
        int borderHeight = thumbnailHeight;

        // Center the scaled image inside the thumbnail bounds
        if (width > height) {
            // Worked example with a 100x100 thumbnail: a 400x200 source gives scaling 0.25 and
            // yScale (100 - 50) / 2 = 25, so it is drawn into (0,25)-(100,75).
            double scaling = (double) borderWidth / (double) width;
            yScale = (int) ((borderHeight - (height * scaling)) / 2);
        } else {
            // Portrait or square sources are centred horizontally; 200x400 into 100x100 gives
            // xScale 25.
            double scaling = (double) borderHeight / (double) height;
            xScale = (int) ((borderWidth - (width * scaling)) / 2);
        }

        Rect finalImageRect = new Rect(xScale, yScale, borderWidth - xScale,
                borderHeight - yScale);

        recreatedImageCanvas.drawBitmap(sourceBitmap, initialImageRect,
                finalImageRect, null);
        // Recycling must come after drawBitmap, which reads the source pixels. After this the
        // caller must not use sourceBitmap.
        if (recycleSourceBitmap) {
            sourceBitmap.recycle();
        }

        return thumbnailBitmap;
    }

    /*
     * STORAGE UTILS
     */

    /**
     * Stores the bitmap as PNG in a newly created image file and returns that file.
     */
    public static File storeBitmap(Context context, Bitmap bitmap, String filename) {

        File picturesFile = null;
        // Create a media file name
        picturesFile = createANewOutputMediaFile(context, MEDIA_TYPE_IMAGE);

        FileOutputStream outputiImageStream = null;
        try {
            try {

                outputiImageStream = new FileOutputStream(picturesFile);
                if (outputiImageStream != null) {
                    // PNG is lossless, so the quality argument is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputiImageStream);
                }

            } catch (IOException e) {
                // On failure the File is still returned, so it may not exist or may be empty.
                Log.e(TAG, "Cannot open file: " + picturesFile.getPath(), e);
            }
        } finally {
            try {
                // Close failures are swallowed and do not change the returned File.
                if (outputiImageStream != null) outputiImageStream.close();
            } catch (Throwable t) {
            }
        }
        return picturesFile;
    }
//---------------------------------------------------------------------------------------

    /**
     * Writes the passed Bitmap to a JPEG and stores it in internal storage, private to the app
     * (Android 7 and later refuse MODE_WORLD_READABLE with a SecurityException).
     * Returns the file URI as a string, or null if writing fails.
     */
    public static String writeBitmapToFile(Bitmap finalImage) {

        // The whole JPEG is encoded in memory first, then written in a single call.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        finalImage.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bytes);

        String internalStorageImagefileName = makeUniqueFilename(MEDIA_TYPE_IMAGE);
        FileOutputStream fos = null;
        String imagePathUrl = null;
        try {
            fos = MpApplication.getAppContext().openFileOutput(internalStorageImagefileName, Context.MODE_PRIVATE);
            fos.write(bytes.toByteArray());
            fos.close();

            // The returned string is a file: URI of the internal file, not a plain path.
            imagePathUrl = MpApplication.getAppContext().getFileStreamPath(internalStorageImagefileName).toURI().toString();
        } catch (IOException e) {
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
        }

        // Null if opening or writing the file threw an IOException.
        return imagePathUrl;
    }

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private static String makeUniqueFilename(int type) {

        // Names carry a timestamp to the second, as IMG_yyyyMMdd_HHmmss.jpg, so two calls of the
        // same type within one second give the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String fileName;
        if (type == MEDIA_TYPE_IMAGE) {
            fileName = "IMG_" + timeStamp + ".jpg";
        } else if (type == MEDIA_TYPE_VIDEO) {
            fileName = "VID_" + timeStamp + ".mp4";
        } else {
            // Any type other than image or video yields a null name.
            fileName = null;
        }


        return (fileName);
    }

    /**
     * Create a unique file to write to. Depending on whether external storage is available, and
     * if it is allowed to write to it (could be removed by the user), the file will be created
     * in either internal or external storage.
     *
     * @param context   - the calling Context
     * @param mediaType - specifies if the file is image or video
     * @return - the File object
     */
    public static File createANewOutputMediaFile(Context context, int mediaType) {
        File mediaFile = null;
        // Create a media file name. Store in private directory if external is not available.
        if (isExternalStorageWritable()) {
            // A null name from an unknown mediaType makes this File constructor throw
            // NullPointerException.
            mediaFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), makeUniqueFilename(mediaType));
        } else {
            mediaFile = new File(context.getFilesDir(), makeUniqueFilename(mediaType));
        }

        return mediaFile;
    }


    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as readable but not as writable.
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Null input gives null. Otherwise the result is a size x size copy of the centred square,
     * e.g. 300x200 gives 200x200 covering source columns 50 to 249.
     */
    public static Bitmap cropToSquare(@Nullable Bitmap input) {
        Bitmap output = null;

        if (input != null) {
            final int width = input.getWidth(), height = input.getHeight();

            Point center = new Point(width / 2, height / 2);
            final int size = Math.min(width, height);

            final int rad = size / 2;

            // Creates a bitmap
            output = Bitmap.createBitmap(
                    size, // width
                    size, // height
                    Bitmap.Config.ARGB_8888 // config
            );

            final Canvas canvas = new Canvas(output);

            // Draw the centered square part of the source bitmap.
            canvas.drawBitmap(input,
                    -(center.x - rad), -(center.y - rad),
                    null);

        }

        return output;
    }

    /**
     * @param input
     * @param widthStroke stroke line of the cropped bitmap. Let's say "1"
     * @return Bitmap
     */
    public static Bitmap cropToCircle(Bitmap input, final int widthStroke) {
        // Output keeps the input size. The circle has radius min(width/2, height/2), e.g. 300x200
        // gives radius 100 centred at (150,100).
        final int width = input.getWidth(), height = input.getHeight();

        // Creates a Bitmap used to draw the output bitmap.
        Bitmap output = Bitmap.createBitmap(
                width, height,
                Bitmap.Config.ARGB_8888
        );

        // Create the circle path.
        Path rpath = new Path();
        rpath.addCircle(
                width / 2, height / 2,
                Math.min(width / 2, height / 2),
                Path.Direction.CCW
        );

        // Clip the output's canvas to the circle.
        final Canvas canvas = new Canvas(output);
        // The clip must be set before drawBitmap, because it only limits later drawing. Only
        // pixels inside the circle are copied.
        canvas.clipPath(rpath);
        canvas.drawBitmap(input, 0, 0, null);

        // Create a circle stroke PAINT.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // 0x40 is 64 of 255, about 25% opaque on the targetAlpha scale.
        paint.setAlpha(targetAlpha);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // widthStroke is multiplied by the screen density value, e.g. 1 at density 2.0 gives 2.
        // The canvas is still clipped, so only the inner half of the stroke is drawn.
        paint.setStrokeWidth(widthStroke * MpApplication.getDeviceInfo().screenDensity(MpApplication.getAppContext()));

        canvas.drawPath(rpath, paint);

        return output;
    }

    /**
     * <pre>
     * 0  = 100% (invisible)
     * 51 = 80% (mostly transparent)
     * 127 = 50% (translucent / semi-transparent)
     * 178 = 30% (mostly opaque)
     * 255 = 0% (opaque / solid)
     * </pre>
     **/
    private static final int targetAlpha = 0x40;

}
