package nl.brisabex.android.uielements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import be.syvirex.m.R;

/**
 * Page indicator for a ViewPager: one dot per page, the current page drawn in the active colour.
 * The owner keeps it in sync through setPageCount and setCurrentPage.
 */
public class PageControl extends View {

    /**
     * In dp; init converts them to pixels.
     */
    private int distanceBetweenDotCenters = 16;
    private int radius = 4;

    private int pageCount;
    private int currentPage;

    private Paint paintActive;
    private Paint paintInactive;

    public PageControl(Context context) {
        super(context);
        init();
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float d = getResources().getDisplayMetrics().density;
        distanceBetweenDotCenters = Math.round(distanceBetweenDotCenters * d);
        radius = Math.round(radius * d);

        paintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintActive.setColor(getResources().getColor(R.color.page_control_active));

        paintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInactive.setColor(getResources().getColor(R.color.page_control_inactive));
    }

    public void setPageCount(int pageCount) {
        this.pageCount = Math.max(0, pageCount);
        // The width depends on the number of dots.
        requestLayout();
        invalidate();
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single page needs no indicator.
        if (pageCount < 2) {
            return;
        }
        int x = (getWidth() - getDotsWidth()) / 2 + radius;
        int y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(x, y, radius, i == currentPage ? paintActive : paintInactive);
            x += distanceBetweenDotCenters;
        }
    }

    private int getDotsWidth() {
        return pageCount == 0 ? 0 : distanceBetweenDotCenters * (pageCount - 1) + radius * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getDotsWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(radius * 2 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
