/** Stand-in for the drag-to-reorder adapter library (com.makeramen.dragsortadapter), which no registry serves: only the members this app calls. */
package com.makeramen.dragsortadapter;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/** A drag shadow of the whole view, held at the touch point, drawn without the view's foreground (e.g. a pressed highlight). */
public class NoForegroundShadowBuilder extends View.DragShadowBuilder {

    private final Point mTouchPoint;

    public NoForegroundShadowBuilder(View view, Point touchPoint) {
        super(view);
        mTouchPoint = new Point(touchPoint);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        View view = getView();
        shadowSize.set(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        shadowTouchPoint.set(Math.min(Math.max(0, mTouchPoint.x), shadowSize.x), Math.min(Math.max(0, mTouchPoint.y), shadowSize.y));
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        View view = getView();
        Drawable foreground = view instanceof FrameLayout ? ((FrameLayout) view).getForeground() : null;
        if (foreground != null) {
            ((FrameLayout) view).setForeground(null);
        }
        view.draw(canvas);
        if (foreground != null) {
            ((FrameLayout) view).setForeground(foreground);
        }
    }
}
