/*
 * Places visible children in rows and wraps to a new row when the next child would run past the
 * inner width. onMeasure and onLayout walk the children in the same order with the same wrap rule,
 * so the measured size matches the positions laid out. Both skip GONE children and use the gap
 * that init computes from every constructor.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and continues on a new line when the next child does not
 * fit in the width, with a small gap between children and between lines.
 */
public class MultilineLayout extends ViewGroup {

    private int spacing;

    public MultilineLayout(Context context) {
        super(context);
        init();
    }

    public MultilineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultilineLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A 4 dp gap is used both between children and between rows, e.g. 12 px at density 3.
        spacing = Math.round(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With an unspecified width everything goes on one line.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child gets the parent's width spec but an unspecified height, so it reports its
            // natural height.
            measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // The lineWidth > 0 check puts a child wider than the line on a row of its own instead
            // of opening an empty row first. With a maximum of 100 and a spacing of 4, after a
            // 60-wide child a 40-wide one needs 104 and wraps.
            if (lineWidth > 0 && lineWidth + spacing + childWidth > maxLineWidth) {
                // next line
                usedHeight += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? spacing : 0) + childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // The wrap branch only adds the rows it leaves, so the height of the last row is added
        // here.
        usedHeight += lineHeight;

        // resolveSize caps the content size at an AT_MOST limit and takes an EXACTLY size as
        // given.
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // left is past the padding only when the row already holds a child, and it already
            // includes the gap after that child.
            if (left > getPaddingLeft() && left + childWidth > maxRight) {
                // next line
                left = getPaddingLeft();
                top += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(left, top, left + childWidth, top + childHeight);
            left += childWidth + spacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }
}
