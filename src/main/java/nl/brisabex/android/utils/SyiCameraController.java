package nl.brisabex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import be.syvirex.m.R;
import be.syvirex.m.activities.GalleryAlbumsActivity;
import be.syvirex.m.activities.MultiselectGalleryActivity;
import be.syvirex.m.fragments.syi.SyiStaticPropertiesFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.images.ImageManager;

import org.jetbrains.annotations.NotNull;

/**
 * Controls all interaction between the parent activity or fragment and the device camera and gallery.
 */
public class SyiCameraController {
    /** Request code that comes from the activities that are spawned to handle the camera taking the picture interaction */
    public static final int CAMERA_REQUEST_CODE = 2;

    /** Request code that comes from the activities that are spawned to handle the selecting of a picture from the built in gallery */
    public static final int BUILT_IN_GALLERY_REQUEST_CODE = 3;
    /**
     * Exactly one of these is non-null, set by the constructor used. getContext and
     * startActivityForResult rely on that.
     */
    private final Activity parentActivity;
    private final Fragment parentFragment;
    private MpApplication.DeviceInfo deviceInfo;

    public SyiCameraController(@NotNull final Activity parentActivity) {
        // Java assertions only run when enabled, so without them a null is not stopped here.
        assert parentActivity != null;
        this.parentActivity = parentActivity;
        this.parentFragment = null;

        deviceInfo = MpApplication.getDeviceInfo();
    }

    public SyiCameraController(@NotNull final Fragment parentFragment) {
        assert parentFragment != null;
        this.parentActivity = null;
        this.parentFragment = parentFragment;

        deviceInfo = MpApplication.getDeviceInfo();
    }

    /**
     * Extracts the Uris from the result of the GalleryAlbumsActivity.
     *
     * @param requestCode The request code that was received with the result. Used to determine action in this method.
     * @param data The result data that was received.
     * @return Returns the list of Uris from the given result data.
     */
    public ArrayList<String> extractUrisFromActivityResult(final int requestCode, final Intent data) {
        // Unknown request codes return an empty list.
        ArrayList<String> uris = new ArrayList<>();

        // 22 and 17 are the multi-select results of the album selection
        if (requestCode == MultiselectGalleryActivity.REQUEST_CODE ||
            requestCode == 17) {
            // 17 is the code launchAlbumSelection uses. For these codes data must be non-null, and
            // the list is whatever the "selected_urls" extra holds, possibly null.
            uris = data.getStringArrayListExtra("selected_urls");

        } else if (requestCode == SyiCameraController.CAMERA_REQUEST_CODE) {
            // The picture was written to the temp file, so a null entry stands for that newly created image
            uris.add(null);

        } else  if (requestCode == SyiCameraController.BUILT_IN_GALLERY_REQUEST_CODE) {
            // Gives at most one Uri. A missing result yields an empty list.
            if (data != null && data.getData() != null) {
                uris.add(data.getData().toString());
            }
        }

        return uris;
    }

    /**
     * Starts the camera to take a picture if the device has one.
     */
    public void takePicture() {
        // Without a camera nothing happens and nothing is reported.
        if (deviceInfo.deviceHasCamera()) {
            takePictureWithCamera();
        }
    }

