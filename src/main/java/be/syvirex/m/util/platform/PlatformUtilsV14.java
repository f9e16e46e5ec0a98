/*
 * For API 14 and later, adds real animations, scaling, translation, all-caps, collapsible action
 * views, PopupMenu and SearchView setup, and reports the device as not low-end. Animations run
 * through the view's property animator, so cancelAnimation stops whichever one is running on that
 * view. animateViewAway and restoreViewAfterAnimatedAway work as a pair: the first doubles the
 * size while fading out, and the second resets scale and alpha to 1.
 */
package be.syvirex.m.util.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupMenu;
import android.widget.TextView;

@TargetApi(14)
public class PlatformUtilsV14 extends PlatformUtilsV11 {

    /**
     * Package-private constructor, so instances come from PlatformUtils.newInstance or from
     * subclasses.
     */
    PlatformUtilsV14() {}

    @Override
    public void collapseActionView(MenuItem searchMenu) {
        searchMenu.collapseActionView();
    }

    @Override
    public void animateFabIn(View fab) {
        // Slides back to translationY 0 over 250 ms, undoing animateFabOut.
        fab.animate().translationY(0)
                .setDuration(250L)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    @Override
    public void animateFabOut(View fab) {
        // Slides down by the view's own height. For example, a 56-pixel-high button moves 56
        // pixels, so its top ends where its bottom was. Before layout the height is 0, so the call
        // then has no visible effect.
        fab.animate()
            .translationY(fab.getHeight())
            .setDuration(250L)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }

    @Override
    public float getTranslationY(View view) {
        return view.getTranslationY();
    }

    @Override
    public boolean isLowEndDevice() {
        return false;
    }

    @Override
    public void animateSetScaleY(View view, float scaleY) {
        view.animate()
                .scaleY(scaleY)
                .setInterpolator(new DecelerateInterpolator(2f))
                .setDuration(250L)
                .start();
    }

    @Override
    public void setScaleY(View view, float scale) {
        view.setScaleY(scale);
    }

    @Override
    public void setPivotY(View view, float y) {
        view.setPivotY(y);
    }

    @Override
    public void animateViewAway(View view) {
        // Unlike the base, this leaves visibility unchanged. The view ends fully transparent, so
        // restoreViewAfterAnimatedAway is what shows it again.
        view.animate()
                .scaleX(2f)
                .scaleY(2f)
                .alpha(0f)
                .setDuration(150L)
                .start();
    }

    @Override
    public void restoreViewAfterAnimatedAway(View view) {
        // Resets the properties instantly and does not stop a running animation; cancelAnimation
        // does that.
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setAlpha(1f);
    }

    @Override
    public void cancelAnimation(View currentAnimatedView) {
        currentAnimatedView.animate().cancel();
    }

    @Override
    public void setTranslationY(View view, float y) {
        view.setTranslationY(y);
    }

    @Override
    public void setAllCaps(TextView view, boolean allCaps) {
        view.setAllCaps(allCaps);
    }

    @Override
    public float getY(View targetView) {
        return targetView.getY();
    }

    @Override
    public void showPopupMenu(Fragment f, final View v, final PopupMenuCallbacks callbacks, final int itemPosition) {
        final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        // itemPosition is passed in the viewId slot, so the callbacks build the menu from the list
        // position.
        callbacks.createPopupMenu(popupMenu.getMenu(), itemPosition);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The callback's return value tells the popup whether the click was handled.
                return callbacks.onPopupMenuItemSelected(menuItem);
            }
        });
        popupMenu.show();
    }

    @Override
    public void prepareSearchView(Activity activity, MenuItem searchMenuItem) {
        SearchManager searchManager
                = (SearchManager)activity.getSystemService(Context.SEARCH_SERVICE);

        // The action view is cast to the support SearchView, so any other type throws
        // ClassCastException. Searchable info is looked up for this activity's own component.
        SearchView searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setQueryRefinementEnabled(false);
    }
}
