/*
 * Gives tests a phone's camera, a media store of four generated JPEG pictures and a way to run
 * started IntentServices. install comes first: it turns the camera feature on and registers
 * MediaStoreProvider under MediaStore's authority, and the provider's onCreate writes the picture
 * files. It then points each picture's content uri at its file for reading. The provider answers
 * list and single-row queries from fixed rows and gives each scanned file a new row whose uri
 * writes to that file, which is where takePicture writes when a capture intent carries such a uri.
 * runStartedServices empties Robolectric's record of started services.
 */
package be.syvirex.m;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's side, which Robolectric doesn't have: a camera (FEATURE_CAMERA; {@link #takePicture}
 * writes a photo where ACTION_IMAGE_CAPTURE asks), a media store ("media" provider) holding
 * {@link #PICTURES} JPEG photos in two albums, and running the IntentServices the app starts.
 */
public final class Device {

    /**
     * Stored pictures have ids 1 to 4, scanned files get ids from PICTURES + 1 on, and
     * COLOURS[PICTURES] is the one colour no stored picture uses.
     */
    public static final int PICTURES = 4;
    /**
     * COLOURS[id - 1] colours picture id, and the fifth, MAGENTA, is kept for camera photos, so a
     * new photo differs in colour from every stored one.
     */
    private static final Color[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.MAGENTA};

    private Device() {
    }

    public static void install(Context context) {
        // From here on hasSystemFeature(FEATURE_CAMERA) answers true.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // setupContentProvider also calls the provider's onCreate, which writes the files the read
        // suppliers below open.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (int id = 1; id <= PICTURES; id++) {
            File file = picture(id);
            // Reading EXTERNAL_CONTENT_URI/<id> gives the file's bytes; the file is opened anew
            // each time a stream is asked for, not at registration.
            shadowOf(context.getContentResolver()).registerInputStreamSupplier(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)), () -> {
                        try {
                            return new java.io.FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
    }

    /** What the camera app does: a photo written to EXTRA_OUTPUT (the file, or the media store's uri of it). */
    public static void takePicture(Intent capture) {
        // openOutputStream resolves the uri as given, so a uri answered by the provider's call
        // writes straight into the scanned file.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream file = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            // COLOURS[PICTURES] is COLOURS[4], MAGENTA, at 640x480, while stored pictures are 900
            // to 1200 pixels wide.
            ImageIO.write(image(COLOURS[PICTURES], 640, 480), "jpg", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the IntentServices started so far, each on the calling thread, as the device would on its own. */
    public static void runStartedServices(Context context) {
        Intent started;
        // Each getNextStartedService call removes the intent it returns, so services started by a
        // service run here are also drained before the loop ends.
        while ((started = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                // Intents for any other kind of service are taken off the record and not run.
                if (android.app.IntentService.class.isAssignableFrom(type)) {
                    // onHandleIntent runs inside handleIntent on this thread, between create and
                    // destroy, not on a worker thread.
                    Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), started).create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Pictures 1..PICTURES; album "Camera" holds the even ones, "Downloads" the odd ones. */
    static File picture(int id) {
        // For example, id 3 gives DCIM/IMG_3.jpg; both the provider's DATA column and install's
        // read suppliers use this path.
        return new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_" + id + ".jpg");
    }

    private static void writeJpeg(File file, Color colour, int width, int height) {
        try {
            // ImageIO cannot create the file while DCIM is missing, so the directories come first.
            file.getParentFile().mkdirs();
            ImageIO.write(image(colour, width, height), "jpg", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BufferedImage image(Color colour, int width, int height) {
        // TYPE_INT_RGB carries no alpha channel, as JPEG needs.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        return image;
    }

    /** MediaStore.Images: the list (newest first, optionally "bucket_id = N") and one picture's row; install() serves the files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every row is built in this layout, and projected columns are looked up here by index, so
         * a projection may only name these columns.
         */
        private static final String[] COLUMNS = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MINI_THUMB_MAGIC, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION};
        /** Files handed to MediaStore.scanFile: rows PICTURES + 1 on. */
        private final java.util.List<File> scanned = new java.util.ArrayList<>();

        /**
         * Picture id gets COLOURS[id - 1] at (800 + 100 * id) x 600, e.g. id 1 is red at 900x600
         * and id 4 orange at 1200x600.
         */
        @Override
        public boolean onCreate() {
            for (int id = 1; id <= PICTURES; id++) {
                writeJpeg(picture(id), COLOURS[id - 1], 800 + 100 * id, 600);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
            // A numeric last segment, as in .../images/media/2, narrows the answer to that one id,
            // while the bare list uri ends in a word and gives every id.
            String onlyId = uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment() : null;
            // Counting down gives newest first, since DATE_TAKEN grows with id.
            for (int id = PICTURES; id >= 1; id--) {
                // Even ids get bucket 1 (Camera) and odd ids bucket 2 (Downloads), e.g. id 3 gives
                // 3 % 2 + 1 = 2.
                String bucket = String.valueOf(id % 2 + 1);
                // Only the form bucket_id=N is understood, spaces ignored, and any other selection
                // skips every row; selection args and sort order are not read.
                if ((onlyId != null && !onlyId.equals(String.valueOf(id)))
                        || (selection != null && !selection.replace(" ", "").equals("bucket_id=" + bucket))) {
                    continue;
                }
                Object[] all = {id, picture(id).getPath(), 1700000000000L + id, 0, bucket, id % 2 == 0 ? "Camera" : "Downloads", 0};
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : cursor.getColumnNames()) {
                    // Values go in the cursor's column order, each taken from all at its column's
                    // place in COLUMNS.
                    row.add(all[java.util.Arrays.asList(COLUMNS).indexOf(column)]);
                }
            }
            return cursor;
        }

        /**
         * MediaStore.scanFile (e.g. a camera intent's output file): the file gets a row, or keeps the one
         * it has, and the row's uri is the answer; writing to that uri writes the file.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
                return super.call(method, arg, extras);
            }
            File file = new File(arg);
            // Files are equal by path, so scanning a path again finds its earlier row.
            if (!scanned.contains(file)) {
                scanned.add(file);
            }
            // Row ids follow the stored pictures: the first scanned file gets 4 + 1 + 0 = 5, the
            // second 6.
            Uri uri = MediaStore.Files.getContentUri("external", PICTURES + 1 + scanned.indexOf(file));
            // Each write through that uri opens a new FileOutputStream on the file, replacing what
            // it held.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                try {
                    return new java.io.FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, uri);
            return answer;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Only query, call and getType are served; insert, delete and update throw.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
