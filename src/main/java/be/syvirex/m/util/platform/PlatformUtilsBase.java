/*
 * Lowest-level implementation, used below API 11 and inherited by every newer level. It reports
 * the device as low-end and replaces animations with direct visibility changes or no-ops. Adapter
 * and choice calls reach the list by casting to ListView or GridView. Popup menus become context
 * menus, with the item position stored in the view tag.
 */
package be.syvirex.m.util.platform;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

class PlatformUtilsBase extends PlatformUtils {

    @Override
    public boolean isLowEndDevice() {
        // Devices on API 11 to 13 also get true, because V11 inherits this method. V14 and later
        // override it with false.
        return true;
    }

    @Override
    public void setTextAppearance(TextView textView, int styleResourceId) {
        // Uses the Context-taking form of setTextAppearance; V23 overrides this with the
        // single-argument form.
        textView.setTextAppearance(textView.getContext(), styleResourceId);
    }

    @Override
    public void setForeground(View view, Drawable drawable) {
        // no foreground support available
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(View view, Drawable drawable) {
        // Uses the deprecated setter for old levels; V16 switches to setBackground.
        view.setBackgroundDrawable(drawable);
    }

    @Override
    public void setAdapterToAbsList(AbsListView absListView,
                                       ListAdapter adapter) {
        // A view that is neither ListView nor GridView is left unchanged, since both checks fail.
        if (isListView(absListView)) {
            ((ListView)absListView).setAdapter(adapter);
        }
        if (isGridView(absListView)) {
            ((GridView)absListView).setAdapter(adapter);
        }
    }

    @Override
    public void setChoiceModeOnAbsList(AbsListView absListView,
                                          int choiceMethod) {
        if (isListView(absListView)) {
            ((ListView)absListView).setChoiceMode(choiceMethod);
        }
        if (isGridView(absListView)) {
            ((GridView)absListView).setChoiceMode(choiceMethod);
        }
    }

    @Override
    public void setItemCheckedOnAbsList(AbsListView absListView,
                                           int position,
                                           boolean value) {
        if (isListView(absListView)) {
            ((ListView)absListView).setItemChecked(position, value);
        }
        if (isGridView(absListView)) {
            ((GridView)absListView).setItemChecked(position, value);
        }
    }

    @Override
    public SparseBooleanArray getCheckedItemPositions(AbsListView absListView) {
        // Starts as null, so an AbsListView of another kind, or a list that returns null, falls
        // through to the empty array.
        SparseBooleanArray checkedPositions = null;
        if (isListView(absListView)) {
            checkedPositions = ((ListView)absListView).getCheckedItemPositions();
        }
        if (isGridView(absListView)) {
            checkedPositions = ((GridView)absListView).getCheckedItemPositions();
        }
        if (checkedPositions != null) {
            return checkedPositions;
        }

        // At this level callers always get a non-null array. V11 returns the list's own result
        // without this fallback.
        return new SparseBooleanArray(0);
    }

    @Override
    public void animateViewAway(View view) {
        // INVISIBLE keeps the view's space in the layout, so surrounding views do not shift.
        // restoreViewAfterAnimatedAway makes it VISIBLE again.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void restoreViewAfterAnimatedAway(View view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTranslationY(View view, float y) {
        // no animations available
    }

    @Override
    public float getTranslationY(View view) {
        // Always zero, because setTranslationY does nothing at this level, which keeps the pair
        // consistent.
        return 0;
    }

    @Override
    public void setAllCaps(TextView view, boolean allCaps) {
        // all caps not supported here
    }

    @Override
    public float getY(View targetView) {
        // getTop is the position within the parent without any translation, which matches the zero
        // translation reported above.
        return targetView.getTop();
    }

    @Override
    public void setPivotY(View view, float y) {
        // no scaling effects
    }

    @Override
    public void setScaleY(View view, float scale) {
        // no scaling effects
    }

    @Override
    public void animateSetScaleY(View view, float scaleY) {
        // no animations available
    }

    @Override
    public void animateFabOut(View fab) {
        // no animations available
    }

    @Override
    public void animateFabIn(View fab) {
        // no animations available
    }

    @Override
    public void collapseActionView(MenuItem searchMenu) {
        // you cannot collapse a menu item before Android 4.0
    }

    @Override
    public void prepareSearchView(Activity activity, MenuItem searchMenuItem) {
        // no action view available
    }

    @Override
    public void showPopupMenu(Fragment f, final View v, final PopupMenuCallbacks callbacks, int itemPosition) {
        // Registering lets the fragment receive the context menu. The position goes into the view
        // tag so a context-menu handler can read it from there. The callbacks are not used on this
        // path.
        f.registerForContextMenu(v);
        v.setTag(itemPosition);
        v.showContextMenu();
    }

    @Override
    public void cancelAnimation(View currentAnimatedView) {
        // no animations
    }

    private boolean isListView(AbsListView absListView) {
        return absListView instanceof ListView;
    }

    private boolean isGridView(AbsListView absListView) {
        return absListView instanceof GridView;
    }
}
