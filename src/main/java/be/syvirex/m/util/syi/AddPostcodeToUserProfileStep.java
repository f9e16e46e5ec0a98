/*
 * Upload step that asks the server to add the postcode's geonamepcid to the user profile, then
 * completes or fails when the request's result event arrives on the bus. Its handlers check
 * neither id nor tag and run only while the controller has the step registered, and the controller
 * treats a failure here as critical.
 */
package be.syvirex.m.util.syi;

import android.os.Bundle;

import be.syvirex.m.R;
import be.syvirex.m.model.PostcodeInfo;
import be.syvirex.m.network.requests.AddPostcodeToUserProfileRequest;

import nl.brisabex.android.MpApplication;

public class AddPostcodeToUserProfileStep extends AdUploadController.Step {

    private final PostcodeInfo postcode;

    public AddPostcodeToUserProfileStep(PostcodeInfo postcode) {
        this.postcode = postcode;
    }

    @Override
    public void execute(int id, Object tag, Bundle extras) {
        super.execute(id, tag, extras);
        // Cancels requests queued under the tag add_postcode before adding the new request.
        MpApplication.getRequestQueue().cancelAll("add_postcode");
        MpApplication.getRequestQueue().add(new AddPostcodeToUserProfileRequest(postcode.geonamepcid));
    }

    public void onEvent(AddPostcodeToUserProfileRequest.PostcodeAddedToUserProfileEvent event) {
        notifyCompleted(id, new Bundle());
    }

    public void onEvent(AddPostcodeToUserProfileRequest.AddPostcodeRequestFailedEvent event) {
        notifyFailed(MpApplication.getAppContext().getString(event.getUserFriendlyMessage()));
    }

    @Override
    public String getLabel() {
        return MpApplication.getAppContext().getString(R.string.syi_step_label_add_postcode);
    }
}
