/*
 * Draws a centered horizontal row of dots, one per page, with the current page drawn larger and
 * each dot colored by its step's state. Sizes given in dp are converted to pixels once in init.
 * onMeasure and drawDots share getPictureWidth, so the measured and drawn widths agree. As an
 * Observer of SyiSteps, it rebuilds the valid and invalid index sets, the active index and the dot
 * count from the steps, then redraws through setTotalNoOfDots.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.util.syi.SyiSteps;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class PageIndicator extends View implements Observer {
    /**
     * Holds dp until init multiplies it by the display density, and pixels after that.
     */
    int distanceBetweenDotCenters = 16;
    int totalNoOfDots;
    int activeDot;
    private int radiusNormal = 4;
    private int radiusActive = 6;
    private Set<Integer> validSteps = new HashSet<>();
    private Set<Integer> invalidSteps = new HashSet<>();
    private Paint paintInvalid;
    private Paint paintNeutral;
    private Paint paintValid;

    public PageIndicator(Context context) {
        super(context);
        init();
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // At density 2 the defaults become 32 px spacing and radii of 8 and 12 px.
        float d = getResources().getDisplayMetrics().density;
        distanceBetweenDotCenters = Math.round(distanceBetweenDotCenters * d);
        radiusNormal = Math.round(radiusNormal * d);
        radiusActive = Math.round(radiusActive * d);

        paintInvalid = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInvalid.setColor(getResources().getColor(R.color.syi_invalid_step));

        paintValid = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintValid.setColor(getResources().getColor(R.color.syi_valid_step));

        paintNeutral = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintNeutral.setColor(getResources().getColor(R.color.syi_neutral_step));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawDots(canvas);
        super.onDraw(canvas);
    }

    private void drawDots(Canvas canvas) {
        // Centers the row, then moves to the first dot's center. With 5 dots at density 1 in a 100
        // px wide view, the picture width is 72, so x starts at (100 - 72) / 2 + 4 = 18.
        int x = (getMeasuredWidth() - getPictureWidth()) / 2 + radiusNormal;
        int y = getMeasuredHeight() / 2;

        for (int i = 0; i < totalNoOfDots; i++) {
            boolean isActive = i == activeDot;
            canvas.drawCircle(x, y, isActive ? radiusActive : radiusNormal, getPaint(i));
            x += distanceBetweenDotCenters;
        }
    }

    private Paint getPaint(int step) {
        // Valid takes precedence over invalid, and indexes in neither set get the neutral color.
        return validSteps.contains(step) ?
                paintValid :
                invalidSteps.contains(step) ? paintInvalid : paintNeutral;
    }

    private int getPictureWidth() {
        // Spans from the left edge of the first normal dot to the right edge of the last one. For
        // 5 dots at density 1 this is 16 × 4 + 8 = 72 px. The larger active radius is not counted.
        return distanceBetweenDotCenters * (totalNoOfDots - 1) + radiusNormal * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPictureWidth();
        width = resolveSize(width, widthMeasureSpec);

        // Tall enough for the active dot plus vertical padding. Width includes no padding.
        int height = radiusActive * 2 + getPaddingTop() + getPaddingBottom();
        height = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    public void setTotalNoOfDots(int totalNoOfDots) {
        this.totalNoOfDots = totalNoOfDots;
        invalidate();
    }

    public void setCurrentPage(int page) {
        activeDot = page;
        invalidate();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof SyiSteps) {
            validSteps.clear();
            invalidSteps.clear();
            SyiSteps steps = (SyiSteps) observable;
            for (int i = 0; i < steps.count(); i++) {
                if (steps.getStep(i).getState().equals(SyiSteps.Step.State.VALID)) {
                    validSteps.add(i);
                } else if (steps.getStep(i).getState().equals(SyiSteps.Step.State.INVALID)) {
                    invalidSteps.add(i);
                }
            }
            // activeDot is assigned directly because the setTotalNoOfDots call right after already
            // invalidates, so both changes cause one redraw.
            activeDot = steps.getCurrentIndex();
            setTotalNoOfDots(steps.count());
        }
    }
}
