/*
 * Builds the ordered upload steps for a newly placed ad and supplies the success message, timing
 * action name and analytics instance that the base controller uses around those steps.
 */
package be.syvirex.m.util.syi;

import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

public class SyiAdUploadController extends AdUploadController {
    @Override
    @NotNull
    protected List<Step> createSteps(SyiAd ad) {
        // Steps run in list order: the postcode step only when the ad has a postcode, then ad
        // creation, then the image upload only when the ad has new images.
        ArrayList<Step> steps = new ArrayList<>(2);

        if (ad.getPostcode() != null) {
            steps.add(new AddPostcodeToUserProfileStep(ad.getPostcode()));
        }

        steps.add(new CreateAdStep(ad));
        ArrayList<String> imagesToUpload = getUrisOfNewImages(ad);
        if (!imagesToUpload.isEmpty()) {
            steps.add(new UploadImagesStep(imagesToUpload));
        }
        return steps;
    }

    @Override
    protected void uploadFinishedOk(Step.StepCompletedEvent event) {
        super.uploadFinishedOk(event);
        // After the base handling, reports the free-ad success with the "ad_afdeling_id" string
        // from the completed step's extras.
        MpApplication.getAdjustTracker().trackPostAdFreeSuccess(event.extras.getString("ad_afdeling_id"));
    }

    @Override
    protected int getUserFriendlySuccessMessage() {
        return R.string.ad_placed_message;
    }

    @Override
    protected String getGaTimingEventAction() {
        return "ad_placed";
    }

    @Override
    protected SyiAnalytics getSyiAnalytics() {
        return SyiAnalytics.getInstance();
    }
}
