/*
 * Manages the photo grid of an ad being created: it adds images from camera, gallery and editor,
 * reorders or deletes them by drag and drop, and redraws when the shared ad in MpDataModel
 * changes. init must run first, since it builds the adapter, drag controller, touch handler and
 * listeners every other method uses. Picked paths go to ImageProcessingIntentService, and results
 * return through that service's static fields, read on resume or when the receiver fires. During a
 * drag a blank-uri placeholder holds the dragged image's place, and a snapshot taken at drag start
 * lets a cancel restore the old order.
 */
package be.syvirex.m.fragments.syi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import be.syvirex.m.R;
import be.syvirex.m.activities.MultiselectGalleryActivity;
import be.syvirex.m.fragments.dialogs.DragDropInfoDialogFragment;
import be.syvirex.m.fragments.dialogs.InfoDialogFragment;
import be.syvirex.m.fragments.dialogs.WaitingDialogFragment;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.services.ImageProcessingIntentService;

import com.ebay.fw.modules.imagepicker.EditImageActivity;
import com.ebay.fw.modules.imagepicker.ImageItem;

import ecg.north.android.common.receiver.CommonBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.syi.dragdrop.DragController;
import nl.brisabex.android.syi.dragdrop.DragDropListener;
import nl.brisabex.android.syi.dragdrop.DragLayer;
import nl.brisabex.android.syi.dragdrop.DragSource;
import nl.brisabex.android.syi.dragdrop.PhotoFrame;
import nl.brisabex.android.syi.dragdrop.SyiPhotoGridAdapter;
import nl.brisabex.android.utils.SyiCameraController;

public class PhotoEditingView implements View.OnTouchListener, DragDropListener, Observer {

    // delay interval settings
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    /**
     * Message id for the long-press timer posted to touchHandler.
     */
    private static final int LONG_PRESS = 2;
    /**
     * Upper bound for the stored counter in needToShowDragDropInfo; with 3 the dialog shows at
     * counter values 0, 1 and 2.
     */
    public static final int SYI_DRAG_DROP_INFO_SHOW_LIMIT = 3;

    private float touchDownX = 0f;
    private float touchDownY = 0f;
    private View photoView;
    private GridView photoGrid;
    /**
     * Copy of the image list taken in onDragStart; restore rebuilds the list from it.
     */
    private List<SyiAd.SyiImage> dragDropRestoreState;
    private DragController dragController;
    private DragLayer dragLayer;
    private Handler touchHandler;
    private boolean inLongPress = false;
    private boolean longpressEnabled = true;
    /**
     * Copy of the last ACTION_DOWN; while non-null, isDragDropping reports true.
     */
    private MotionEvent lastDownEvent;
    private View downEventView;
    private SyiCameraController cameraController;
    private Fragment parentFragment;

    /**
     * initialize this class.
     *
     * @param photoView      the inflated View for this class representing a grid of photoframes
     * @param parentFragment the fragment owning this view
     */
    public void init(View photoView, Fragment parentFragment) {
        this.photoView = photoView;
        this.parentFragment = parentFragment;
        this.cameraController = new SyiCameraController(parentFragment);

        // set up the grid
        photoGrid = (GridView) photoView.findViewById(R.id.photoGrid);
        photoGrid.setAdapter(new SyiPhotoGridAdapter(parentFragment.getActivity(), null));

        dragLayer = (DragLayer) photoView.findViewById(R.id.includedPhotoGrid);
        dragController = new DragController(parentFragment.getActivity(), dragLayer);
        // The layer and the controller hold references to each other, so the layer can route drag
        // events to this controller.
        dragLayer.setDragController(dragController);

        // Created here, so it binds to the looper of the thread calling init; init must run on a
        // looper thread such as the main thread.
        touchHandler = new TouchHandler();

        bindListeners(photoView);
    }

