/*
 * Static helpers for dialogs: fetching the positive button, tinting AlertDialog buttons below
 * Lollipop, and centering a dialog's content inside its window decor.
 */
package be.syvirex.m.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

public class DialogUtils {

    @Nullable
    public static Button getPositiveButton(@Nullable DialogInterface dialog) {
        // A null dialog or one that is not an android.app.AlertDialog fails instanceof and yields
        // null.
        if (dialog instanceof AlertDialog)
        {
            return ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        }

        return null;
    }

    public static void colorDialogButtons(DialogInterface dialog) {
        // A no-op on Lollipop and later or for other dialog types. Otherwise the negative and
        // positive buttons get the same clickable color list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            Context c = alertDialog.getContext();

            ColorStateList colorStates = c.getResources().getColorStateList(R.color.primary_text_clickable);
            Button b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            UiUtils.setTextColor(b, colorStates);
            b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            UiUtils.setTextColor(b, colorStates);
        }
    }

    public static void centerDialogContent(Dialog dialog) {
        // Assumes the decor view is a ViewGroup whose first child has FrameLayout params. Any
        // exception, such as a cast failure or null window, is sent to the analytics tracker
        // instead of propagating.
        try {
            ViewGroup dialogWindowDecorView = (ViewGroup) dialog.getWindow().getDecorView();
            View mainContent = dialogWindowDecorView.getChildAt(0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContent.getLayoutParams();
            params.gravity = Gravity.CENTER;
            mainContent.setLayoutParams(params);
        } catch (Exception ex) {
            MpApplication.getGaTracker().sendException("cannot_center_dialogs_content", ex.getMessage());
        }

    }
}
