/*
 * Runs the pictures step of the ad flow: it shows the ad's images, adds new ones from the camera
 * or the album, and lets the user edit or remove one. Floating-menu choices arrive over the event
 * bus. If storage write permission is missing, the fragment requests it with a reason, and the
 * permission result resumes the chosen action. Captured or picked URIs go to
 * ImageProcessingIntentService along with the remaining capacity. A sticky ImagesProcessedEvent
 * later copies the service's static results into the model, and each IMAGES notification from the
 * model refreshes the widget.
 */
package be.syvirex.m.fragments.syi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import be.syvirex.m.PermissionsUtils;
import be.syvirex.m.R;
import be.syvirex.m.activities.SyiActivity;
import be.syvirex.m.fragments.dialogs.InfoDialogFragment;
import be.syvirex.m.fragments.dialogs.WaitingDialogFragment;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.services.ImageProcessingIntentService;
import be.syvirex.m.util.syi.PicturesStep;
import be.syvirex.m.widget.syi.SyiPicturesWidget;
import be.syvirex.m.widget.syi.SyiWidgetValidator;

import com.ebay.fw.modules.imagepicker.EditImageActivity;
import com.ebay.fw.modules.imagepicker.ImageItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.utils.SyiCameraController;

public class SyiPicturesFragment extends Fragment implements Observer {
    /**
     * Reason strings are stored with the permission request and read back in
     * onRequestPermissionsResult to decide which action to resume.
     */
    private static final String REASON_TAKE_PICTURE = "take_picture";
    private static final String REASON_SELECT_PICTURE = "select_picture";
    private SyiPicturesWidget picturesWidget;
    private Observer widgetVisitor;
    /**
     * Position of the PicturesStep in the step list. It stays -1 until onCreate resolves it, and
     * it remains -1 when the steps model is null.
     */
    private int selfStepIndex;
    /**
     * The camera controller is created when the fragment is constructed and is bound to this
     * fragment.
     */
    private SyiCameraController cameraController = new SyiCameraController(this);
    private PermissionsUtils permissionsUtils;

