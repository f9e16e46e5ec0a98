package be.syvirex.m.fragments.syi;

import android.os.Bundle;

import be.syvirex.m.R;
import be.syvirex.m.fragments.dialogs.AdUploadProgressDialog;
import be.syvirex.m.util.syi.AdUploadController;
import be.syvirex.m.util.syi.SyiAnalytics;

import nl.brisabex.android.MpApplication;

/**
 * Specific SYI implementation of a dialog showing the upload progress of an ad.
 * Deals with specific SYI processes (mostly consists of analytics) after the upload
 * has been completed.
 */
public class SyiAdUploadProgressDialog extends AdUploadProgressDialog {
    /**
     * The title goes into the arguments so it survives fragment recreation.
     */
    public static AdUploadProgressDialog newInstance() {
        AdUploadProgressDialog f = new SyiAdUploadProgressDialog();
        Bundle args = new Bundle();
        args.putInt("title", R.string.placing_ad);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onPositiveButtonClick() {
        super.onPositiveButtonClick();

        // super runs first. The event is engaged only after a completed upload.
        if (getAdUploadController().getState() == AdUploadController.State.DONE) {
            MpApplication.getApptentiveTracker().engage(getActivity(), "AD_PLACED");
        }
    }

    @Override
    protected AdUploadController getAdUploadController() {
        // The controller is application-wide, so the dialog reflects an upload that was started
        // elsewhere.
        return MpApplication.getSyiAdUploadController();
    }

    @Override
    protected SyiAnalytics getSyiAnalytics() {
        return SyiAnalytics.getInstance();
    }
}
