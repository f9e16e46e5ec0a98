/*
 * Shows a top-up dialog for one ad: it loads top-up info through the shared TopUpAdController,
 * then dials an IVR number with the ad's code appended. onCreate reads the ad id, resets the
 * controller on a fresh start and registers on the event bus. Each InvalidatedEvent from the
 * controller runs updateUi, which picks the error, waiting or content state. The positive button
 * either re-requests the info or, once the info is present and CALL_PHONE is granted, dials and
 * dismisses. Otherwise it asks for the permission and finishes in onRequestPermissionsResult.
 * Cancelling, including via the negative button, cancels the controller's pending request.
 */
package be.syvirex.m.fragments.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import be.syvirex.m.PermissionsUtils;
import be.syvirex.m.R;
import be.syvirex.m.controllers.TopUpAdController;
import be.syvirex.m.util.Caller;
import be.syvirex.m.util.DialogUtils;
import be.syvirex.m.util.UiUtils;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.PriceUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TopUpAdDialogFragment offers the users the option to top up an ad.
 *
 * <p>It communicates with the backend and phone app to top up the ad.</p>
 */
public class TopUpAdDialogFragment extends DialogFragment implements
        View.OnClickListener, DialogInterface.OnClickListener {
    private static final String EXTRA_AD_ID = "ad_id";
    private static final String EXTRA_STARTED_FROM = "started_from";

    public static final String TRANSACTION_TAG = "top_up_dialog";

    /**
     * "-1" marks a missing id; onCreate throws if it is still "-1" after reading the arguments.
     */
    private String adId = "-1";
    private String startedFrom = "unknown";

    /**
     * Taken from the application when the fragment is constructed; setCallListener configures this
     * same Caller before a call is placed.
     */
    private Caller caller = MpApplication.getCaller();
    private PermissionsUtils permissionsUtils = MpApplication.getPermissionsUtils();

    /**
     * These views are null until onCreateDialog inflates the layout, so the putUiInto methods only
     * work after that.
     */
    @Nullable
    private View waitingView;
    private View contentView;
    private TextView primaryMessageView;
    private TextView secondaryMessageView;

    /**
     * Returns a new instance of this DialogFragment.
     *
     * @param adId The id of the ad to top up.
     * @param startedFrom A string representation of the activity who creates this fragment.
     * @return A new instance of this DialogFragment class, with the following arguments placed
     * in a {@link Bundle}: {@link #EXTRA_AD_ID}, and {@link #EXTRA_STARTED_FROM}.
     */
    public static TopUpAdDialogFragment withParams(String adId, String startedFrom) {
        TopUpAdDialogFragment dialog = new TopUpAdDialogFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_AD_ID, adId);
        args.putString(EXTRA_STARTED_FROM, startedFrom);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key falls back to "-1", so a fragment built without withParams fails at
            // the check below.
            adId = arguments.getString(EXTRA_AD_ID, "-1");
            startedFrom = arguments.getString(EXTRA_STARTED_FROM, "unknown");
        }

        if (adId.equals("-1")) {
            throw new IllegalArgumentException("Ad id is not found in arguments.");
        }

        // The controller is cleared only on a fresh start, so after recreation its cached info or
        // error survive and the dialog redraws from them without starting over.
        if (savedInstanceState == null) {
            MpApplication.getTopUpAdController().clear();
        }

        // Register eventbus callbacks
        MpApplication.getEventBus().register(this);

        // Send analytics
        MpApplication.getAdjustTracker().trackFeatureAdBegin();
        MpApplication.getGaTracker().sendBegin(startedFrom, "FeatureAd", "CM", null);
    }

    /**
     * Creates the AlertDialog for this fragment.
     *
     * @param savedInstanceState Not used.
     */
    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create view from layout file
        View rootView = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.top_up_ad_dialog, null);

        this.waitingView = rootView.findViewById(R.id.waiting_view);
        this.contentView = rootView.findViewById(R.id.content_view);
        this.primaryMessageView = (TextView) rootView.findViewById(R.id.primary_message);
        this.secondaryMessageView = (TextView) rootView.findViewById(R.id.secondary_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.top_up)
                .setNegativeButton(R.string.cancel, this)
                .setView(rootView)
                .setPositiveButton(R.string.call, null)
                .setOnCancelListener(this);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The positive button exists only once the dialog is shown, so wiring it and the
                // first updateUi must happen here rather than in onCreateDialog.
                UiUtils.setOnClickListener(TopUpAdDialogFragment.this.getPositiveButton(dialog),
                        TopUpAdDialogFragment.this);
                DialogUtils.colorDialogButtons(dialog);
                updateUi();
            }
        });

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        MpApplication.getTopUpAdController().cancelRequest();

        // Send analytics
        MpApplication.getGaTracker().sendCancel(startedFrom, "FeatureAd", "CM", null);
    }

    /**
     * Called through the event bus registered in onCreate whenever the controller's state changes.
     */
    public void onEvent(TopUpAdController.InvalidatedEvent event) {
        updateUi();
    }

    @Override
    public void onClick(View v) {
        final TopUpAdController controller = MpApplication.getTopUpAdController();

        // -1 means "no error"; for example, after a failed request the button reads "retry",
        // readyToTopUp is false, and the click requests the info again.
        final boolean readyToTopUp = controller.getUserFriendlyErrorMessage() == -1 &&
                controller.getTopUpAdInfo() != null;
        if (!readyToTopUp) {
            controller.requestTopUpAdInfo(adId);

        } else {
            boolean permissionGranted = permissionsUtils.permissionAlreadyGranted(getActivity(),
                    Manifest.permission.CALL_PHONE);
            if (!permissionGranted) {
                // When the permission is missing, the call is deferred to
                // onRequestPermissionsResult, which uses the info the controller already holds.
                permissionsUtils.requestPermission(this, Manifest.permission.CALL_PHONE, 1);
            } else {
                topUpAd(controller.getTopUpAdInfo());
                dismiss();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionsUtils.isPermissionGrantedOnRuntime(Manifest.permission.CALL_PHONE, permissions, grantResults)) {
            topUpAd(MpApplication.getTopUpAdController().getTopUpAdInfo());

            MpApplication.getGaTracker().sendEvent(startedFrom, "permission_accepted",
                    Manifest.permission.CALL_PHONE, null);
        } else {
            MpApplication.getGaTracker().sendEvent(startedFrom, "permission_rejected",
                    Manifest.permission.CALL_PHONE, null);
        }
        // Dismisses after a 250 ms delay whether the permission was granted or refused.
        MpApplication.runInUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 250);
    }

    @RequiresPermission(Manifest.permission.CALL_PHONE)
    private void topUpAd(TopUpAdController.TopUpAdInfo info) {
        StringBuilder phoneNumber = new StringBuilder();
        // The dial string is the IVR number, a comma (a dialing pause), the code and "#". For
        // example, number "0900123" and code "42" give "0900123,42#".
        phoneNumber.append(info.getIvrPhoneNumber()).append(",").append(info.getCode()).append("#");

        caller.call(getActivity(), phoneNumber.toString());

        // Send analytics
        MpApplication.getGaTracker().sendSuccess(startedFrom, "FeatureAd", "CM", null);
        MpApplication.getAdjustTracker().trackFeatureAdSuccess();
    }

    /**
     * Updates the UI based on the current state of the top up info request.
     */
    private void updateUi() {
        final TopUpAdController controller = MpApplication.getTopUpAdController();

        // The order matters: an error wins over any info. With no error and no info, the request
        // is started and a spinner is shown. This happens on every invalidation that still finds
        // no info.
        if (controller.getUserFriendlyErrorMessage() != -1) {
            putUiIntoErrorState(controller.getUserFriendlyErrorMessage());
        }
        else if (controller.getTopUpAdInfo() == null) {
                controller.requestTopUpAdInfo(adId);
                putUiIntoWaitingState();
        }
        else {
            putUiIntoContentState(controller.getTopUpAdInfo());
        }
    }

    /**
     * Puts the UI into the error state, showing the given message and offering a retry.
     */
    private void putUiIntoErrorState(@StringRes int errorMessage) {
        // Reuses the content state to hide the spinner and enable the button, then overrides the
        // message, hides the secondary text and relabels the button "retry".
        putUiIntoContentState(null);

        UiUtils.setText(primaryMessageView, getString(errorMessage));
        UiUtils.setVisibility(secondaryMessageView, View.GONE);
        UiUtils.setVisibility(contentView, View.VISIBLE);
        UiUtils.setText(getPositiveButton(getDialog()), getString(R.string.retry));
    }

    private void putUiIntoWaitingState() {
        UiUtils.setVisibility(waitingView, View.VISIBLE);
        UiUtils.setVisibility(contentView, View.GONE);
        UiUtils.setEnabled(getPositiveButton(getDialog()), false);
    }

    private void putUiIntoContentState(@Nullable TopUpAdController.TopUpAdInfo topUpAdInfo) {
        UiUtils.setVisibility(waitingView, View.GONE);

        String country = MpApplication.config().getCountryName();
        // In the error state there is no info, so the price is empty; the caller replaces the
        // message anyway.
        String price = topUpAdInfo == null ? "" : PriceUtils.centsToEuroString(topUpAdInfo.getIvrPriceCents());
        UiUtils.setText(primaryMessageView, getString(R.string.top_up_message_primary, country, price));
        UiUtils.setVisibility(secondaryMessageView, View.VISIBLE);
        UiUtils.setVisibility(contentView, View.VISIBLE);
        UiUtils.setText(getPositiveButton(getDialog()), getString(R.string.call));
        UiUtils.setEnabled(getPositiveButton(getDialog()), true);
    }

    @Nullable
    private Button getPositiveButton(@Nullable DialogInterface dialog) {
        // Null when the dialog is absent or not an AlertDialog, such as before onCreateDialog has
        // run.
        return (dialog instanceof  AlertDialog) ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel rather than dismiss, so that onCancel runs, stops the controller's request and
        // records the cancel.
        dialog.cancel();
    }

    @Override
    public void onDestroy() {
        // Mirrors the register call in onCreate, so no events reach a destroyed fragment.
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    public void setCallListener(Caller.CallListener callListener) {
        caller.setCallListener(callListener);
    }
}
