/*
 * Shows a fixed default drawable in the thumbnail, preview and normal image views while the list
 * is flinging, instead of loading the ad's image. When the list is not flinging, it loads images
 * the way the parent holder does. Subclasses report whether flinging is under way, and they can
 * call fillHeavyViews to load the real image afterwards.
 */
package be.syvirex.m.fragments.list;

import android.view.View;
import android.widget.ImageView;

import be.syvirex.m.R;
import be.syvirex.m.util.AdViewsHolder;

import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.Nullable;

/** Views holder that can be subclassed for views that start heavy tasks */
abstract class AdWithHeavyViewsHolder extends AdViewsHolder {
    AdWithHeavyViewsHolder(View rootView) {
        super(rootView);
    }

    /**
     * Calls the parent's fillImage directly and skips the fling check in the override below, so
     * the real image loads even during a fling.
     */
    protected void fillHeavyViews(int position, Ad ad) {
        super.fillImage(ad);
    }

    protected abstract boolean isScrollViewFlinging();

    @Override
    protected void fillImage(Ad ad) {
        // Each of the three views may be absent from a given row layout, which is why the helper
        // tolerates null.
        if (isScrollViewFlinging()) {
            setImageResource(listThumbImageView, R.drawable.photo_default_small);
            setImageResource(previewImageView, R.drawable.photo_default_small);
            setImageResource(normalImageView, R.drawable.photo_default_small);
        } else {
            super.fillImage(ad);
        }
    }

    private void setImageResource(@Nullable ImageView imageView, int image) {
        if (imageView != null) imageView.setImageResource(image);
    }
}
