/*
 * Shows one picture per feature in a swipeable pager, with a page indicator kept in step. The
 * child layout is inflated in onFinishInflate, so setFeatures and showPictureFor only work after
 * inflation. showPictureFor also needs setFeatures first, because it reads the stored list. Each
 * setFeatures call installs a fresh adapter that reads the shared features field.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import be.syvirex.m.R;
import be.syvirex.m.features.Feature;
import be.syvirex.m.fragments.AdFeaturePictureFragment;

import nl.brisabex.android.datamodel.Features;
import nl.brisabex.android.uielements.PageControl;

public class AdFeaturesPicturesView extends FrameLayout implements ViewPager.OnPageChangeListener {

    private Features features;
    private int adapterGeneration;
    private ViewPager pager;
    private PageControl pageIndicator;

    public AdFeaturesPicturesView(Context context) {
        super(context);
    }

    public AdFeaturesPicturesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdFeaturesPicturesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdFeaturesPicturesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.widget_ad_features_pictures, this);
        pager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (PageControl) findViewById(R.id.page_indicator);
        pager.addOnPageChangeListener(this);
    }

    public void setFeatures(Features features, FragmentManager fragmentManager) {
        // Stored before the adapter is created because the adapter reads this field for its count
        // and items.
        this.features = features;
        pager.setAdapter(new FeaturePicturesAdapter(fragmentManager));
        pageIndicator.setPageCount(features.size());
        pageIndicator.setCurrentPage(0);
    }

    public void showPictureFor(Feature feature) {
        // Every feature whose group matches moves the pager, so the last match decides the page
        // shown.
        for (int index = 0; index < features.size(); index++) {
            if (features.get(index).getGroup() == feature.getGroup()) {
                pager.setCurrentItem(index);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the indicator in step whether the user swipes or showPictureFor changes the page.
        pageIndicator.setCurrentPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class FeaturePicturesAdapter extends FragmentPagerAdapter {
        /**
         * Each adapter takes the next generation number from the enclosing view, so adapters
         * created by later setFeatures calls get different numbers.
         */
        private final long generation = adapterGeneration++;

        FeaturePicturesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return AdFeaturePictureFragment.forFeature(features.get(position));
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter reuses fragments by item id, so putting the generation in the
            // high 32 bits keeps a new adapter from getting fragments made for old features;
            // generation 1, position 2 gives 4294967298.
            return (generation << 32) + position;
        }

        @Override
        public int getCount() {
            return features.size();
        }
    }

    public static class StartTopUpCallRequestEvent {
    }
}
