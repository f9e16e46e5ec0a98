/*
 * Builds the changelog alert and reports when the user acknowledges it. Its message is the
 * change_log_text resource formatted with the app's version name and display name. Its only
 * button, OK, posts a PositiveButtonOnChangelogDialogClickedEvent to the application event bus so
 * code elsewhere can react.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

public class ChangeLogDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static void showIfNeeded(final FragmentActivity fragmentActivity){
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        String currentAppName = getActivity().getString(R.string.appName);
        // The format string takes two arguments in this order: the version name first, then the
        // app name.
        String changelog = getActivity().getString(R.string.change_log_text, MpApplication.getAppVersionName(), currentAppName);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_log_title)
                .setMessage(changelog)
                .setInverseBackgroundForced(true)
                .setPositiveButton(R.string.ok, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MpApplication.getEventBus().post(new PositiveButtonOnChangelogDialogClickedEvent());
    }

    /**
     * Carries no data; a subscriber only needs the event's type to know that OK was pressed.
     */
    public static class PositiveButtonOnChangelogDialogClickedEvent {
    }
}
