/*
 * Lets the user edit an existing ad by reusing the ad-insertion step flow, working on the ad
 * already held in MpDataModel. Draft saving and restoring are turned off, and a step list is
 * installed that the back button treats as starting at index 1. If the ad's native locale differs
 * from the app's, a dialog that cannot be cancelled is shown, and pressing OK on it closes the
 * screen. When ad properties arrive, the upload controller records the ad's state; when the
 * activity is finishing, the controller is recycled.
 */
package be.syvirex.m.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import be.syvirex.m.R;
import be.syvirex.m.fragments.dialogs.GenericDialogFragment;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.network.requests.ArcPropertiesRequest;
import be.syvirex.m.util.ryi.RyiAdUploadController;
import be.syvirex.m.util.ryi.RyiAnalytics;
import be.syvirex.m.util.ryi.RyiPreviewStep;
import be.syvirex.m.util.ryi.RyiSteps;
import be.syvirex.m.util.syi.PicturesStep;
import be.syvirex.m.util.syi.SyiAnalytics;

import java.util.Locale;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RyiActivity extends SyiActivity {

    public static final int RESULT_AD_PLACED_START_TOP_UP = 9162;
    /**
     * Returned by getGaScreenName as the analytics screen name.
     */
    public static final String GA_SCREEN_NAME = "RYI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SyiAd syiAd = MpDataModel.getSyiAd();
        // Without an ad in the data model there is nothing to edit, so the activity closes at
        // once.
        if (syiAd == null) {
            finish();
        } else {
            DialogFragment dialog = getDialogWithWrongLocaleErrorMessage(syiAd);
            // Only on a fresh start: after recreation the fragment manager restores a dialog that
            // was already showing, so showing it again would stack a second copy.
            if (dialog != null && savedInstanceState == null) {
                // Cannot be cancelled, so the only way out is OK, which the tagged
                // PositiveClickEvent turns into finish().
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), null);
            }
            setAllStepsVisited(true);
        }
    }

    /**
     * Checks country before language and returns null when both match. Example with app locale
     * fr_BE: an ad locale nl_NL gives the country message naming the app for nl/NL, while nl_BE
     * matches the country and gives the language message. The ad locale is split on "_" and read
     * as language then country.
     */
    private DialogFragment getDialogWithWrongLocaleErrorMessage(SyiAd syiAd) {
        DialogFragment dialog = null;

        Locale appLocale = MpApplication.getLocale();
        String adLocale = syiAd.getOriginalAd().getNativeLocale();
        String[] parts = adLocale.split("_");
        String adLanguage = parts[0];
        String adCountry = parts[1];

        Bundle args = new Bundle();
        // This tag is how onEvent tells this dialog's OK click apart from those of other
        // GenericDialogFragments.
        args.putString("tag", "wrong_locale");
        if (!adCountry.equalsIgnoreCase(appLocale.getCountry())) {
            String appName = MpApplication.getAppNameByLocale(adLanguage, adCountry);
            String message = getString(R.string.wrong_locale_country_message, appName);
            dialog = GenericDialogFragment.newInstance(getString(R.string.edit_ad), message, getString(R.string.ok), null, args);
        } else if (!adLanguage.equalsIgnoreCase(appLocale.getLanguage())) {
            String message = getString(R.string.wrong_locale_language_message);
            dialog = GenericDialogFragment.newInstance(getString(R.string.edit_ad), message, getString(R.string.ok), null, args);
        }

        return dialog;
    }

    public void onEvent(GenericDialogFragment.PositiveClickEvent event) {
        // Positive clicks from any generic dialog arrive here; only the one tagged wrong_locale
        // closes the activity.
        if (event.getBundle() != null && "wrong_locale".equals(event.getBundle().getString("tag"))) {
            finish();
        }
    }

    @Override
    public void onEvent(ArcPropertiesRequest.PropertiesReceivedEvent event) {
        super.onEvent(event);
        //save initial ad values
        ((RyiAdUploadController) MpApplication.getRyiAdUploadController()).captureState(MpDataModel.getSyiAd());
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.edit_ad);
    }

    @Override
    protected void setStepsToModel() {
        // onBackPressed closes the activity when the current step index is 1.
        MpDataModel.setSyiSteps(new RyiSteps(1));
    }

    @Override
    protected void setSyiAdToDataModel() {}

    @Override
    protected boolean saveSyiDraft(@Nullable SyiAd syiAd) {
        //no need for draft here
        return false;
    }

    @Override
    @Nullable
    protected SyiAd restoreSyiDraft() {
        //no need for draft here
        return null;
    }

    @Override
    protected void showDraftRestoredMessageDelayed() {
        //no need for draft here
    }

    @Override
    public void onBackPressed() {
        // Back first collapses the expanded pictures view, then at step index 1 closes the screen,
        // and otherwise lets the superclass handle it.
        if (addPicturesView.isExpanded()) {
            addPicturesView.collapse();
        } else if (MpDataModel.getSyiSteps().getCurrentIndex() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getIndexOfPreviewStep() {
        // A new step object is built only so the step list can find the index of its matching
        // step.
        return MpDataModel.getSyiSteps().getStepIndex(new RyiPreviewStep(null));
    }

    @Override
    protected int getIndexOfPicturesStep() {
        return MpDataModel.getSyiSteps().getStepIndex(new PicturesStep());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();          // asks isAdUploaded, so before the recycle
        // Recycled only when really finishing, so the controller's state survives a recreation
        // such as a rotation.
        if (isFinishing()) {
            MpApplication.getRyiAdUploadController().recycle();
        }
    }

    @Override
    protected boolean isAdUploaded() {
        return MpApplication.getRyiAdUploadController().isAdUploaded();
    }

    @Override
    @NotNull
    protected String getGaScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    protected SyiAnalytics getSyiAnalytics() {
        return RyiAnalytics.getInstance();
    }
}
