/*
 * Shows a message with one OK button and an optional title. When OK is pressed it hands a
 * caller-supplied Bundle back to the host activity, but only if that activity implements
 * DialogButtonListener. The showWithMessage overloads all lead to the four-argument one: they turn
 * string resource ids into text and default the caller bundle to null. That overload then creates
 * the fragment, makes it cancelable and shows it under INFO_DIALOG_TAG.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import be.syvirex.m.R;

public class InfoDialogFragment extends DialogFragment {

    private static final String MESSAGE = "";

    private static final String TITLE = "Foutmelding";

    private static final String BUNDLE = "bundle";
    public static final String INFO_DIALOG_TAG = "errorDialog";

    /**
     * The host side of the button callbacks; each method receives the caller bundle stored by
     * newInstance, not the dialog's own arguments.
     */
    public interface DialogButtonListener {
        void doPositiveClick(final Bundle arguments);
        void doNegativeClick(final Bundle arguments);
    }

    /**
     * When the fragment is created through a showWithMessage overload that takes no bundle, the
     * stored caller bundle is null, and doPositiveClick receives that null.
     */
    public static InfoDialogFragment newInstance(final int titleResource, final String message, final Bundle callerBundle) {
        InfoDialogFragment f = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE, titleResource);
        args.putString(MESSAGE, message);
        args.putBundle(BUNDLE, callerBundle);

        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Bundle bundle = (Bundle) getArguments().getParcelable(BUNDLE);
        int mtitleResource = getArguments().getInt(TITLE);
        // Resource ids are positive, so 0 (the default when the int is missing) or any lower value
        // leaves the dialog without a title.
        if (mtitleResource > 0) {
            builder.setTitle(mtitleResource);
        }
        builder.setMessage(getArguments().getString(MESSAGE));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                if (getActivity() != null && getActivity() instanceof DialogButtonListener) {
                    ((DialogButtonListener) getActivity()).doPositiveClick(bundle);
                }
            }
        }).setInverseBackgroundForced(true);
        return builder.create();
    }

    public static void showWithMessage(final int title, final int message, final FragmentActivity fragmentActivity) {
        // Message resource ids are resolved to text here, so the fragment only ever stores a
        // String message.
        InfoDialogFragment.showWithMessage(title, fragmentActivity.getResources().getString(message), fragmentActivity);
    }

    public static void showWithMessage(final int title, final int message, final FragmentActivity fragmentActivity, final Bundle bundle) {
        InfoDialogFragment.showWithMessage(title, fragmentActivity.getResources().getString(message), fragmentActivity, bundle);
    }

    public static void showWithMessage(final int title, final String message, final FragmentActivity fragmentActivity) {
        InfoDialogFragment.showWithMessage(title, message, fragmentActivity, null);
    }

    public static void showWithMessage(final int title, final String message, final FragmentActivity fragmentActivity, final Bundle bundle) {
        InfoDialogFragment infoDialog = newInstance(title, message, bundle);
        infoDialog.setCancelable(true);
        infoDialog.show(fragmentActivity.getSupportFragmentManager(), INFO_DIALOG_TAG);
    }
}