    public SyiPicturesFragment() {
        selfStepIndex = -1;
        permissionsUtils = MpApplication.getPermissionsUtils();
        // Observer of the step list that marks the widget as visited when the current step index
        // equals this step's index. It dereferences picturesWidget, so it is registered only in
        // onViewCreated, after the widget has been found.
        widgetVisitor = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (MpDataModel.getSyiSteps().getCurrentIndex() == selfStepIndex) {
                    picturesWidget.notifyVisited();
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there is no steps model, the hosting activity is finished and selfStepIndex keeps
        // its -1.
        if(MpDataModel.getSyiSteps() == null) {
            getActivity().finish();
        } else {
            selfStepIndex = MpDataModel.getSyiSteps().getStepIndex(new PicturesStep());
        }
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_syi_pictures, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.picturesWidget = (SyiPicturesWidget) view.findViewById(R.id.pictures_widget);
        picturesWidget.setTitle(R.string.images);
        picturesWidget.setTag("pictures_widget");
        picturesWidget.setAdPart(SyiAd.Part.IMAGES);
        picturesWidget.setValidator(SyiWidgetValidator.forWidget(picturesWidget));

        // Each registration here is undone in onDestroyView, and the step observer is added and
        // removed only when the steps model exists.
        MpDataModel.getSyiAd().addObserver(this);
        if (MpDataModel.getSyiSteps() != null) {
            MpDataModel.getSyiSteps().addObserver(widgetVisitor);
        }
        // Registering on the event bus enables the onEvent and onEventMainThread handlers below.
        MpApplication.getEventBus().register(this);
    }

    /**
     * Without the permission, the request is sent with request code 1; any view id other than
     * take_picture is recorded as a select reason. With the permission granted, album selection is
     * limited to the free slots, for example MAX_IMAGES_COUNT minus three current images. The
     * camera branch here calls takePictureWithCamera.
     */
    public void onEvent(SyiActivity.OnFloatingMenuItemSelectedEvent event) {
        if(!this.permissionsUtils.permissionAlreadyGranted(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String reason = event.viewId == R.id.take_picture ? REASON_TAKE_PICTURE : REASON_SELECT_PICTURE;
            this.permissionsUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, reason);
        } else {
            if(event.viewId == R.id.select_picture) {
                cameraController.launchAlbumSelection(SyiAd.MAX_IMAGES_COUNT - this.getPicturesCount());
            }

            if(event.viewId == R.id.take_picture) {
                cameraController.takePictureWithCamera();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both outcomes are reported to analytics under this screen's name; only an accepted
        // permission resumes an action.
        boolean permissionGranted = this.permissionsUtils.isPermissionGrantedOnRuntime(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions, grantResults);
        if(!permissionGranted) {
            MpApplication.getGaTracker().sendEvent(this.getGaScreenName(), "permission_rejected", Manifest.permission.WRITE_EXTERNAL_STORAGE, null);
        } else {
            MpApplication.getGaTracker().sendEvent(this.getGaScreenName(), "permission_accepted", Manifest.permission.WRITE_EXTERNAL_STORAGE, null);
            // The reason stored for this request code decides whether the camera or the album is
            // opened, using the same remaining-capacity count as the direct path.
            String reason = this.permissionsUtils.getReason(requestCode);
            if(REASON_TAKE_PICTURE.equals(reason)) {
                cameraController.takePicture();
            }

            if(REASON_SELECT_PICTURE.equals(reason)) {
                cameraController.launchAlbumSelection(SyiAd.MAX_IMAGES_COUNT - this.getPicturesCount());
            }
        }
    }

    public void onEvent(SyiPicturesWidget.OnPictureClickedEvent event) {
        openPictureEditingActivity(event.position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a camera request, the app locale is reapplied from settings whatever the result
        // code.
        if(requestCode == SyiCameraController.CAMERA_REQUEST_CODE) {
            MpApplication.updateAppLocaleFromSettings();
        }

        // Only RESULT_OK results are handled. An edit result goes to onImageEdited; any other
        // request has its URIs extracted by the camera controller and sent for processing with the
        // remaining capacity.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == EditImageActivity.EDIT_IMAGE) {
                onImageEdited(data);
            } else {
                ArrayList<String> uris = this.cameraController.extractUrisFromActivityResult(requestCode, data);
                this.processImagesInBackground(uris, SyiAd.MAX_IMAGES_COUNT - this.getPicturesCount());
            }
        }
    }

    /**
     * Both parcelable items and their URIs must be non-null, otherwise nothing changes. An empty
     * edited URI removes the original image from the ad; a non-empty one replaces the original
     * with the edited image.
     */
    protected void onImageEdited(Intent data) {
        ImageItem editedItem = (ImageItem)data.getParcelableExtra("DATA_KEY_EDITED_IMAGE_ITEM");
        ImageItem originalItem = (ImageItem)data.getParcelableExtra("DATA_KEY_ORIGINAL_IMAGE_ITEM");
        if(editedItem != null && originalItem != null && (editedItem.getUriAsString() != null && originalItem.getUriAsString() != null)) {
            String originalUri = originalItem.getUriAsString();
            String editedUri = editedItem.getUriAsString();
            if (!TextUtils.isEmpty(editedUri)) {
                MpDataModel.getSyiAd().replaceImage(new SyiAd.SyiImage(originalUri), new SyiAd.SyiImage(editedUri));
            } else {
                MpDataModel.getSyiAd().removeImage(new SyiAd.SyiImage(originalUri));
            }

        }
    }

    /**
     * Does nothing for a null or empty list, or when maxImages is zero or less, for example when
     * the ad is already full. The waiting dialog uses the plural message when more than one path
     * is sent. inProgress is set before the service starts, and retrieveNewlyProcessedPictures
     * waits for it to turn false.
     */
    public void processImagesInBackground(ArrayList<String> inputPaths, int maxImages) {
        if(inputPaths != null && !inputPaths.isEmpty() && maxImages > 0) {
            WaitingDialogFragment waitingDialog = WaitingDialogFragment.newInstance(inputPaths.size() > 1?this.getString(R.string.processing_many_photos):this.getString(R.string.processing_one_photo), null, false);
            waitingDialog.show(this.getFragmentManager(), "loginProgressDialog");
            Intent processingIntent = new Intent(this.getActivity(), ImageProcessingIntentService.class);
            processingIntent.putExtra("maxImages", maxImages);
            processingIntent.putExtra("inputPaths", inputPaths);
            ImageProcessingIntentService.inProgress = true;
            this.getActivity().startService(processingIntent);
        }

    }

    /**
     * The sticky event is removed first, so re-registering on the bus does not deliver it again.
     * On failure the waiting dialog is closed and the error dialog is shown instead of reading any
     * results.
     */
    public void onEventMainThread(ImageProcessingIntentService.ImagesProcessedEvent event) {
        MpApplication.getEventBus().removeStickyEvent(event);
        if(event.success) {
           this.retrieveNewlyProcessedPictures();
        } else {
            WaitingDialogFragment.hideWaitingDialog(this.getActivity());
            this.showProcessingErrorDialog();
        }

    }

    /**
     * Reads the service's static result list only when processing has finished and a list exists.
     * Non-empty paths are added to the ad until the image count exceeds MAX_IMAGES_COUNT. The list
     * is then set to null so the same results cannot be added twice.
     */
    private void retrieveNewlyProcessedPictures() {
        if(!ImageProcessingIntentService.inProgress && ImageProcessingIntentService.lastProcessedPicturePaths != null) {
            for (String path : ImageProcessingIntentService.lastProcessedPicturePaths) {
                if(MpDataModel.getSyiAd().getImages().size() > SyiAd.MAX_IMAGES_COUNT) {
                    break;
                }

                if(!TextUtils.isEmpty(path)) {
                    MpDataModel.getSyiAd().addImage(new SyiAd.SyiImage(path));
                }
            }

            ImageProcessingIntentService.lastProcessedPicturePaths = null;
            if(this.getActivity() != null) {
                WaitingDialogFragment.hideWaitingDialog(this.getActivity());
                // Even in a successful batch, any failed images still trigger the error dialog.
                if(ImageProcessingIntentService.lastFailureCount > 0) {
                    this.showProcessingErrorDialog();
                }

                // The failure count is reset only while the fragment is attached to an activity.
                ImageProcessingIntentService.lastFailureCount = 0;
            }

        }
    }

    private void showProcessingErrorDialog() {
        if(this.getActivity() != null) {
            InfoDialogFragment.showWithMessage(0, R.string.error_processing_images, this.getActivity());
        }

    }

    private void openPictureEditingActivity(int position) {
        // The clicked position indexes straight into the model's image list. An image with an
        // empty path opens no editor.
        String imagePath = MpDataModel.getSyiAd().getImages().get(position).uri;
        if(!TextUtils.isEmpty(imagePath)) {
            Intent editImage = new Intent(getActivity(), EditImageActivity.class);
            ImageItem editableItem = new ImageItem(imagePath, null, true, 0);
            editImage.putExtra("DATA_KEY_ORIGINAL_IMAGE_ITEM", editableItem);
            startActivityForResult(editImage, EditImageActivity.EDIT_IMAGE);
        }
    }

    /**
     * The current image count, subtracted from MAX_IMAGES_COUNT to get the remaining capacity.
     */
    private int getPicturesCount() {
        return MpDataModel.getSyiAd().getImages().size();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.syi_properties, menu);
    }

    @Override
    public void update(Observable observable, Object data) {
        if(data == SyiAd.Part.IMAGES) {
            picturesWidget.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        MpApplication.getEventBus().unregister(this);
        MpDataModel.getSyiAd().deleteObserver(this);
        if (MpDataModel.getSyiSteps() != null) {
            MpDataModel.getSyiSteps().deleteObserver(widgetVisitor);
        }
        picturesWidget.onDestroyView();
        super.onDestroyView();
    }

    /**
     * Screen name used for the permission analytics events; a subclass may override it.
     */
    protected String getGaScreenName() {
        return "SYI";
    }
}
