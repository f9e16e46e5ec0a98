/*
 * Abstract horizontal strip of ad tiles with a title, a loading view and an error text, whose
 * display state is set by a presenter that a subclass creates in newPresenter. Construction
 * inflates the layout and reads the styled attributes. onFinishInflate then finds the child views,
 * applies the title appearance and side padding, and creates the presenter. Each ad gets its own
 * tile and holder. Tile clicks go to the presenter and come back through showAd or showMoreAds to
 * the Listener.
 */
package be.syvirex.m.widget.horizontalsadslist;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.core.lists.AdViewsHolder2;
import be.syvirex.m.util.UiUtils;
import be.syvirex.m.util.platform.PlatformUtils;

import java.util.List;

import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

public abstract class HorizontalAdsList extends FrameLayout implements HalContract.View {
    /**
     * Read from the attributes, with defaults of white text on the brand color. Applied to the
     * price label of every tile.
     */
    private int priceTextColor;
    private int priceBackgroundColor;
    /**
     * A pixel inset added on both sides of the ad row and on the left of the title, so the title
     * lines up with the first tile.
     */
    private int adsLeftRightPadding;
    protected HalContract.Presenter presenter;
    private ViewGroup adsContainer;
    private TextView titleView;
    private TextView errorView;
    private View waitingView;
    private LayoutInflater inflater;
    /**
     * Set to -1 when the attribute set lacks it. With no attribute set at all it keeps its default
     * of 0, because updateAttributes runs only for a non-null set.
     */
    private int titleTextAppearanceResId;
    private HalContract.View.Listener listener;

    public HorizontalAdsList(@NonNull Context context) {
        super(context);
        init(null);
    }

