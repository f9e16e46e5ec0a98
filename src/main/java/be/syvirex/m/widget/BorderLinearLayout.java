/*
 * A LinearLayout that can cap the width offered to its children, read from the styled attribute at
 * index 4 of R.styleable.BorderLayout. Both child measure paths pass through newWidthSpec, so the
 * cap applies whether or not children have margins.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import be.syvirex.m.R;

public class BorderLinearLayout extends LinearLayout {

    private static final int MAX_WIDTH_NOT_SET = 0;
    /**
     * 0 means no cap; it stays 0 when no attributes are given, as with the one-argument
     * constructor.
     */
    private int maxWidth = MAX_WIDTH_NOT_SET;

    public BorderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BorderLayout);
            // A missing attribute yields 0, which leaves the width uncapped.
            maxWidth = a.getDimensionPixelSize(4, 0);
            a.recycle();
            // Border attributes are read but their values are not applied
            a = getResources().obtainAttributes(attrs, R.styleable.BorderLayout);
            a.getDimensionPixelSize(3, 0);
            a.getColor(2, 0xFF000000);
            a.getDimensionPixelSize(8, 0);
            a.getColor(7, 0xFF000000);
            a.getDimensionPixelSize(6, 0);
            a.getColor(5, 0xFF000000);
            a.getDimensionPixelSize(1, 0);
            a.getColor(0, 0xFF000000);
            a.recycle();
        }
    }

    public BorderLinearLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, newWidthSpec(parentWidthMeasureSpec), widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        super.measureChild(child, newWidthSpec(parentWidthMeasureSpec), parentHeightMeasureSpec);
    }

    private int newWidthSpec(int origWidthMeasureSpec) {
        if (maxWidth != MAX_WIDTH_NOT_SET) {
            int origMode = MeasureSpec.getMode(origWidthMeasureSpec);
            int origWidth = MeasureSpec.getSize(origWidthMeasureSpec);
            // The measure mode is kept and only the size is lowered: an EXACTLY 500 spec with
            // maxWidth 300 becomes EXACTLY 300, while a 200 spec stays 200.
            origWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(maxWidth, origWidth), origMode);
        }
        return origWidthMeasureSpec;
    }
}
