/*
 * ListView that makes its vertical scroll offset readable from outside the view.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that makes its vertical scroll offset publicly available.
 */
public class ListViewWithExposedVerticalOffset extends ListView {
    public ListViewWithExposedVerticalOffset(Context context) {
        super(context);
    }

    public ListViewWithExposedVerticalOffset(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewWithExposedVerticalOffset(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListViewWithExposedVerticalOffset(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * computeVerticalScrollOffset is protected in View, so this public getter passes it on
     * unchanged. The value uses the same units as the view's scroll range and extent.
     */
    public int getVerticalOffset() {
        return computeVerticalScrollOffset();
    }
}
