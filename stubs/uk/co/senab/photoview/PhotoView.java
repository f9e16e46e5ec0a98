/** Stand-in for the PhotoView library (uk.co.senab.photoview), whose served versions lack what this app calls: only the members this app calls. */
package uk.co.senab.photoview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that zooms in around the tapped point on a double tap and back out on the next
 * one. While zoomed, dragging moves the picture.
 */
public class PhotoView extends ImageView {

    private static final float ZOOM = 2.5f;

    private final GestureDetector mGestureDetector;
    private PhotoViewAttacher.OnZoomChangedListener mZoomListener;
    private float mScale = 1f;
    private float mLastX;
    private float mLastY;

    public PhotoView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mScale == 1f) {
                    setPivotX(e.getX());
                    setPivotY(e.getY());
                }
                zoomTo(mScale == 1f ? ZOOM : 1f);
                return true;
            }
        });
    }

    public void setOnZoomChangeListener(PhotoViewAttacher.OnZoomChangedListener listener) {
        mZoomListener = listener;
    }

    private void zoomTo(float scale) {
        mScale = scale;
        animate().scaleX(scale).scaleY(scale).setDuration(200).start();
        if (mZoomListener != null) {
            mZoomListener.onZoomChanged(scale);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Raw coordinates: the view's own ones change as it is scaled and moved.
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(mScale != 1f);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mScale != 1f) {
                    // Moving the pivot by d moves the picture by d * (1 - scale); keeping the pivot
                    // inside the view keeps the view covered.
                    setPivotX(clamp(getPivotX() + (mLastX - x) / (mScale - 1f), getWidth()));
                    setPivotY(clamp(getPivotY() + (mLastY - y) / (mScale - 1f), getHeight()));
                }
                break;
            default:
                break;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    private static float clamp(float value, float max) {
        return Math.max(0f, Math.min(value, max));
    }
}
