/*
 * Abstract facade over view, list, menu and animation calls whose availability differs by Android
 * API level. newInstance picks the most capable subclass for the running device. Each level
 * extends the one below it and overrides only what its API adds, forming the chain Base, V11, V14,
 * V16, V23. Callers get one instance and call the abstract methods without checking versions
 * themselves. On older levels many calls fall back to plain visibility changes or do nothing.
 */
package be.syvirex.m.util.platform;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

public abstract class PlatformUtils {

    protected PlatformUtils() {}

    /**
     * Checks run from the highest level down, so the first match wins. For example, API 21 fails
     * the 23 test and gets V16, API 13 gets V11, and anything below 11 gets the base.
     */
    public static PlatformUtils newInstance() {
        if (Build.VERSION.SDK_INT >= 23) {
            return new PlatformUtilsV23();
        }
        if (Build.VERSION.SDK_INT >= 16) {
            return new PlatformUtilsV16();
        }
        if (Build.VERSION.SDK_INT >= 14) {
            return new PlatformUtilsV14();
        }
        if (Build.VERSION.SDK_INT >= 11) {
            return new PlatformUtilsV11();
        }
        return new PlatformUtilsBase();
    }

    /**
     * True for every API level below 21 (Lollipop), not just for 4.x releases.
     */
    public boolean isAndroid4() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    abstract public boolean isLowEndDevice();

    abstract public void setTextAppearance(TextView textView, int styleResourceId);

    abstract public void setForeground(View view, Drawable drawable);

    abstract public void setBackground(View view, Drawable drawable);

    abstract public void setAdapterToAbsList(AbsListView absListView,
                                             ListAdapter adapter);

    abstract public void setChoiceModeOnAbsList(AbsListView absListView,
                                                int choiceMethod);

    abstract public void setItemCheckedOnAbsList(AbsListView absListView,
                                                 int position,
                                                 boolean value);

    abstract public SparseBooleanArray getCheckedItemPositions(AbsListView absListView);

    abstract public void animateViewAway(View view);

    abstract public void restoreViewAfterAnimatedAway(View view);

    abstract public void setTranslationY(View view, float y);

    abstract public float getTranslationY(View view);

    abstract public void setAllCaps(TextView view, boolean allCaps);

    abstract public float getY(View targetView);

    abstract public void setPivotY(View view, float y);

    abstract public void setScaleY(View view, float scale);

    abstract public void animateSetScaleY(View view, float scaleY);

    abstract public void animateFabOut(View fab);

    abstract public void animateFabIn(View fab);

    abstract public void collapseActionView(MenuItem searchMenu);

    abstract public void prepareSearchView(Activity activity, MenuItem searchMenu);

    abstract public void showPopupMenu(Fragment f, View v, PopupMenuCallbacks callbacks, int itemPosition);

    abstract public void cancelAnimation(View currentAnimatedView);

    /**
     * Callbacks a caller supplies to showPopupMenu. In the V14 implementation, the item position
     * given to showPopupMenu reaches createPopupMenu as viewId, and menu clicks are forwarded to
     * onPopupMenuItemSelected.
     */
    public interface PopupMenuCallbacks {
        boolean hasMenuItems(int viewId);
        void createPopupMenu(Menu menu, int viewId);
        boolean onPopupMenuItemSelected(MenuItem menuItem);
    }

}
