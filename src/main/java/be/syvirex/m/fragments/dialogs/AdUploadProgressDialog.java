/*
 * Shows a non-cancelable dialog that follows an ad upload run by the AdUploadController a subclass
 * supplies, and redraws itself from that controller's state. The first show and each
 * InvalidatedEvent from the event bus go through updateUi, which picks one putUiTo…State method to
 * set the title, the ViewFlipper page, and the text, enablement and click handling of both
 * buttons. From the postcode-required and payment-required states the dialog launches the postcode
 * picker or the payment activity for a result. onActivityResult routes those results back, either
 * re-uploading the ad with the chosen postcode or reporting the payment outcome to the controller.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import be.syvirex.m.R;
import be.syvirex.m.activities.PaymentActivity;
import be.syvirex.m.activities.SelectPostcodeActivity;
import be.syvirex.m.activities.SyiActivity;
import be.syvirex.m.model.PostcodeInfo;
import be.syvirex.m.util.DialogUtils;
import be.syvirex.m.util.InsertionFeeInfo;
import be.syvirex.m.util.syi.AdUploadController;
import be.syvirex.m.util.syi.SyiAnalytics;

import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.utils.PriceUtils;

import org.jetbrains.annotations.Nullable;

public abstract class AdUploadProgressDialog extends DialogFragment {

    /**
     * Indexes of the two ViewFlipper children in fragment_ad_upload_progress: 0 is the step page
     * that putUiToInProgressState fills, 1 is the page holding message_view. They must match the
     * child order in that layout.
     */
    private static final int FLIPPER_CHILD_CONTENT = 0;
    private static final int FLIPPER_CHILD_MESSAGE = 1;

    public static final String TRANSACTION_TAG = "waiting_dialog";

    /**
     * Argument key for the title string resource. The title is read again on every state change,
     * so it has to stay in the arguments for the fragment's whole life.
     */
    protected static final String EXTRA_TITLE = "title";

    /**
     * Returns -1 when the key is absent, and onCreate treats -1 as missing. The arguments are only
     * known to be non-null once onCreate's check has passed.
     */
    protected int getDialogTitle() {
        return getArguments().getInt(EXTRA_TITLE, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both checks run before super.onCreate, so a dialog without arguments or without a title
        // fails at creation rather than when it is first drawn.
        if (getArguments() == null) {
            throw new IllegalArgumentException("Arguments not found");
        }
        if (getDialogTitle() == -1) {
            throw new IllegalArgumentException("Title not found in arguments");
        }

        // The dialog can then only be closed through its buttons, so back presses and outside taps
        // cannot interrupt a running upload.
        setCancelable(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so InvalidatedEvents reach this fragment
        // only while its view exists, and each rebuilt view registers once again.
        MpApplication.getEventBus().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getDialogTitle());

        // Inflated with a null parent because the AlertDialog hosts it. showMessage and
        // putUiToInProgressState later find the flipper through the dialog.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ad_upload_progress, null);
        builder.setView(rootView);

        // These builder listeners apply only until a state method sets its own
        // View.OnClickListener on the button. That replaces the dialog's handler, including its
        // automatic dismiss.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveButtonClick();
            }
        });

        // Reports a cancelled payment when the user leaves the payment-required prompt. The
        // default AlertDialog handling then dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getAdUploadController().getState() == AdUploadController.State.DONE_PAYMENT_REQUIRED) {
                    getSyiAnalytics().paymentAnalytics().cancel();
                }
            }
        });

        AlertDialog dialog = builder.create();

        // Buttons exist only once the dialog is shown, so the first UI pass waits for onShow
        // instead of running in onCreateDialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateUi((AlertDialog) dialog, getAdUploadController());
            }
        });

        return dialog;
    }

    /**
     * Shared listener installed by the error and done states. Because it replaces the dialog's own
     * handler, a click no longer dismisses by itself, and onPositiveButtonClick decides between
     * finishing the activity and dismissing.
     */
    View.OnClickListener normalPositiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPositiveButtonClick();
        }
    };

    /**
     * Default behavior when positive button is clicked.
     */
    protected void onPositiveButtonClick() {
        // After a successful upload the hosting activity finishes with RESULT_AD_PLACED.
        // Otherwise, for example after an error, only this dialog closes.
        if (getAdUploadController().isAdUploaded()) {
            getActivity().setResult(SyiActivity.RESULT_AD_PLACED);
            getActivity().finish();
        } else {
            dismiss();
        }
    }

    //------------------------------------------
    // Event handlers
    //------------------------------------------

    public void onEvent(AdUploadController.InvalidatedEvent event) {
        // Events can arrive while no dialog is showing, in which case getAlertDialog returns null,
        // or while the fragment is detached. The state methods call getString, which needs a
        // context, so a detached fragment only logs.
        AlertDialog dialog = getAlertDialog();
        if (dialog != null) {
            if (getContext() == null) {
                MpApplication.getCrashlytics().log("Context was null. ");
            } else {
                updateUi(dialog, event.adUploadController);
            }
        }
    }

    @Nullable
    private AlertDialog getAlertDialog() {
        // Yields null when no dialog exists yet or it is not an AlertDialog, letting callers skip
        // the update.
        Dialog dialog = getDialog();
        if (!(dialog instanceof AlertDialog)) {
            dialog = null;
        } else {
            dialog = (AlertDialog) dialog;
        }
        return (AlertDialog) dialog;
    }

    private void updateUi(AlertDialog dialog, AdUploadController adUploadController) {
        // Any state not matched by a case, including an upload that has not started, falls through
        // to putUiToNotStartedState.
        AdUploadController.State state = adUploadController.getState();
        switch (state) {
            case IN_PROGRESS:
                putUiToInProgressState(dialog, adUploadController);
                break;
            case DONE:
                putUiToDoneState(dialog, adUploadController);
                break;
            case DONE_PAYMENT_REQUIRED:
                putUiToDonePaymentRequiredState(dialog, adUploadController);
                break;
            case ERROR:
                putUiToErrorState(dialog, adUploadController);
                break;
            default:
                putUiToNotStartedState(dialog, adUploadController);
                break;
        }

        // Runs after every state method, because those methods change the button texts and
        // visibility.
        DialogUtils.centerDialogContent(dialog);
        DialogUtils.colorDialogButtons(dialog);
    }

    protected void putUiToNotStartedState(AlertDialog dialog, AdUploadController adUploadController) {
        // Shows the message page with empty text and a disabled OK button, so the user cannot
        // leave until the upload moves on.
        showMessage(dialog, getDialogTitle(), "");
        Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        okButton.setText(getString(R.string.ok));
        okButton.setEnabled(false);

        hideCancelButton(dialog);
    }

    protected void putUiToErrorState(AlertDialog dialog, AdUploadController adUploadController) {
        // Routes by comparing the controller's error text with the localized postcode-required
        // string. The two must produce identical text for the postcode flow to appear.
        if (adUploadController.getUserFriendlyErrorMessage().equals(getString(R.string.error_message_postcode_required))) {
            putUiToPostcodeRequiredState(dialog, adUploadController);
        } else {
            showMessage(dialog, getDialogTitle(), adUploadController.getUserFriendlyErrorMessage());
            Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            okButton.setText(getString(R.string.ok));
            okButton.setEnabled(true);

            okButton.setOnClickListener(normalPositiveButtonClickListener);
        }
    }

    protected void putUiToDoneState(AlertDialog dialog, AdUploadController adUploadController) {
        String appName = MpApplication.getAppContext().getString(R.string.appName);
        // The final message resource chosen by the controller is formatted with the app name as
        // its argument.
        String message = getString(adUploadController.getUserFriendlyFinalMessage(), appName);

        showMessage(dialog, getDialogTitle(), message);

        Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        okButton.setText(getString(R.string.ok));
        okButton.setEnabled(true);
        okButton.setOnClickListener(normalPositiveButtonClickListener);

        hideCancelButton(dialog);
    }

    protected void putUiToDonePaymentRequiredState(AlertDialog dialog, AdUploadController adUploadController) {
        // The fee amount is held in cents and is turned into a euro string by
        // PriceUtils.centsToEuroString before it goes into the message next to arcName.
        InsertionFeeInfo insertionFeeInfo = adUploadController.getInsertionFeeInfo();
        String message = getString(
                R.string.message_payment_required_after_syi,
                insertionFeeInfo.arcName,
                PriceUtils.centsToEuroString(insertionFeeInfo.amount));

        showMessage(dialog, R.string.payment_dialog_title, message);

        Button payNowButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        payNowButton.setText(getString(R.string.pay_now));
        payNowButton.setEnabled(true);
        // The fee info is captured in the listener, so the payment activity receives the same
        // values the message shows.
        payNowButton.setOnClickListener(new StartPaymentFlowClickListener(insertionFeeInfo));

        showCancelButton(dialog);
    }

    protected void putUiToPostcodeRequiredState(AlertDialog dialog, AdUploadController adUploadController) {
        // Reuses the controller's error text as the body under a postcode title. A null prefill
        // means the picker opens empty on the first attempt.
        showMessage(dialog, R.string.title_postcode_required, adUploadController.getUserFriendlyErrorMessage());
        Button addPostcodeButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        addPostcodeButton.setText(getString(R.string.add_postcode));
        addPostcodeButton.setEnabled(true);
        addPostcodeButton.setOnClickListener(new AddPostcodeClickListener(null));

        showCancelButton(dialog);
    }

    private void putUiToPostcodeSelectedState(AlertDialog alertDialog, final PostcodeInfo postcode) {
        showMessage(
                alertDialog,
                R.string.title_postcode_selected,
                getString(R.string.message_postcode_selected, postcode.postalcode));

        // showCancelButton must run first. It sets the Cancel text and its own listener, which the
        // next lines replace with a Retry that reopens the picker prefilled with the chosen
        // postcode.
        showCancelButton(alertDialog);
        Button postcodeRetryButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        postcodeRetryButton.setText(getText(R.string.retry));
        postcodeRetryButton.setOnClickListener(new AddPostcodeClickListener(postcode.postalcode));

        Button postcodeOkButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        postcodeOkButton.setText(getString(R.string.go_forward));
        postcodeOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the chosen postcode on the ad held by MpDataModel and starts the upload
                // again. Any InvalidatedEvent that follows redraws this dialog from the new state.
                MpDataModel.getSyiAd().setPostcode(postcode);
                getAdUploadController().upload(MpDataModel.getSyiAd());
            }
        });
    }

    /**
     * Reshows a previously hidden cancel button.
     */
    private void showCancelButton(AlertDialog dialog) {
        // Each call installs a fresh listener. Because it replaces the dialog's own handler, the
        // explicit dismiss below is what closes the dialog.
        Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the payment-cancel report of the builder's negative listener, which no
                // longer runs once this listener is set.
                if (getAdUploadController().getState() == AdUploadController.State.DONE_PAYMENT_REQUIRED) {
                    getSyiAnalytics().paymentAnalytics().cancel();
                }
                dismiss();
            }
        });

        cancelButton.setVisibility(View.VISIBLE);
    }

    private void hideCancelButton(AlertDialog dialog) {
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        negativeButton.setVisibility(View.GONE);
    }

    protected void showMessage(AlertDialog dialog, int title, String message) {
        ViewFlipper flipperView = (ViewFlipper) dialog.findViewById(R.id.view_flipper);
        // Every non-progress state goes through here and sits on the message page; only
        // putUiToInProgressState flips back to the step page.
        flipperView.setDisplayedChild(FLIPPER_CHILD_MESSAGE);

        dialog.setTitle(title);

        TextView messageView = (TextView) flipperView.findViewById(R.id.message_view);
        messageView.setText(message);
    }

    protected void putUiToInProgressState(AlertDialog dialog, AdUploadController adUploadController) {
        dialog.setTitle(getDialogTitle());

        ViewFlipper flipperView = (ViewFlipper) dialog.findViewById(R.id.view_flipper);
        flipperView.setDisplayedChild(FLIPPER_CHILD_CONTENT);

        // Picks the last step whose state is IN_PROGRESS. If none is in progress, the label stays
        // empty and the counter reads 1 over the total. Example: with three steps where the second
        // is in progress, index 1 gives the counter text "2/3".
        List<AdUploadController.Step> steps = adUploadController.getSteps();
        int currentStepIndex = 0;
        String currentStepLabel = "";
        for (int i = 0; i < steps.size(); i++) {
            AdUploadController.Step s = steps.get(i);
            if (s.getState() == AdUploadController.State.IN_PROGRESS) {
                currentStepIndex = i;
                currentStepLabel = s.getLabel();
            }
        }

        TextView stepLabelView = (TextView) flipperView.findViewById(R.id.step_label);
        stepLabelView.setText(currentStepLabel);

        TextView stepCounterView = (TextView) flipperView.findViewById(R.id.step_counter);
        stepCounterView.setText(String.format("%s/%s", currentStepIndex + 1, steps.size()));

        // OK stays disabled and Cancel hidden while steps run, so the dialog cannot be left
        // mid-upload.
        Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        okButton.setText(getString(R.string.ok));
        okButton.setEnabled(false);

        hideCancelButton(dialog);
    }

    protected void startPaymentFlow(InsertionFeeInfo insertionFeeInfo) {
        getSyiAnalytics().paymentAnalytics().begin();
        // Request code 1236 must match the check in onActivityResult. Calling the fragment's own
        // startActivityForResult makes the result come back to this fragment.
        startActivityForResult(PaymentActivity.forPayment(getActivity(), insertionFeeInfo), 1236);
    }

    private void onPaymentFlowFinished(int resultCode, Intent data) {
        // Any result code other than 346 counts as a failed payment, including RESULT_CANCELED
        // from leaving the payment activity.
        if (resultCode != 346) {
            getSyiAnalytics().paymentAnalytics().fail();
            getAdUploadController().onPaymentFailed();
        } else {
            // adId stays "-1" when the result has no intent or no InsertionFeeInfo under
            // "extra_info". That value is still passed to setAwaitingPaymentAdId.
            String adId = "-1";
            InsertionFeeInfo insertionFeeInfo = null;
            if (data != null) {
                insertionFeeInfo = (InsertionFeeInfo) data.getSerializableExtra("extra_info");
            }
            if (insertionFeeInfo != null) {
                adId = insertionFeeInfo.adv_id;
            }
            getSyiAnalytics().paymentAnalytics().success();
            getSyiAnalytics().successPaid();
            MpApplication.getMyAdsController().setAwaitingPaymentAdId(adId);

            getAdUploadController().onPaymentCompleted();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes the two kinds of launches this dialog makes by their request codes. Any other
        // code goes to the default handling.
        if (requestCode == 1236) {
            onPaymentFlowFinished(resultCode, data);
        } else if (requestCode == SelectPostcodeActivity.REQUEST_CODE) {
            onPostcodeSelectionFinished(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onPostcodeSelectionFinished(int resultCode, Intent data) {
        // Only a confirmed pick changes the UI; a cancelled picker leaves the dialog as it was.
        if (resultCode == Activity.RESULT_OK) {
            // Expects a PostcodeInfo under "postcode". It fills the selected-state message and is
            // the value applied when the user goes forward.
            PostcodeInfo postcode = (PostcodeInfo) data.getSerializableExtra("postcode");
            putUiToPostcodeSelectedState(getAlertDialog(), postcode);
        }
    }

    private class StartPaymentFlowClickListener implements View.OnClickListener {
        private final InsertionFeeInfo insertionFeeInfo;

        private StartPaymentFlowClickListener(InsertionFeeInfo insertionFeeInfo) {
            this.insertionFeeInfo = insertionFeeInfo;
        }

        @Override
        public void onClick(View v) {
            startPaymentFlow(insertionFeeInfo);
        }
    }

    /**
     * The earlier choice is sent as "user_input", so a retry opens the picker prefilled with it.
     * It is null on the first pick.
     */
    private class AddPostcodeClickListener implements View.OnClickListener {
        private final String previouslySelectedPostcode;

        private AddPostcodeClickListener(String previouslySelectedPostcode) {
            this.previouslySelectedPostcode = previouslySelectedPostcode;
        }

        @Override
        public void onClick(View v) {
            Intent selectPostcodeActivity = new Intent(getActivity(), SelectPostcodeActivity.class);
            selectPostcodeActivity.putExtra("user_input", previouslySelectedPostcode);
            startActivityForResult(selectPostcodeActivity, SelectPostcodeActivity.REQUEST_CODE);
        }
    }

    @Override
    public void onDestroyView() {
        MpApplication.getEventBus().unregister(this);
        super.onDestroyView();
    }

    /**
     * Subclasses supply the controller whose state drives every UI update, and the analytics that
     * receive the payment begin, success, fail and cancel reports.
     */
    protected abstract AdUploadController getAdUploadController();

    protected abstract SyiAnalytics getSyiAnalytics();

}
