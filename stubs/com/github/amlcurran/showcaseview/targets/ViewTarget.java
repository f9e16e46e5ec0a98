/** Stand-in for the ShowcaseView library (com.github.amlcurran), whose served versions lack what this app calls: only the members this app calls. */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/** Points at the centre of a view. */
public class ViewTarget implements Target {

    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationOnScreen(location);
        return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
    }
}
