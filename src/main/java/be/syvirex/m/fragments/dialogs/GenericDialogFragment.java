package be.syvirex.m.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import nl.brisabex.android.MpApplication;

/**
 * Dialog with a title, a message, a positive and an optional negative button. A button click is
 * posted on the bus with the caller's extras; every subscriber receives it, so callers put a
 * marker in the extras (e.g. "tag") to recognise their own dialog.
 */
public class GenericDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_POSITIVE_TEXT = "positive_text";
    public static final String EXTRA_NEGATIVE_TEXT = "negative_text";
    public static final String EXTRA_EXTRAS = "extras";

    /**
     * @param negativeText null shows no negative button
     * @param extras       handed back with the click events; null gives an empty bundle
     */
    public static GenericDialogFragment newInstance(String title, String message, String positiveText,
                                                    @Nullable String negativeText, @Nullable Bundle extras) {
        GenericDialogFragment d = new GenericDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_MESSAGE, message);
        args.putString(EXTRA_POSITIVE_TEXT, positiveText);
        args.putString(EXTRA_NEGATIVE_TEXT, negativeText);
        // Kept in the arguments so the extras survive recreation of the dialog.
        args.putBundle(EXTRA_EXTRAS, extras == null ? new Bundle() : extras);
        d.setArguments(args);
        return d;
    }

    public static class PositiveClickEvent {
        private final Bundle bundle;

        public PositiveClickEvent(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * Never null.
         */
        public Bundle getBundle() {
            return bundle;
        }
    }

    public static class NegativeClickEvent {
        private final Bundle bundle;

        public NegativeClickEvent(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * Never null.
         */
        public Bundle getBundle() {
            return bundle;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(EXTRA_TITLE))
                .setMessage(args.getString(EXTRA_MESSAGE))
                .setPositiveButton(args.getString(EXTRA_POSITIVE_TEXT), this);
        String negativeText = args.getString(EXTRA_NEGATIVE_TEXT);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MpApplication.getEventBus().post(new PositiveClickEvent(getExtras()));
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            MpApplication.getEventBus().post(new NegativeClickEvent(getExtras()));
        }
    }

    private Bundle getExtras() {
        Bundle extras = getArguments() == null ? null : getArguments().getBundle(EXTRA_EXTRAS);
        return extras == null ? new Bundle() : extras;
    }
}
