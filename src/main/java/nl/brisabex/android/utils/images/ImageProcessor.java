/*
 * Turns a picked gallery image or a camera photo into a downscaled, upright JPEG in app-private
 * storage and reports its path and size. The image is decoded twice: first for its bounds only, to
 * choose a sample factor, then for its pixels. Orientation comes from the media store, from EXIF
 * at the URI path, or from EXIF of the temp file. A matrix then scales the bitmap to fit 1000x1000
 * and rotates it, writeBitmapToFile saves it, and the temp file is deleted.
 */
package nl.brisabex.android.utils.images;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.ImageInfo;
import nl.brisabex.android.utils.SyiCameraController;

import org.jetbrains.annotations.Nullable;

/* package */ class ImageProcessor {

    /**
     * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 90;
    /**
     * Bounding box in pixels the saved image is scaled to fit; smaller images are never enlarged.
     */
    private static final int MAX_IMAGE_SIZE_WIDTH = 1000;
    private static final int MAX_IMAGE_SIZE_HEIGHT = 1000;

    /**
     * Name of the temp image file, placed directly in the external storage root by
     * getTempImagePath.
     */
    private static final String BRISABEX_TMP_IMAGE_FILE = "brisabex.tmp";

    /**
     * @param fileUri either the result of Action.GET_CONTENT or null when using the TAKE_PHOTO action.
     * @return The image path and it's size.
     * @throws IOException if the image cannot be read or decoded
     */
    /*package*/ ImageInfo processImage(Uri fileUri) throws IOException {

        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        o.inJustDecodeBounds = true;
        InputStream selectedImageInputStream = SyiCameraController.getSelectedImageInputStream(fileUri);
        BitmapFactory.decodeStream(selectedImageInputStream, null, o);
        selectedImageInputStream.close();
        // This is the larger of the two over-limit ratios, and at least 1; for example, 3000x2000
        // gives max(3.0, 2.0) = 3.0.
        double sampleSize = Math.max(Math.max(o.outWidth / (double) MAX_IMAGE_SIZE_WIDTH, o.outHeight / (double) MAX_IMAGE_SIZE_HEIGHT), 1.0);

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // Flooring gives 3 here, and the decoder rounds inSampleSize down to a power of two, so
        // the image decodes at 1500x1000 and the matrix step below finishes the downscale.
        o2.inSampleSize = (int) Math.floor(sampleSize);
        // A fresh stream is opened because the bounds pass used up and closed the first one.
        selectedImageInputStream = SyiCameraController.getSelectedImageInputStream(fileUri);
        Bitmap roughResizedFile = BitmapFactory.decodeStream(selectedImageInputStream, null, o2);
        if (selectedImageInputStream != null) {
            selectedImageInputStream.close();
        }
        /*
        If the bitmap could not be decoded, Bitmap.createBitmap(...) below would fail
        because the bitmap bounds are unknown, so report it as an IOException instead.
        */
        if(roughResizedFile == null) {
            throw new IOException("Cannot decode bitmap from stream");
        }
        Matrix matrix = new Matrix();
        int rotationOfImageInDegrees = 0;
        // With a URI, the orientation is read from the content resolver's ORIENTATION column,
        // falling back to EXIF at the URI path when no cursor comes back; a null URI reads EXIF
        // from the temp image path.
        if (fileUri != null) {
            String[] columns = {MediaStore.Images.Media.ORIENTATION};
            Cursor cursor = MpApplication.getAppContext().getContentResolver().query(fileUri, columns, null, null, null);
            if (cursor != null) {
                try {
                    boolean hasRow = cursor.moveToFirst();

                    // image query request returns a cursor :/
                    int orientationColumnIndex = cursor.getColumnIndex(columns[0]);
                    // Without a row or without the column, the rotation stays 0.
                    if (hasRow && orientationColumnIndex >= 0) {
                        rotationOfImageInDegrees = cursor.getInt(orientationColumnIndex);
                    }
                    Log.d("GALLERY INTENT", "got image orientation " + rotationOfImageInDegrees);
                } finally {
                    cursor.close();
                }
            } else {
                // try reading the EXIF data
                try {
                    ExifInterface exif = new ExifInterface(fileUri.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotationOfImageInDegrees = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotationOfImageInDegrees = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            // ROTATE_270 is stored as -90, the same turn, which the quarter-turn
                            // check below accepts; mirrored or transposed EXIF values fall to
                            // default and leave the rotation at 0.
                            rotationOfImageInDegrees = -90;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // if something goes wrong, just don't do anything about the orientation
                }

            }
        } else {

            // The image has been taken by camera and may still need rotation by using EXIF data
            try {
                ExifInterface exif = new ExifInterface(getTempImagePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationOfImageInDegrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationOfImageInDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationOfImageInDegrees = -90;
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                // if something goes wrong, just don't do anything about the orientation
            }
        }

        // calculate the scale factor to make the bitmap fit within the limits determined
        final float scaleFactor;
        // The factor is the smaller of the width and height limit ratios, capped at 1; for
        // example, a 1500x1000 bitmap gives min(0.667, 1.0) and ends up about 1000x667.
        if (rotationOfImageInDegrees == 90 || rotationOfImageInDegrees == -90) {
            scaleFactor = Math.min(Math.min((float) MAX_IMAGE_SIZE_WIDTH / roughResizedFile.getWidth(),
                    (float) MAX_IMAGE_SIZE_HEIGHT / roughResizedFile.getHeight()), 1f);
        } else {
            scaleFactor = Math.min(Math.min((float) MAX_IMAGE_SIZE_WIDTH / roughResizedFile.getWidth(),
                    (float) MAX_IMAGE_SIZE_HEIGHT / roughResizedFile.getHeight()), 1f);
        }

        // The scale is set first and the rotation appended after it, so the rotation turns the
        // already scaled image; the output takes the rotated size, so a 90 degree turn swaps width
        // and height.
        matrix.setScale(scaleFactor, scaleFactor);
        // apply the rotation fetched earlier from the EXIF header,
        matrix.postRotate(rotationOfImageInDegrees);

        // apply the changes to te bitmap
        Bitmap finalImage = Bitmap.createBitmap(roughResizedFile, 0, 0, roughResizedFile.getWidth(), roughResizedFile.getHeight(), matrix, true);
        // createBitmap can return the same object when nothing changes, so the source is recycled
        // only when a new bitmap was made; this keeps finalImage usable.
        if (finalImage != roughResizedFile) {
            roughResizedFile.recycle();
        }

        // The result is null when writing fails, and the returned ImageInfo then carries a null
        // path.
        String outputPath = writeBitmapToFile(finalImage);

        // The temp file is deleted on every successful run, including gallery picks where it may
        // not exist; File.delete on a missing file just returns false.
        deleteTempImageFile();

        // Width and height are those of the final scaled and rotated bitmap, not of the source.
        return new ImageInfo(outputPath, finalImage.getWidth(), finalImage.getHeight());
    }

    static private String writeBitmapToFile(Bitmap finalImage) {
        // The JPEG is fully encoded into memory first, so only a complete byte array reaches the
        // file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        finalImage.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bytes);
        String internalStorageImagefileName = getNewFileName();
        FileOutputStream fo = null;
        String s = null;
        try {
            // MODE_PRIVATE places the file in the app's internal files directory, which only this
            // app can read.
            fo = MpApplication.getAppContext().openFileOutput(internalStorageImagefileName, Context.MODE_PRIVATE);
            fo.write(bytes.toByteArray());
            fo.close();
            // The value returned is a file URI string, not a plain path; it stays null if any
            // write step throws.
            s = MpApplication.getAppContext().getFileStreamPath(internalStorageImagefileName).toURI().toString();
        } catch (IOException ignore) {
            // failed to write the file
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException ignore) {
                    // failed to close the file
                }
            }
        }

        return s;
    }

    @Nullable
    /*package*/
    static File getTempImageFile() {
        String filePath = getTempImagePath();
        File photoFile = new File(filePath);
        try {
            if (!photoFile.exists()) {
                // Parent directories are created first because createNewFile fails when they are
                // missing; an IOException makes the method return null, as its @Nullable marks.
                photoFile.getParentFile().mkdirs();
                photoFile.createNewFile();
            }
        } catch (IOException e) {
            if (MpApplication.LOGGING_ERROR_LEVEL_ENABLED)
                Log.e("SYI Wizard", "Could not create file.", e);
            photoFile = null;
        }
        return photoFile;
    }

    private static void deleteTempImageFile() {
        String filePath = getTempImagePath();
        File photoFile = new File(filePath);
        photoFile.delete();
    }

    /*package*/
    static String getTempImagePath() {
        // The path lies under the external storage root, not in app-private storage.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separatorChar + BRISABEX_TMP_IMAGE_FILE;
    }

    private static String getNewFileName() {
        final String fileNameFormat = "mp_tmp_image_%s.jpeg";
        // Names carry the current time in milliseconds, so each saved image normally gets a new
        // file.
        return String.format(fileNameFormat, System.currentTimeMillis());
    }
}