    /**
     * Shows the menu to choose the source of the picture to put in the slot.
     */
    public void showPictureMenu(final int maxPictures) {
        final boolean deviceHasCamera = deviceInfo.deviceHasCamera();

        final CharSequence[] items;
        if (deviceHasCamera) {
            items = new CharSequence[]{ MpApplication.getAppContext().getString(R.string.take_picture_with_camera),
                                        MpApplication.getAppContext().getString(R.string.pick_photo_from_library) };
        } else {
            items = new CharSequence[]{ MpApplication.getAppContext().getString(R.string.pick_photo_from_library) };
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                // Item indices depend on whether the camera entry is shown. With a camera, 0 is
                // camera and 1 is album; without one, 0 is album.
                switch (item) {
                    case 0:
                        if (deviceHasCamera) {
                            takePictureWithCamera();
                        } else {
                            launchAlbumSelection(maxPictures);
                        }
                        break;

                    case 1:
                        if (deviceHasCamera) {
                            launchAlbumSelection(maxPictures);
                        }
                        break;

                    case 2:
                        insertDummyPicture();
                        break;

                    default:
                        break;
                }
            }
        }).setInverseBackgroundForced(true);

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Method that takes care of taking a picture with the camera
     */
    public void takePictureWithCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create a temp file to save the picture in
        final File tempImageFile = ImageManager.getTempImageFile();
        // If no temp file can be made, the camera is not started and the caller is not told.
        if (tempImageFile != null) {
            // "output"         - is the filename
            // "return-data"    - denotes the full or thumbnail return image
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
            intent.putExtra("return-data", true);

            // The camera result is mapped to a null entry in extractUrisFromActivityResult.
            // getSelectedImageInputStream(null) then opens ImageManager.getTempImagePath().
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Method that takes care of showing the GalleryAlbumsActivity with an image count selection limit.
     * <p/>
     * @param countSelectionLimit Limit of images to be able to be selected.
     */
    public void launchAlbumSelection(final int countSelectionLimit) {
        final Intent albumSelectionIntent = new Intent(getContext(), GalleryAlbumsActivity.class);
        albumSelectionIntent.putExtra("selection_limit", countSelectionLimit);
        // Must stay 17 so extractUrisFromActivityResult reads the multi-select "selected_urls"
        // extra.
        startActivityForResult(albumSelectionIntent, 17);
    }

    /**
     * Method that takes care of show the build in gallery to select a picture.
     */
    public void selectPictureFromBuiltInGallery() {
        final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The result is read back as a single Uri from data.getData().
        startActivityForResult(photoPickerIntent, SyiCameraController.BUILT_IN_GALLERY_REQUEST_CODE);
    }

    /**
     * Inserts a sample picture through the parent fragment, if it is a SyiStaticPropertiesFragment.
     */
    private void insertDummyPicture() {
        String uri = "android.resource://" + parentFragment.getActivity().getPackageName() + "/" + R.drawable.bg_sample;
        Uri path = Uri.parse(uri);

        if (parentFragment != null && parentFragment instanceof SyiStaticPropertiesFragment) {
            ((SyiStaticPropertiesFragment) parentFragment).insertDummyPicture(path);
        }
    }

    /**
     * Helper method to get a InputStream. A picture taken with the camera has no Uri, so there we need to return
     * a InputStream from the temp image file.
     *
     * @param fileUri ImageUri to the file of which we want a InputStream. Can be null if we don't know the Uri and we want
     *                to get it from the temp image file.
     * @return InputStream of the image that is selected.
     * @throws FileNotFoundException
     */
    public static InputStream getSelectedImageInputStream(final Uri fileUri) throws FileNotFoundException {

        InputStream inputStream;
        // A null Uri means a camera picture, read from the temp image path rather than through the
        // ContentResolver.
        if (fileUri != null) {
            // Image is from gallery, so the path to the image is already known
            ContentResolver cr = MpApplication.getAppContext().getContentResolver();
            inputStream = cr.openInputStream(fileUri);

        } else {
            // Image is created by camera, and we defined the file in takePictureWithCamera.
            // So take that file to upload (not from the gallery!)
            final String pathImageUri = ImageManager.getTempImagePath();

            final File file = new File(pathImageUri);
            inputStream = new FileInputStream(file);
        }
        return inputStream;
    }

    private Context getContext() {
        return parentActivity != null ? parentActivity : parentFragment.getActivity();
    }

    private void startActivityForResult(final Intent intent, final int requestCode) {
        // Starting through the fragment sends the result to the fragment's onActivityResult rather
        // than only the activity's.
        if (parentActivity != null) {
            parentActivity.startActivityForResult(intent, requestCode);
        } else {
            parentFragment.startActivityForResult(intent, requestCode);
        }
    }
}
