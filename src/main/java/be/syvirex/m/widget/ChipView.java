/*
 * Builds a label view in code only: its one constructor draws a light grey rounded background and
 * sets padding, a 14sp text size and a single line that ends in an ellipsis when too long.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import be.syvirex.m.R;

/**
 * A single-line label on a rounded grey background, e.g. one filter of a saved search.
 */
public class ChipView extends TextView {

    public ChipView(Context context) {
        super(context);

        // Sizes below are in dp multiplied by the density; at density 2 the corner radius is 32 px
        // and the padding is 24 px on the sides and 8 px at top and bottom.
        float density = getResources().getDisplayMetrics().density;

        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.grey_extra_light));
        background.setCornerRadius(16 * density);
        ViewCompat.setBackground(this, background);

        int horizontalPadding = Math.round(12 * density);
        int verticalPadding = Math.round(4 * density);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