    /**
     * lifecycle event to react to when the fragment is resumed from background
     *
     */
    public void onResume() {
        // While the service is busy nothing is collected here; otherwise results that finished
        // while the fragment was in the background are picked up.
        if (!ImageProcessingIntentService.inProgress) {
            retrieveNewlyProcessedPictures();
        }

    }

    public void processImagesInBackground(ArrayList<String> inputPaths, int availableSlots) {
        // Nothing happens for a null or empty list or when no slot is free; callers pass
        // MAX_IMAGES_COUNT minus the images already held.
        if (inputPaths == null || inputPaths.isEmpty() || availableSlots <= 0) {
            return;
        }

        String message;

        if (inputPaths.size() > 1) {
            message = parentFragment.getString(R.string.processing_many_photos);
        } else {
            message = parentFragment.getString(R.string.processing_one_photo);
        }
        WaitingDialogFragment.showWaitingDialog(parentFragment.getActivity(), message);

        for (String curPath : inputPaths) {
            Log.d("TWH", String.format("Processing: image with path: %s", curPath));
        }

        Intent mediaProcessIntent = new Intent(parentFragment.getActivity(), ImageProcessingIntentService.class);
        mediaProcessIntent.putExtra("maxImages", availableSlots);
        mediaProcessIntent.putExtra("inputPaths", inputPaths);

        // Set before the service starts so that onResume and retrieveNewlyProcessedPictures skip
        // collecting until the flag is cleared.
        ImageProcessingIntentService.inProgress = true;

        parentFragment.getActivity().startService(mediaProcessIntent);
    }

