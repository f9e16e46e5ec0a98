/*
 * Shows the ad being built in the sell-your-item flow as a read-only item page, reusing
 * VipFragment's layout with bids, banners, picture placeholder and scroll-to-title switched off.
 * The host activity must act as a PreviewAdHolder. The fragment fills that holder from
 * MpDataModel's SYI ad when the view is created. It fills it again and redraws whenever the SYI
 * step list notifies while its current index equals the preview step. The steps observer is added
 * in onCreateView and removed in onDestroyView. The upload menu item is enabled by the upload
 * controller; choosing it either jumps to an invalid step or starts the upload with analytics and
 * a progress dialog.
 */
package be.syvirex.m.fragments.vip;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.SyiActivity;
import be.syvirex.m.fragments.dialogs.AdUploadProgressDialog;
import be.syvirex.m.fragments.syi.SyiAdUploadProgressDialog;
import be.syvirex.m.util.AdjustAspectRatioTarget;
import be.syvirex.m.util.UiUtils;
import be.syvirex.m.util.syi.AdUploadController;
import be.syvirex.m.util.syi.PreviewStep;
import be.syvirex.m.util.syi.SyiAnalytics;

import com.squareup.picasso.Target;

import java.util.Observable;
import java.util.Observer;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.Nullable;

/**
 * Vip layout, used to implement the preview of ad in the sell-your item (SYI) flow
 */
public class SyiPreviewFragment extends VipFragment {

    private PreviewAdHolder previewAdHolder;

