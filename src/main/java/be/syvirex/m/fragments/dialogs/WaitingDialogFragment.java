/*
 * Shows an indeterminate ProgressDialog under the single tag WAITING_DIALOG_TAG, with static
 * helpers to show, hide and change its message from an activity. newInstance stores the text, an
 * optional request tag and the cancelable flag as arguments, and onCreateDialog applies them. When
 * the user cancels, every request in the application request queue with the stored tag is
 * cancelled. showWaitingDialog reuses a fragment already registered under the tag instead of
 * adding a second one.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

/**
 * Representation of a progress dialog with indefinite (i.e. spinner instead of progress bar) progress. Default
 * behaviour is to have this dialog canceled by the user, resulting in running request being canceled
 * (if applicable).
 */
public class WaitingDialogFragment extends DialogFragment {
    /**
     * The request tags to cancel when the dialog is canceled
     */
    private static final String EXTRA_REQUESTS_TO_CANCEL = "requests_to_cancel";

    /**
     * Argument key for the text displayed in the dialog
     */
    private static final String EXTRA_TEXT = "Laden";

    /**
     * The tag used to find this fragment
     */
    public static final String WAITING_DIALOG_TAG = "loginProgressDialog";

    private static final String EXTRA_CANCELABLE = "cancelable";

    /**
     * Null means there is nothing to cancel when the dialog is cancelled.
     */
    private String requestsToCancel;
    private boolean isCancelable;

    public static WaitingDialogFragment newInstance(String text, String requestsToCancel, boolean cancelable) {
        WaitingDialogFragment d = new WaitingDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TEXT, text);
        args.putString(EXTRA_REQUESTS_TO_CANCEL, requestsToCancel);
        args.putBoolean(EXTRA_CANCELABLE, cancelable);
        d.setArguments(args);
        return d;
    }

    public static WaitingDialogFragment newInstance(String text) {
        // Defaults to no request tag and a cancelable dialog.
        return newInstance(text, null, true);
    }

    public static void showWaitingDialog(FragmentActivity activity, String message, String requestsToCancel) {
        final Fragment waitingDialog = activity.getSupportFragmentManager().findFragmentByTag(WAITING_DIALOG_TAG);
        // The tag lookup keeps at most one waiting dialog added through this helper per fragment
        // manager.
        if (waitingDialog == null) {
            DialogFragment dialog = newInstance(message, requestsToCancel, true);
            dialog.show(activity.getSupportFragmentManager(), WAITING_DIALOG_TAG);
        } else {
            DialogFragment dialog = (DialogFragment) waitingDialog;
            // An existing fragment is shown again only if it is not set to show as a dialog; its
            // message stays as it was, so use changeDialogMessage to update it.
            if (!dialog.getShowsDialog()) {
                dialog.show(activity.getSupportFragmentManager(), WAITING_DIALOG_TAG);
            }
        }
    }

    public static void showWaitingDialog(FragmentActivity activity, String message) {
        showWaitingDialog(activity, message, null);
    }

    public static void showWaitingDialog(FragmentActivity activity) {
        showWaitingDialog(activity, activity.getResources().getString(R.string.progressDialogLoadingText), null);
    }

    /**
     * A null activity is ignored. dismissAllowingStateLoss lets hiding succeed even after the
     * activity has saved its state.
     */
    public static void hideWaitingDialog(FragmentActivity activity) {
        if (activity != null) {
            final Fragment waitingDialog = activity.getSupportFragmentManager().findFragmentByTag(WAITING_DIALOG_TAG);
            if (waitingDialog != null) {
                ((DialogFragment) waitingDialog).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Relies on the fragment's dialog being the ProgressDialog built in onCreateDialog.
     */
    public static void changeDialogMessage(FragmentActivity activity, String message) {
        final Fragment waitingDialog = activity.getSupportFragmentManager().findFragmentByTag(WAITING_DIALOG_TAG);
        if (waitingDialog != null) {
            ((ProgressDialog) ((DialogFragment) waitingDialog).getDialog()).setMessage(message);
        }
    }

    /**
     * The default set here is overridden in onCreateDialog by the cancelable argument.
     */
    public WaitingDialogFragment() {
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        requestsToCancel = getArguments().getString(EXTRA_REQUESTS_TO_CANCEL);
        isCancelable = getArguments().getBoolean(EXTRA_CANCELABLE);

        // The flag is applied both to the fragment and to the dialog, and touching outside cancels
        // only when it is true.
        setCancelable(isCancelable);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(EXTRA_TEXT));
        dialog.setIndeterminate(true);
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCancelable);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        final String myRequestsToCancel = requestsToCancel;
        if (myRequestsToCancel != null) {
            // Cancels every queued request carrying the tag passed to newInstance.
            MpApplication.getRequestQueue().cancelAll(myRequestsToCancel);
        }
    }
}
