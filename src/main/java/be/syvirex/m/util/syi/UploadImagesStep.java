/*
 * Uploads a created ad's new images through a background service and turns the service's per-image
 * results into progress events and one final outcome for the upload controller. execute reads the
 * ad id from the extras it is given, resets the counters and starts the service. onEventMainThread
 * handles each image result: it records the uploaded uri and id and swaps the image in the shared
 * ad for the server's values. On the last result it reports failure with the count of failed
 * images, or completion with the uploaded uris and ids.
 */
package be.syvirex.m.util.syi;

import android.content.Intent;
import android.os.Bundle;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.network.SyiAddImageService;
import be.syvirex.m.network.requests.AdDetailsRequest;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;

/**
 * Upload the images of a newly created ad
 */
public class UploadImagesStep extends AdUploadController.Step {
    /**
     * Keys of the completion bundle: original uris and server ids of the uploaded images, in
     * matching order.
     */
    public static final String EXTRA_IMAGE_URIS = "uris";
    public static final String EXTRA_IMAGE_IDS = "ids";
    private final ArrayList<String> imagesToUpload;
    private final ArrayList<String> uploadedIds;
    private final ArrayList<String> uploadedUris;
    protected int numberOfFailedImages;
    private int progress;

    public UploadImagesStep(ArrayList<String> imagesToUpload) {
        this.imagesToUpload = imagesToUpload;
        uploadedIds = new ArrayList<>();
        uploadedUris = new ArrayList<>();
    }

    @Override
    public String getLabel() {
        // The singular label is used only for exactly one image; both are formatted with progress
        // and total, such as 2 and 5.
        int stringId = this.imagesToUpload.size() == 1 ? R.string.syi_step_label_upload_one_image : R.string.syi_step_label_upload_many_images;
        return MpApplication.getAppContext().getString(stringId, progress, imagesToUpload.size());
    }

    @Override
    public void execute(int id, Object tag, Bundle extras) {
        super.execute(id, tag, extras);
        Intent addImagesService = new Intent(MpApplication.getAppContext(), SyiAddImageService.class);
        addImagesService.putExtra("images", imagesToUpload);
        String adId = getAdId(extras);
        addImagesService.putExtra("ad_id", adId);
        // Counters are reset before the service starts, so a repeated execute does not carry
        // results from an earlier run.
        numberOfFailedImages = 0;
        uploadedUris.clear();
        uploadedIds.clear();
        progress = 0;
        MpApplication.getAppContext().startService(addImagesService);
    }

    protected String getAdId(Bundle extras) {
        return extras.getString("ad_id");
    }

    public void onEventMainThread(SyiAddImageService.ImageUploadedEvent event) {

        Logger.d("TWH", "    Image " + event.processed + " uploaded, success = " + event.success);

        if (event.success) {
            // Uris and ids are appended together, so index i in both lists refers to the same
            // image.
            this.uploadedUris.add(event.oldImageUri);
            this.uploadedIds.add(event.imageId);
            updateImageWithNewValues(event.oldImageUri, event.newImageUri, event.imageId);
        } else {
            numberOfFailedImages++;
        }

        // getLabel shows this processed count.
        progress = event.processed;
        // Intermediate results post a progress event tagged with this step's id and tag; the
        // result whose processed count equals total ends the step.
        if (event.total != event.processed) {
            MpApplication.getEventBus().post(new ImageUploadedEvent(id, tag, event.processed, event.oldImageUri, event.imageId));
        } else {
            Logger.d("TWH", "    All images uploaded");

            // One failed image fails the whole step: with 1 of 3 failing, the error message is
            // formatted with 1.
            if (numberOfFailedImages > 0) {
                notifyFailed(getErrorMessage());
            } else {
                Bundle extras = new Bundle();
                extras.putStringArrayList(EXTRA_IMAGE_URIS, uploadedUris);
                extras.putStringArrayList(EXTRA_IMAGE_IDS, uploadedIds);
                notifyCompleted(id, extras);
            }
        }
    }

    protected String getErrorMessage() {
        return MpApplication.getAppContext().getString(R.string.add_placed_but_errors_with_images, numberOfFailedImages);
    }

    private void notifyAdDetailsUpdated() {

        Ad mpAd = MpDataModel.getSyiAd().asCapiAd();

        AdDetailsRequest.AdDetailsUpdatedEvent adDetailsUpdatedEvent = new AdDetailsRequest.AdDetailsUpdatedEvent(mpAd);
        MpApplication.getEventBus().post(adDetailsUpdatedEvent);
    }

    private void updateImageWithNewValues(String oldImageUri, String newImageFileName, String imageId) {
        // Iterates over a copy so replaceImage can change the ad's image list while the loop runs.
        List<SyiAd.SyiImage> images = new ArrayList<>(MpDataModel.getSyiAd().getImages());

        for (SyiAd.SyiImage oldImage : images) {
            if (oldImage.uri.equals(oldImageUri)) {

                // Keeps the old image's state; only the uri and id change, and every image with a
                // matching uri is replaced.
                SyiAd.SyiImage newImage = new SyiAd.SyiImage(newImageFileName, imageId, oldImage.state);
                MpDataModel.getSyiAd().replaceImage(oldImage, newImage);

            }
        }
    }

    /**
     * Progress event posted on the app event bus for each non-final image result; stepId and tag
     * identify the step run it belongs to.
     */
    public static class ImageUploadedEvent {
        public final int stepId;
        public final int totalNumberOfProcessedImages;
        public final String imageUri;
        public final Object tag;
        public final String imageId;

        public ImageUploadedEvent(int stepId, Object tag, int totalNumberOfProcessedImages, String imageUri, String imageId) {
            this.stepId = stepId;
            this.totalNumberOfProcessedImages = totalNumberOfProcessedImages;
            this.imageUri = imageUri;
            this.tag = tag;
            this.imageId = imageId;
        }
    }
}
