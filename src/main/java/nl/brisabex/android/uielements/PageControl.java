package nl.brisabex.android.uielements;

import android.content.Context;
import android.util.AttributeSet;

import be.syvirex.m.widget.PageIndicator;

/**
 * Page indicator for a ViewPager: PageIndicator's row of dots, one per page, the current page's
 * dot drawn larger. The owner keeps it in sync through setPageCount and setCurrentPage.
 */
public class PageControl extends PageIndicator {

    public PageControl(Context context) {
        super(context);
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPageCount(int pageCount) {
        setTotalNoOfDots(pageCount);
        // The width depends on the number of dots.
        requestLayout();
    }
}