    private void bindListeners(View v) {
        // here we cache the device info on which we base some decisions
        MpApplication.DeviceInfo deviceInfo = MpApplication.getDeviceInfo();
        // multiselect button always available
        v.findViewById(R.id.multiSelectFromGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the number of free slots so the album picker can cap its selection.
                cameraController.launchAlbumSelection(SyiAd.MAX_IMAGES_COUNT - getNumPicturesSelected());
            }
        });

        // cameras are not always available
        View singleSelect = v.findViewById(R.id.singleSelectFromCamera);

        if (deviceInfo.deviceHasCamera()) {
            singleSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePictureWithCamera();
                }
            });
        }

        // Without a camera no listener is set and the button is disabled;
        // updatePictureSelectionButtonStates applies the same camera test later.
        singleSelect.setEnabled(deviceInfo.deviceHasCamera());

        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // getChildAt takes an on-screen child index, so the adapter position is offset by
                // the first visible one; position 7 with first visible 4 is child 3.
                PhotoFrame photoFrame = (PhotoFrame) parent.getChildAt(position - parent.getFirstVisiblePosition());

                if (photoFrame.isEmpty()) {
                    cameraController.showPictureMenu(SyiAd.MAX_IMAGES_COUNT - getNumPicturesSelected());
                } else {
                    SyiAd.SyiImage img = (SyiAd.SyiImage) photoGrid.getAdapter().getItem(position);
                    editPicture(img.uri);
                }
            }
        });
    }

    private SyiAd getSyiAd() {
        return MpDataModel.getSyiAd();
    }

    private void retrieveNewlyProcessedPictures() {
        if (ImageProcessingIntentService.inProgress) return;

        if (ImageProcessingIntentService.lastProcessedPicturePaths != null) {
            for (String newPath : ImageProcessingIntentService.lastProcessedPicturePaths) {
                // The size check runs before each add, so once the list holds more than
                // MAX_IMAGES_COUNT images the remaining paths are skipped.
                if (getSyiAd().getImages().size() > SyiAd.MAX_IMAGES_COUNT) break;
                if (!TextUtils.isEmpty(newPath))
                    getSyiAd().addImage(new SyiAd.SyiImage(newPath));
            }

            // Cleared so that a later resume or broadcast does not add the same paths again.
            ImageProcessingIntentService.lastProcessedPicturePaths = null;

            // The dialog calls need an attached activity; the failure count is reset only when the
            // dialogs could be handled.
            if (parentFragment.getActivity() != null) {
                WaitingDialogFragment.hideWaitingDialog(parentFragment.getActivity());
                if (ImageProcessingIntentService.lastFailureCount > 0) {
                    showProcessingErrorDialog();
                }
                ImageProcessingIntentService.lastFailureCount = 0;
            }
        }
    }

    private void showProcessingErrorDialog() {
        if (parentFragment.getActivity() != null)
            InfoDialogFragment.showWithMessage(0, R.string.error_processing_images, parentFragment.getActivity());
    }

    //Data model changes are observed and trigger a redraw
    @Override
    public void update(Observable observable, Object o) {
        // Observer callback: refreshes the grid from the model and re-evaluates which add buttons
        // are enabled.
        ListAdapter adapter = photoGrid.getAdapter();

        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }

        updatePictureSelectionButtonStates();
    }

    private void takePictureWithCamera() {
        cameraController.takePicture();
    }

    /**
     * handle results returned by the image picker. The updating of the UI is triggered because of the changes in the
     * data model that this method triggers. Updating of the UI is done through observing
     *
     * @param requestCode the request code from startActivityForResult()
     * @param result      the result code set by the picker
     * @param data        the information retrieved from the picker
     */
    public void handleActivityResult(int requestCode, int result, Intent data) {

        // A cancelled picker or editor brings no result, often no data at all.
        if (result != Activity.RESULT_OK) {
            return;
        }

        // Each branch below fills this list, and the shared call at the end sends it for
        // processing; the editor branch returns early instead.
        ArrayList<String> selectedImagePaths = new ArrayList();

        if (requestCode == MultiselectGalleryActivity.REQUEST_CODE) {
            selectedImagePaths = data.getStringArrayListExtra("selected_urls");
        }
        else if (requestCode == 17) {
            // Reads the same extra as the multiselect branch.
            selectedImagePaths = data.getStringArrayListExtra("selected_urls");
        }
        else if (requestCode == SyiCameraController.CAMERA_REQUEST_CODE) {
            // One null entry makes the list non-empty, so it passes the guard in
            // processImagesInBackground.
            selectedImagePaths.add(null);
        }
        //single picture selection, the picked uri is in the result data
        else if (requestCode == SyiCameraController.BUILT_IN_GALLERY_REQUEST_CODE) {
            if (data != null) {
                selectedImagePaths.add(data.getData().toString());
            }
        }
        //Post processing of a pick image
        else if (requestCode == EditImageActivity.EDIT_IMAGE) {
            ImageItem editedImage = data.getParcelableExtra("DATA_KEY_EDITED_IMAGE_ITEM");
            ImageItem originalImage = data.getParcelableExtra(("DATA_KEY_ORIGINAL_IMAGE_ITEM"));

            // Both items and both uris must be present; otherwise the result is ignored.
            if (editedImage != null && originalImage != null && editedImage.getUriAsString() != null && originalImage.getUriAsString() != null) {
                String originalUrl = originalImage.getUriAsString();
                String newPath = editedImage.getUriAsString();

                // A non-empty edited uri replaces the original image in place; an empty one
                // removes the original.
                if (!TextUtils.isEmpty(newPath)) {
                    MpDataModel.getSyiAd().replaceImage(new SyiAd.SyiImage(originalUrl), new SyiAd.SyiImage(newPath));
                } else {
                    MpDataModel.getSyiAd().removeImage(new SyiAd.SyiImage(originalUrl));
                }
            }
            // Editor results change the model directly and are not sent to the processing service.
            return;
        }

        processImagesInBackground(selectedImagePaths, SyiAd.MAX_IMAGES_COUNT - getNumPicturesSelected());
    }

    private void updatePictureSelectionButtonStates() {
        int numPictureSelected = getNumPicturesSelected();
        // The camera button needs both a free slot and a camera; the gallery button needs only a
        // free slot.
        photoView.findViewById(R.id.singleSelectFromCamera).setEnabled(numPictureSelected < SyiAd.MAX_IMAGES_COUNT && isCameraSupported());
        photoView.findViewById(R.id.multiSelectFromGallery).setEnabled(numPictureSelected < SyiAd.MAX_IMAGES_COUNT);
    }

    public int getNumPicturesSelected() {
        return getSyiAd().getImages().size();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean resultHandled = false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
            // obtain copies the event, because the framework recycles the event it passes in after
            // dispatch.
            lastDownEvent = MotionEvent.obtain(event);
            downEventView = v;
            inLongPress = false;

            // start longpress timer
            if (longpressEnabled) {
                touchHandler.removeMessages(LONG_PRESS);
                // Down time and sendEmptyMessageAtTime both use the uptime clock, so the long
                // press fires tap timeout plus long-press timeout after the finger went down,
                // unless a move, up or cancel removes it first.
                touchHandler.sendEmptyMessageAtTime(LONG_PRESS, lastDownEvent.getDownTime()
                        + TAP_TIMEOUT + LONGPRESS_TIMEOUT);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // check if kinetic touch start drag
            int movedX = (int) (event.getX() - touchDownX);
            int movedY = (int) (event.getY() - touchDownY);
            // Squared distances avoid a square root: a move of 3 by 4 gives 25, below a slop of 8
            // squared (64), so no drag starts.
            int dd = movedX * movedX + movedY * movedY;
            int touchDragThreshold = ViewConfiguration.getTouchSlop();
            int touchDragThresholdSquare = touchDragThreshold * touchDragThreshold;
            if (dd > touchDragThresholdSquare) {
                // The touch counts as handled only if the drag controller actually started a drag.
                resultHandled = startDragForView(v);
                // kill longpress timer
                touchHandler.removeMessages(LONG_PRESS);
                // reset inLongPress boolean
                inLongPress = false;
            }
        } else if (action == MotionEvent.ACTION_UP) {

            // singletap on a photoframe; picture menu when empty, otherwise edit the picture
            if (v instanceof PhotoFrame && !inLongPress) {
                // Returns -1 when the view is not a child of the grid, and then the tap is
                // ignored.
                final int photoViewIndex = photoGrid.getPositionForView(v);

                if (photoViewIndex != -1) {
                    PhotoFrame curFrame = (PhotoFrame) v;

                    if (curFrame.isEmpty()) {
                        cameraController.showPictureMenu(SyiAd.MAX_IMAGES_COUNT - getNumPicturesSelected());
                    } else {
                        String removePicture = ((SyiAd.SyiImage) photoGrid.getAdapter().getItem(photoViewIndex)).uri;
                        editPicture(removePicture);
                    }
                    resultHandled = true;
                }
            }
            // An up ends the gesture: the timer is dropped and clearing lastDownEvent makes
            // isDragDropping false.
            touchHandler.removeMessages(LONG_PRESS);
            inLongPress = false;
            downEventView = null;
            lastDownEvent = null;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            touchHandler.removeMessages(LONG_PRESS);
            inLongPress = false;
        }

        return resultHandled;
    }

    private void editPicture(String pathToRemove) {

        if (!TextUtils.isEmpty(pathToRemove)) {
            Intent openEditActivityIntent = new Intent(parentFragment.getActivity(), EditImageActivity.class);
            ImageItem originalItem = new ImageItem(pathToRemove, null, true, 0);
            openEditActivityIntent.putExtra("DATA_KEY_ORIGINAL_IMAGE_ITEM", originalItem);
            // Started from the fragment with EDIT_IMAGE, so the result comes back to the editor
            // branch of handleActivityResult.
            parentFragment.startActivityForResult(openEditActivityIntent, EditImageActivity.EDIT_IMAGE);
        }
    }

    private boolean isLocalPicture(String pathValue) {
        return Uri.parse(pathValue).isRelative() ? true : false;
    }

    /**
     * attempts to start a drag session on incoming view if it can serve as a drag source
     *
     * @param v the possible drag source to initiate a drag for
     */
    private boolean startDragForView(View v) {

        boolean result = false;

        if (v instanceof DragSource) {
            DragSource dragSource = (DragSource) v;
            int sourcePosition = photoGrid.getPositionForView(v);

            if (sourcePosition != -1) {
                // The adapter item becomes the drag payload that the drag callbacks below receive
                // as dragMetaData.
                Object dragInfo = photoGrid.getAdapter().getItem(sourcePosition);
                result = dragController.startDrag(v, dragSource, dragInfo);
            }
        }

        return result;
    }


    @Override
    public void onDragStart(int dragSourceIndex, Object dragMetaData) {
        //Store the state to restore if we cancel the drag / drop
        dragDropRestoreState = new ArrayList<SyiAd.SyiImage>(getSyiAd().getImages());
        //Replace the pic with a placeholder
        SyiAd.SyiImage placeHolder = new SyiAd.SyiImage("");
        // The dragged image is swapped for a blank-uri placeholder; later steps locate it by
        // passing another new blank-uri SyiImage.
        getSyiAd().replaceImage((SyiAd.SyiImage) dragMetaData, placeHolder);
    }

    @Override
    public void onDragCancel(int dragSourceIndex, Object dragMetaData) {
        restore();
    }

    @Override
    public void onDropTargetEnter(int dragSourceIndex, int targetIndex, Object dragMetaData) {
        //Only do anything if we're targetting a photo frame holding a picture
        if (!isPhotoFrame(targetIndex) || targetIndex >= getSyiAd().getImages().size() || targetIndex < 0) {
            return;
        }

        //Remove the placeholder and replace it with our new one
        SyiAd.SyiImage placeHolder = new SyiAd.SyiImage("");
        getSyiAd().removeImage(placeHolder);
        // Moves the placeholder to the target: dragging A from [A,B,C] gives [_,B,C]; entering
        // index 2 removes it to [B,C] and inserts at 2, giving [B,C,_]; a drop then yields
        // [B,C,A].
        getSyiAd().addImage(targetIndex, placeHolder);
    }

    @Override
    public void onDropTargetExit(int dragSourceIndex, int dropTargetIndex, Object dragMetaData) {
        // nop
    }

    @Override
    public void onDrop(int dropTargetIndex, Object dragMetaData) {
        // -1 means no target, so the snapshot order is restored.
        if (-1 == dropTargetIndex) {
            restore();
        } else if (isDeleteZone(dropTargetIndex)) {
            //Undo the replacing of the currently dragged value
            getSyiAd().removeImage(new SyiAd.SyiImage(""));
            removeSyiPicture(((SyiAd.SyiImage) dragMetaData).uri);
        } else if (dropTargetIndex < getSyiAd().getImages().size()) {
            // Puts the dragged image where the placeholder now sits.
            getSyiAd().replaceImage(new SyiAd.SyiImage(""), (SyiAd.SyiImage) dragMetaData);
        } else {
            getSyiAd().replaceImage(new SyiAd.SyiImage(""), (SyiAd.SyiImage) dragMetaData);
        }

        // Ends isDragDropping once the drop has been handled.
        lastDownEvent = null;
    }

    private boolean isPhotoFrame(int index) {
        // Frame indices run from 0 to the number of grid children minus one.
        return index >= 0 && index < photoGrid.getChildCount();
    }

    private boolean isDeleteZone(int index) {
        // The delete zone is the index one past the last frame.
        return index == photoGrid.getChildCount();
    }

    private void removeSyiPicture(String data) {
        getSyiAd().removeImage(new SyiAd.SyiImage(data));
    }

    //Re-adds the pictures stored when the drag started
    public void restore() {
        // Without a snapshot no drag has started, so nothing is changed.
        if (dragDropRestoreState != null) {
            // Iterates over a copy because removeImage changes the list being read; the snapshot
            // is then re-added in order as new SyiImage objects with the same uris.
            for (SyiAd.SyiImage image : new ArrayList<SyiAd.SyiImage>(getSyiAd().getImages())) {
                getSyiAd().removeImage(image);
            }
            for (SyiAd.SyiImage image : dragDropRestoreState) {
                getSyiAd().addImage(new SyiAd.SyiImage(image.uri));
            }
        }
    }

    private void showInfoDialog() {
        DragDropInfoDialogFragment syiDragDropInfoDialogFragment = DragDropInfoDialogFragment.newInstance();
        syiDragDropInfoDialogFragment.show(parentFragment.getFragmentManager(), "drag_drop_info_dialog_tag");
    }

    private boolean needToShowDragDropInfo() {
        boolean isNeedToShowDragDropInfo = false;

        // Only logged-in users see the dialog; the counter is incremented and committed before
        // returning true, so each call that returns true counts once toward the limit.
        if (MpApplication.getInstance().getLoggedInUser() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentFragment.getActivity());
            final String key = "SyiDragDropInfoShownCount";
            int dragDropInfoShownCount = prefs.getInt(key, 0);

            if (dragDropInfoShownCount < PhotoEditingView.SYI_DRAG_DROP_INFO_SHOW_LIMIT) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(key, ++dragDropInfoShownCount);
                editor.commit();
                isNeedToShowDragDropInfo = true;
            }
        }

        return isNeedToShowDragDropInfo;
    }

    public void showDragDropInfo() {
        if (needToShowDragDropInfo()) {
            showInfoDialog();
        }
    }

    /**
     * Inner handler for longpress events, this should not be called by the client; implicitly called from the inner
     * TouchHandler class.
     */
    public void onLongPress() {
        // Set first, so the following ACTION_UP is not treated as a tap.
        inLongPress = true;
        // An empty frame opens the picture menu; a filled frame starts a drag without the move
        // threshold.
        if (downEventView != null && downEventView instanceof PhotoFrame) {
            PhotoFrame curFrame = (PhotoFrame) downEventView;

            if (curFrame.isEmpty()) {
                cameraController.showPictureMenu(SyiAd.MAX_IMAGES_COUNT - getNumPicturesSelected());
            } else {
                startDragForView(downEventView);
            }
        }
    }

    private class TouchHandler extends Handler {

        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case LONG_PRESS: {
                    onLongPress();
                    break;
                }
                default:
                    break;
            }
        }
    }

    public boolean isDragDropping() {
        // lastDownEvent is set on ACTION_DOWN and cleared on ACTION_UP or after a drop.
        return lastDownEvent != null;
    }

    /**
     * quick device capability test in relationship with taking pictures.
     *
     * @return true if taking pictures is supported
     */
    public boolean isCameraSupported() {
        MpApplication.DeviceInfo deviceInfo = MpApplication.getDeviceInfo();
        return deviceInfo.deviceHasCamera();
    }


    /**
     * creates a BroadcastReceiver that listens to messages that come from the ImageProcessingIntentService.
     *
     * @return a CommonBroadcastReceiver for the image processing results
     */
    public CommonBroadcastReceiver getImageProcessingBroadcastReceiver() {
        return new ImageProcessingResultReceiver();
    }

    public class ImageProcessingResultReceiver extends CommonBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to true and counts as success; on failure the waiting
            // dialog is closed and the error dialog shown.
            if (!intent.getBooleanExtra("API_CALL_SUCCESS", true)) {
                WaitingDialogFragment.hideWaitingDialog(parentFragment.getActivity());
                showProcessingErrorDialog();
            } else {
                retrieveNewlyProcessedPictures();
            }
        }

        @Override
        public String getResponseString() {
            return "IMAGE_PROCESSING";
        }
    }
}