    public HorizontalAdsList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public HorizontalAdsList(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public HorizontalAdsList(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Subclasses that override this must call through, so the layout is inflated and the
     * attributes are read before onFinishInflate uses them.
     */
    protected void init(AttributeSet attrs) {
        inflater = LayoutInflater.from(getContext());
        inflate(getContext(), R.layout.widget_horizontal_ads_list, this);
        if(attrs != null) {
            updateAttributes(attrs);
        }
    }

    @Override
    protected void onFinishInflate() {
        // Android calls this after the constructor once the view has been inflated from XML. Until
        // then the child fields and the presenter are null.
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.hal_title);
        errorView = (TextView) findViewById(R.id.hal_error_view);
        waitingView = findViewById(R.id.hal_waiting_view);
        adsContainer = (ViewGroup) findViewById(R.id.hal_ads);

        // inflate style and add more padding
        if(titleTextAppearanceResId != -1) {
            PlatformUtils.newInstance().setTextAppearance(titleView, titleTextAppearanceResId);
        }

        // Only the left padding grows; the title keeps its own top, right and bottom padding.
        titleView.setPadding(titleView.getPaddingLeft() + this.adsLeftRightPadding,
                titleView.getPaddingTop(),
                titleView.getPaddingRight(),
                titleView.getPaddingBottom());

        // With clipping to padding turned off, tiles draw into the padded margins instead of being
        // cut at the inset.
        adsContainer.setPadding(this.adsLeftRightPadding, 0, this.adsLeftRightPadding, 0);
        adsContainer.setClipToPadding(false);

        // Created last, once the child views and padding are in place.
        presenter = newPresenter();
    }

    public void onStart() {
        presenter.onStart();
    }

    public void onStop() {
        presenter.onStop();
    }

    public void refreshAds() {
        presenter.refreshAds();
    }

    @Override
    public void setTitle(int resId, Object... args) {
        // Formats the resource with args. A pattern holding a name and a count gets both filled
        // in.
        String title = titleView.getResources().getString(resId, args);
        titleView.setText(title);
    }

    @Override
    public void setMaxAdsCount(int maxCount) {
        presenter.setMaxAdsCount(maxCount);
    }

    @Override
    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void showAds(List<Ad> ads) {
        // Each state method sets the visibility of all three parts (ads, spinner and error text),
        // so after any of these calls only one is visible.
        adsContainer.setVisibility(VISIBLE);
        waitingView.setVisibility(GONE);
        errorView.setVisibility(GONE);

        // Rebuilding each time drops the previous ads and any show-more button from the last load.
        adsContainer.removeAllViews();
        //noinspection ForLoopReplaceableByForEach
        for(int i = 0; i < ads.size(); i++) {
            // Passing false for attach returns the tile itself, so the holder can be tagged on it
            // before it is added.
            View adView = inflater.inflate(R.layout.ad_96dp_full_picture_grid_item, adsContainer, false);

            HalAdViewsHolder viewsHolder = new HalAdViewsHolder(adView, ads.get(i));
            viewsHolder.onBindViews(i);
            // The tag lets showShowMoreButton find the holder of the last tile later.
            adView.setTag(viewsHolder);

            adsContainer.addView(adView);
        }
    }

    @Override
    public void showShowMoreButton() {
        // With no tiles the index is -1 and nothing happens.
        int lastChildIndex = adsContainer.getChildCount() - 1;
        if(lastChildIndex >= 0) {
            Object lastAdViewHolder = adsContainer.getChildAt(lastChildIndex).getTag();
            if(lastAdViewHolder instanceof HalAdViewsHolder) {
                ((HalAdViewsHolder) lastAdViewHolder).showShowMoreButton();
            }
        }
    }

    @Override
    public void showError(int userFriendlyErrorMessage) {
        // Uses the empty state's visibility, then replaces its blank placeholder text with the
        // message.
        showEmptyMessage();
        errorView.setText(userFriendlyErrorMessage);
    }

    @Override
    public void showLoadingSpinner() {
        adsContainer.setVisibility(GONE);
        waitingView.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
    }

    @Override
    public void showEmptyMessage() {
        // set a ' ' in case of no message
        errorView.setText(" ");
        adsContainer.setVisibility(GONE);
        waitingView.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
    }

    private void updateAttributes(AttributeSet attrs) {
        // Get attributes.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalAdsList, 0, 0);
        try {
            // Each read falls back to its default when the attribute is absent.
            titleTextAppearanceResId = a.getResourceId(3, -1);
            adsLeftRightPadding = a.getDimensionPixelSize(0, 0);
            priceBackgroundColor = a.getColor(1, getResources().getColor(R.color.syvirex_brand));
            priceTextColor = a.getColor(2, getResources().getColor(R.color.white));
        } finally {
            // recycle runs in finally, so the TypedArray is returned even if a read throws.
            a.recycle();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(int searchSessionId, int position) {
        // With no listener, ad clicks go nowhere.
        if(listener != null) {
            listener.onAdClick(searchSessionId, position);
        }
    }

    @Override
    public void showMoreAds(int searchSessionId) {
        if(listener != null) {
            listener.onShowMoreClick(searchSessionId);
        }
    }


    /**
     * Binds one ad to one tile. getItem ignores position and returns that ad, because each holder
     * has a single item.
     */
    private class HalAdViewsHolder extends AdViewsHolder2 {
        private final Ad ad;
        private View showMoreView;

        HalAdViewsHolder(View rootView, Ad ad) {
            super(rootView);
            this.showMoreView = rootView.findViewById(R.id.show_more);
            this.ad = ad;
        }

        @NotNull
        @Override
        public Ad getItem(int position) {
            return ad;
        }

        @Override
        protected OnAdClickListener getOnAdClickListener() {
            // Clicks are handled by the listeners set in onBindViews and showShowMoreButton.
            return null;
        }

        @Override
        public void onBindViews(final int position) {
            super.onBindViews(position);
            UiUtils.setTextColor(adViewsHolder.priceView, priceTextColor);
            UiUtils.setBackgroundColor(adViewsHolder.priceView, priceBackgroundColor);
            // Every tile starts with show-more hidden. Only the last tile changes after showAds.
            showMoreView.setVisibility(GONE);
            adViewsHolder.parentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final, so the click reports the index this tile was bound with.
                    presenter.onAdClick(position);
                }
            });
        }

        private void showShowMoreButton() {
            showMoreView.setVisibility(VISIBLE);
            // Replacing the click listener makes the last tile ask for more ads instead of opening
            // its own ad.
            adViewsHolder.parentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onShowMoreClick();
                }
            });
        }
    }

    protected abstract HalContract.Presenter newPresenter();
}
