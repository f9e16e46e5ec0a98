/*
 * Runs one upload step that sends the ad's current image state to the server as a
 * RearrangeImagesRequest, then waits for a matching success or failure event. execute queues the
 * request with the step id as its request code. The two onEvent handlers act only on events that
 * carry that code and the same ad id. They then report completion or a failure message. The image
 * count only chooses between singular and plural texts.
 */
package be.syvirex.m.util.ryi;

import android.os.Bundle;

import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.network.requests.RearrangeImagesRequest;
import be.syvirex.m.util.syi.AdUploadController;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class DeleteImagesStep extends AdUploadController.Step {

    /**
     * Only tested against 1, so any other value, including 0, selects the plural texts.
     */
    private final int numberOfImagesToDelete;

    private final SyiAd ad;

    public DeleteImagesStep(SyiAd ad, int numberOfImagesToDelete) {
        this.ad = ad;
        this.numberOfImagesToDelete = numberOfImagesToDelete;
    }

    @Override
    public String getLabel() {
        int labelId = numberOfImagesToDelete == 1 ?
                R.string.ryi_step_label_delete_one_image :
                R.string.ryi_step_label_delete_many_images;
        return MpApplication.getAppContext().getString(labelId);
    }

    @Override
    public void execute(int id, Object tag, Bundle extras) {
        super.execute(id, tag, extras);
        RearrangeImagesRequest request = new RearrangeImagesRequest(ad, id);
        MpApplication.getRequestQueue().add(request);
    }

    public void onEvent(RearrangeImagesRequest.ImagesRearrangedEvent event) {
        // Both the request code and the ad id must match, so events meant for other steps or other
        // ads are ignored.
        if (id == event.requestCode && ad.getOriginalAd().getAdId().equals(event.ad.getOriginalAd().getAdId())) {
            notifyCompleted(id, new Bundle());
        }
    }

    public void onEvent(RearrangeImagesRequest.ImagesRearrangeFailedEvent event) {
        if (id == event.requestCode) {
            Ad adFromEvent = event.ad.getOriginalAd();
            if (ad.getOriginalAd().getAdId().equals(adFromEvent.getAdId())) {
                int failureMessage = getFailureMessage();
                notifyFailed(MpApplication.getAppContext().getString(failureMessage));
            }
        }
    }

    protected int getFailureMessage() {
        return numberOfImagesToDelete == 1 ?
                R.string.ryi_step_message_delete_one_image_failed :
                R.string.ryi_step_message_delete_many_images_failed;
    }
}
