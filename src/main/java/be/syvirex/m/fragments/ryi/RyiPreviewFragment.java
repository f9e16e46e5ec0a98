/*
 * Preview step for editing an ad. It shows a waiting state until the ad's properties are loaded,
 * and it supplies the edit flow's upload controller, analytics, button text and progress dialog.
 * It also turns off clicks on the bids block and works out its own step index once, caching the
 * result.
 */
package be.syvirex.m.fragments.ryi;

import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.fragments.dialogs.AdUploadProgressDialog;
import be.syvirex.m.fragments.vip.SyiPreviewFragment;
import be.syvirex.m.util.ryi.RyiAnalytics;
import be.syvirex.m.util.ryi.RyiPreviewStep;
import be.syvirex.m.util.syi.AdUploadController;
import be.syvirex.m.util.syi.SyiAnalytics;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;

public class RyiPreviewFragment extends SyiPreviewFragment {
    /**
     * A value of -1 means the index has not been looked up yet.
     */
    private int selfStepIndex = -1;

    @Override
    protected void putUiToContentState(View rootView) {
        // Shows the waiting state until the ad has properties, so the content is never rendered
        // empty.
        if(MpDataModel.getSyiAd().hasNoPropertiesLoaded())
            putUiToWaitingState(rootView);
        else
            super.putUiToContentState(rootView);
    }

    @Override
    protected AdUploadController getAdUploadController() {
        return MpApplication.getRyiAdUploadController();
    }

    @Override
    protected int getButtonText() {
        return R.string.edit_ad;
    }

    @Override
    protected AdUploadProgressDialog getProgressDialog() {
        return RyiAdUploadProgressDialog.newInstance();
    }

    @Override
    protected void setListeners(View view) {
        super.setListeners(view);

        // No onclick handlers in RYI
        View bidsLayout = view.findViewById(R.id.vip_bids_layout);
        // Guarded because the inflated layout may not contain the bids block.
        if (bidsLayout != null) {
            bidsLayout.setOnClickListener(null);
            bidsLayout.setClickable(false);
        }
    }

    @Override
    protected Integer getSelfStepIndex() {
        // Looked up once by finding a new RyiPreviewStep in the step list and then cached. If the
        // lookup itself returns -1, it is repeated on the next call.
        if(selfStepIndex == -1){
            selfStepIndex =
                    MpDataModel.getSyiSteps().getStepIndex(new RyiPreviewStep(null));
        }
        return selfStepIndex;
    }

    @Override
    protected SyiAnalytics getSyiAnalytics() {
        return RyiAnalytics.getInstance();
    }
}
