/*
 * Asks the user to confirm logging out. Only the positive button has a listener, so cancel just
 * dismisses the dialog. Confirming sends an analytics event with value 1 and logs out through the
 * login controller. It then forwards the same click to the host activity if that activity
 * implements DialogInterface.OnClickListener.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

public class LogoutDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TRANSACTION_TAG = "logout_dialog";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.logoutMessage);
        dialog.setTitle(R.string.logout);
        dialog.setPositiveButton(R.string.logout, this);
        dialog.setNegativeButton(R.string.cancel, null);
        return dialog.create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        MpApplication.getGaTracker().sendEvent("Logout", "logout_success", null, 1l);
        // Logout runs before the host activity is notified, so the host's handler already sees the
        // logged-out state.
        MpApplication.getLoginController().logout();
        // The host hears of it too: Settings closes with RESULT_LOGGED_OUT, the personal page closes.
        if (getActivity() instanceof DialogInterface.OnClickListener) {
            ((DialogInterface.OnClickListener) getActivity()).onClick(dialog, which);
        }
    }

}
