package be.syvirex.m.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.search.SearchParams;

public class FromToDialogBuilder {

    public interface OnValuesSelectedListener {
        void onValuesSelected(int fromValue, int toValue);
    }

    private final Context context;
    /**
     * May stay null. Pressing OK then just closes the dialog.
     */
    OnValuesSelectedListener onValuesSelectedListener;

    private String titleText;
    private String fromHintText;
    private String toHintText;

    /**
     * Both fields start as VALUE_NOT_SET, which leaves the text fields empty and shows their
     * hints.
     */
    private int initialFromValue = SearchParams.VALUE_NOT_SET;
    private int initialToValue = SearchParams.VALUE_NOT_SET;

    public FromToDialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Sets the title of the dialog
     *
     * @param title, the dialog title
     * @return builder
     */
    public FromToDialogBuilder setTitle(String title) {
        titleText = title;
        return this;
    }

    /**
     * Sets the hint of the from field of the dialog
     *
     * @param fromHint, the hint text
     * @return builder
     */
    public FromToDialogBuilder setFromHint(String fromHint) {
        fromHintText = fromHint;
        return this;
    }

    /**
     * Sets the hint of the to field of the dialog
     *
     * @param toHint, the hint text
     * @return builder
     */
    public FromToDialogBuilder setToHint(String toHint) {
        toHintText = toHint;
        return this;
    }

    /**
     * When the ok button of the dialog is activated this listener is activated
     *
     * @param listener, class that should implement the interface
     * @return builder
     */
    public FromToDialogBuilder setOnValuesSelectedListener(OnValuesSelectedListener listener) {
        this.onValuesSelectedListener = listener;
        return this;
    }

    /**
     * The starting value for the from textview
     *
     * @param value, integer as int, set to {@link SearchParams#VALUE_NOT_SET} to skip this
     * @return builder
     */
    public FromToDialogBuilder setInitialFromValue(int value) {
        initialFromValue = value;
        return this;
    }

    /**
     * The starting value for the to textview
     *
     * @param value, integer as int, set to {@link SearchParams#VALUE_NOT_SET} to skip this
     * @return builder
     */
    public FromToDialogBuilder setInitialToValue(int value) {
        initialToValue = value;
        return this;
    }

    /**
     * The method that constructs the {@link AlertDialog} for you
     *
     * @return the dialog
     */
    public AlertDialog create() {
        final View dialogRootView;

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        dialogRootView = layoutInflater.inflate(R.layout.integer_from_to_dialog, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        setupFromView(dialogRootView);
        setupToView(dialogRootView);

        // The dialog cannot be cancelled with back or an outside touch. It closes only through its
        // two buttons.
        builder.setTitle(titleText) //
               .setView(dialogRootView) //
               .setCancelable(false) //
               .setInverseBackgroundForced(true) //
               .setNegativeButton(R.string.cancel, null) //
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // The values are read from the fields when OK is pressed, not when the
                       // dialog is created.
                       if (onValuesSelectedListener != null) {
                           final String fromValue = getFromValue(dialogRootView);
                           final String toValue = getToValue(dialogRootView);

                           // Each side is parsed on its own. Empty or non-numeric text becomes
                           // VALUE_NOT_SET, and no order between from and to is enforced.
                           onValuesSelectedListener.onValuesSelected(parseIntSilently(fromValue), parseIntSilently(toValue));
                       }
                   }
               });

        return builder.create();
    }

    private void setupFromView(View dialogRootView) {
        final TextView fromView = (TextView) dialogRootView.findViewById(R.id.valueFrom);
        fromView.setHint(fromHintText);
        // Only positive values are prefilled. Zero, negative values and VALUE_NOT_SET leave the
        // field empty.
        if (initialFromValue > 0 && initialFromValue != SearchParams.VALUE_NOT_SET) {
            fromView.setText(String.valueOf(initialFromValue));
        }
    }

    private void setupToView(View dialogRootView) {
        final TextView toView = (TextView) dialogRootView.findViewById(R.id.valueTo);
        toView.setHint(toHintText);
        // Same rule as the from field: only positive values are prefilled.
        if (initialToValue > 0 && initialToValue != SearchParams.VALUE_NOT_SET) {
            toView.setText(String.valueOf(initialToValue));
        }
    }

    private String getToValue(View dialogView) {
        final TextView toView = (TextView) dialogView.findViewById(R.id.valueTo);
        return toView.getText().toString();
    }

    private String getFromValue(View dialogView) {
        final TextView fromView = (TextView) dialogView.findViewById(R.id.valueFrom);
        return fromView.getText().toString();
    }

    /**
     * Turns empty, non-numeric or out-of-range input (for example "99999999999") into
     * VALUE_NOT_SET instead of throwing.
     */
    private int parseIntSilently(String from) {
        int parseInt;
        try {
            parseInt = Integer.parseInt(from);
        } catch (NumberFormatException e) {
            parseInt = SearchParams.VALUE_NOT_SET;
        }
        return parseInt;
    }
}
