/** Stand-in for the Yahoo RangeSeekBar (com.yahoo.mobile.client.android.util), whose served version has another package and API: only the members this app calls. */
package com.yahoo.mobile.client.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs that select a min and a max whole number within a range. The
 * thumb nearest to the touch follows the finger; the listener hears every step while dragging and
 * the final values when the finger is lifted.
 */
public class RangeSeekBar extends View {

    private static final int NONE = 0;
    private static final int MIN = 1;
    private static final int MAX = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private int mRangeMin = 0;
    private int mRangeMax = 100;
    private int mSelectedMin = 0;
    private int mSelectedMax = 100;
    private int mDragging = NONE;
    private OnRangeSeekBarChangeListener mListener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbRadius = 10 * getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(mThumbRadius / 3);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    /** Sets the range and selects all of it. */
    public void setRangeValues(int min, int max) {
        mRangeMin = min;
        mRangeMax = max;
        mSelectedMin = min;
        mSelectedMax = max;
        invalidate();
    }

    /** Kept within the range; while dragging, a thumb also stops at the other one. */
    public void setSelectedMinValue(int value) {
        mSelectedMin = Math.max(mRangeMin, Math.min(value, mRangeMax));
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        mSelectedMax = Math.max(mRangeMin, Math.min(value, mRangeMax));
        invalidate();
    }

    public int getSelectedMinValue() {
        return mSelectedMin;
    }

    public int getSelectedMaxValue() {
        return mSelectedMax;
    }

    private float toX(int value) {
        float width = getWidth() - 2 * mThumbRadius;
        return mThumbRadius + width * (value - mRangeMin) / Math.max(1, mRangeMax - mRangeMin);
    }

    private int toValue(float x) {
        float width = Math.max(1f, getWidth() - 2 * mThumbRadius);
        return mRangeMin + Math.round((x - mThumbRadius) / width * (mRangeMax - mRangeMin));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.round(4 * mThumbRadius), heightMeasureSpec));
    }

    /**
     * The track and thumbs are plain lines and circles in two fixed colours, where the library
     * draws its thumbs from images.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float minX = toX(mSelectedMin);
        float maxX = toX(mSelectedMax);
        mPaint.setColor(0xFFCCCCCC);
        canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mPaint);
        mPaint.setColor(0xFF33B5E5);
        canvas.drawLine(minX, y, maxX, y, mPaint);
        canvas.drawCircle(minX, y, mThumbRadius, mPaint);
        canvas.drawCircle(maxX, y, mThumbRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - toX(mSelectedMin));
                float toMax = Math.abs(x - toX(mSelectedMax));
                // When the thumbs overlap, the direction of the touch decides which one moves.
                mDragging = toMin < toMax || (toMin == toMax && x < toX(mSelectedMin)) ? MIN : MAX;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                drag(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging != NONE) {
                    mDragging = NONE;
                    if (mListener != null) {
                        mListener.onRangeSeekBarValuesChanged(this, mSelectedMin, mSelectedMax);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void drag(float x) {
        int oldMin = mSelectedMin;
        int oldMax = mSelectedMax;
        if (mDragging == MIN) {
            setSelectedMinValue(Math.min(toValue(x), mSelectedMax));
        } else if (mDragging == MAX) {
            setSelectedMaxValue(Math.max(toValue(x), mSelectedMin));
        }
        if ((oldMin != mSelectedMin || oldMax != mSelectedMax) && mListener != null) {
            mListener.onRangeSeekBarValuesSeeking(this, mSelectedMin, mSelectedMax);
        }
    }

    public interface OnRangeSeekBarChangeListener {

        void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue);

        void onRangeSeekBarValuesSeeking(RangeSeekBar bar, int minValue, int maxValue);
    }
}
