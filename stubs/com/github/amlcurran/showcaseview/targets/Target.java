/** Stand-in for the ShowcaseView library (com.github.amlcurran), whose served versions lack what this app calls: only the members this app calls. */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

/** What a showcase points at. */
public interface Target {

    /** The centre of the target in screen coordinates. */
    Point getPoint();
}