    /**
     * Reacts to any change in the SYI steps. It only copies the latest SYI ad into the holder and
     * refreshes the UI when the current step is this preview step, so edits made in earlier steps
     * appear once the user reaches the preview.
     */
    private Observer syiStepsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (getSelfStepIndex().intValue() == MpDataModel.getSyiSteps().getCurrentIndex()) {
                previewAdHolder.setAd(
                        SyiPreviewFragment.this,
                        MpDataModel.getSyiAd().asCapiAd()
                );
                updateUi(getView());
            }
        }
    };

    /**
     * -1 means the preview step position has not been looked up yet; getSelfStepIndex fills it
     * lazily.
     */
    private int selfStepIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the base views helper with one that strips the rating icon and makes the seller
        // and location blocks inert.
        viewsHelper = new SyiPreviewViewsHelper(this);
    }

    @Override
    protected boolean isAdValid(@Nullable Ad ad) {
        // Any non-null ad passes, whatever its fields hold.
        return ad !=null;
    }

    @Override
    protected void validateArguments() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // adHolder comes from the base attach, so this check must follow super.onAttach; a host
        // that is not a PreviewAdHolder fails with a message naming its class.
        if (!(this.adHolder instanceof PreviewAdHolder)) {
            throw new IllegalStateException(
                    "Activity " + activity.getClass().getName() + " must implement " + PreviewAdHolder.class.getName()
            );
        }
        this.previewAdHolder = (PreviewAdHolder) this.adHolder;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Seeds the holder before the base view is built so there is an ad to render; an ad the
        // holder already has is kept.
        if (previewAdHolder.getAd(this) == null) {
            previewAdHolder.setAd(this, MpDataModel.getSyiAd().asCapiAd());
        }
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        MpDataModel.getSyiSteps().addObserver(syiStepsObserver);
        return superView;
    }

    @Override
    protected void setPicturePlaceholder(View vipView) { }

    @Override
    protected void setBanners(View view) { }

    @Override
    protected void setListeners(View view) {
        UiUtils.setOnClickListener(view.findViewById(R.id.picture_block), this);
    }

    @Override
    protected void putUiToContentState(View view) {
        super.putUiToContentState(view);
        // Hides the action bar protection view once content is shown.
        UiUtils.setVisibility(view.findViewById(R.id.action_bar_protection), View.INVISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.syi_preview, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem upload = menu.findItem(R.id.upload);
        if (upload != null) {
            upload.setTitle(getButtonText());
            // Only enable the upload button when the upload can be started
            boolean uploadCanBeStarted = getAdUploadController().uploadCanBeStarted(MpDataModel.getSyiAd());
            upload.setEnabled(uploadCanBeStarted);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so an upload click counts as handled; any other item's result comes from
        // the base class.
        boolean actionConsumed = true;

        if (item.getItemId() == R.id.upload) {
            this.uploadAd();
        } else {
            actionConsumed = super.onOptionsItemSelected(item);
        }
        return actionConsumed;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the base teardown so a later step change cannot touch a destroyed
        // view.
        MpDataModel.getSyiSteps().deleteObserver(syiStepsObserver);
        super.onDestroyView();
    }

    @Override
    protected boolean adHasBids() {
        return false;
    }

    @Override
    protected Target getImageViewTarget(ImageView imageView) {
        return new AdjustAspectRatioTarget(imageView);
    }

    /**
     * Gets the title used for the upload button in the action bar
     *
     * @return string resource id
     */
    protected int getButtonText() {
        return R.string.place_ad;
    }

    @Override
    protected boolean isToScrollToTitleAfterRefresh() {
        return false;
    }

    private void uploadAd() {
        // Requires the host to be a SyiActivity; a true result means an invalid step exists, and
        // nothing is uploaded.
        boolean hasInvalidSteps = ((SyiActivity) getActivity()).gotoFirstInvalidStep();

        if (!hasInvalidSteps) {
            getSyiAnalytics().attempt();
            getProgressDialog().show(getFragmentManager(), "waiting_dialog");
            // Flushes the first step's properties before the ad is handed to the controller.
            MpDataModel.getSyiAd().flushPropertiesFromFirstStep();
            getAdUploadController().upload(MpDataModel.getSyiAd());
        }
    }

    protected AdUploadProgressDialog getProgressDialog() {
        return SyiAdUploadProgressDialog.newInstance();
    }

    protected AdUploadController getAdUploadController() {
        return MpApplication.getSyiAdUploadController();
    }

    protected Integer getSelfStepIndex() {
        // The result is cached only when the lookup returns something other than -1; a -1 result
        // repeats the lookup on every call.
        if (selfStepIndex == -1) {
            selfStepIndex = MpDataModel.getSyiSteps().getStepIndex(
                    new PreviewStep(null)
            );
        }
        return selfStepIndex;
    }

    protected SyiAnalytics getSyiAnalytics() {
        return SyiAnalytics.getInstance();
    }

    /**
     * Extends AdHolder with a setter so the fragment can push the SYI ad to the host; instigator
     * is the fragment making the call.
     */
    public interface PreviewAdHolder extends AdHolder {
        void setAd(VipFragment instigator, Ad ad);
    }

    private class SyiPreviewViewsHelper extends VipViewsHelper {
        public SyiPreviewViewsHelper(VipFragment vipFragment) {
            super(vipFragment);
        }

        @Override
        public void setRating(View view) {
            final TextView userName = (TextView) view.findViewById(R.id.user_name);
            // Zeroing all four compound drawables removes any icon beside the user name.
            userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        @Override
        public void setSellersOtherItems(View view) {
            super.setSellersOtherItems(view);

            final View otherItemsBlock = view.findViewById(R.id.other_items_block);
            // Forces the block visible after the base setup, whatever the base decided.
            UiUtils.setVisibility(otherItemsBlock, View.VISIBLE);
            setNonClickable(otherItemsBlock);
        }

        @Override
        public void setLocation(View view) {
            super.setLocation(view);

            View location = view.findViewById(R.id.location_block);
            View additionalInfo = location.findViewById(R.id.value);
            // Replaces the location value text with the generic "your location" string.
            UiUtils.setText(additionalInfo, SyiPreviewFragment.this.getString(R.string.your_location));
            setNonClickable(location);
        }

        /**
         * Hides the arrow, drops the click listener, turns off clicking and paints an opaque white
         * background, so the block looks and acts like static text.
         */
        private void setNonClickable(View view) {
            UiUtils.setVisibility(view.findViewById(R.id.arrow_icon), View.INVISIBLE);
            UiUtils.setOnClickListener(view, null);
            view.setClickable(false);
            view.setBackgroundColor(Color.parseColor("#ffffffff"));
        }
    }
}
