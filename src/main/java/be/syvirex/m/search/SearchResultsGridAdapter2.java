/*
 * Grid adapter for search results shown in a staggered grid. It reuses the parent's binding, then
 * makes items that the shared SpanPolicy marks as full-span stretch across all columns. It also
 * supplies grid layouts for ads and pending items. Save-search, inline-filter and AdSense rows get
 * a card background and padding each time they are bound, so recycled views look the same. Full
 * span takes effect only when an item's layout params belong to StaggeredGridLayoutManager, that
 * is, when the adapter is attached to that manager.
 */
package be.syvirex.m.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.core.lists.TwhBaseAdapter;
import be.syvirex.m.util.AdViewsHolder;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.Utils;

import org.jetbrains.annotations.Nullable;

class SearchResultsGridAdapter2 extends SearchResultsAdapter2 {
    private final SpanPolicy spanPolicy;

    SearchResultsGridAdapter2(Context context, int searchSessionId, PositionsCalculator positionsCalculator, SearchResultsClickListener clickListener, SpanPolicy spanPolicy) {
        super(context, searchSessionId, positionsCalculator, clickListener);
        this.spanPolicy = spanPolicy;
    }

    @Override
    public void onBindViewHolder(TwhBaseAdapter.TwhViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The item at the same adapter position decides the span, using the same policy the
        // positions calculator uses.
        final LrpListItem item = getItems().get(position);
        if (spanPolicy.isFullSpan(item)) {
            applyFullSpan(holder);
        }
    }

    private void applyFullSpan(TwhBaseAdapter.TwhViewHolder holder) {
        final ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Views managed by any other layout manager carry other params and are left unchanged.
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
        }
    }

    @Override
    @NonNull
    protected TwhBaseAdapter.TwhViewHolder newAdViewsHolder(@NonNull ViewGroup parent) {
        final View adItemView = layoutInflater.inflate(R.layout.ad_grid_item, parent, false);
        // The grid ad layout is wrapped twice: AdGridViewsHolder finds the website view, and the
        // outer holder adds the grid styling when bound.
        return new SearchResultsGridAdViewsHolder(new AdGridViewsHolder(adItemView));
    }

    @Override
    @NonNull
    protected TwhBaseAdapter.TwhViewHolder newAdSenseViewsHolder(@NonNull ViewGroup parent) {
        final View adSenseItemView = layoutInflater.inflate(R.layout.adsense_list_item, parent, false);
        return new AdSenseViewsHolder2(adSenseItemView, getSearchSession()) {
            @Override
            public void onBindViews(int position) {
                super.onBindViews(position);

                // Styling is applied on every bind, so a recycled view always gets the card
                // background. AdSense rows use zero padding, while save-search and inline-filter
                // rows use 16dp.
                setupBackgroundForFullSpanItem(itemView, R.drawable.card_background_normal);
                setupPaddingForFullSpanItem(itemView, 0);
            }
        };
    }

    @Override
    @NonNull
    protected TwhBaseAdapter.TwhViewHolder newDfpViewsHolder(@NonNull ViewGroup parent) {
        final View dfpItemView = layoutInflater.inflate(R.layout.dfp_grid_item, parent, false);
        return new DfpViewsHolder(dfpItemView, getSearchSession());
    }

    @Override
    @NonNull
    protected TwhBaseAdapter.TwhViewHolder newAdSenseWithFallbackViewsHolder(@NonNull ViewGroup parent) {
        final View adsenseItemView = layoutInflater.inflate(R.layout.adsense_with_fallback_grid_item, parent, false);
        return new AdSenseWithFallbackViewsHolder(adsenseItemView, getSearchSession());
    }

    @Override
    @NonNull
    protected TwhBaseAdapter.TwhViewHolder newSaveSearchViewsHolder(@NonNull ViewGroup parent) {
        final View saveSearchItemView = layoutInflater.inflate(R.layout.save_search_list_item, parent, false);
        return new SaveSearchViewsHolder(saveSearchItemView, getClickListener()) {
            @Override
            public void onBindViews(int position) {
                super.onBindViews(position);

                setupBackgroundForFullSpanItem(itemView, R.drawable.card_background_normal);
                setupPaddingForFullSpanItem(itemView, 16f);
            }
        };
    }

    @Override
    @NonNull
    protected TwhBaseAdapter.TwhViewHolder newInlineFilterViewsHolder(@NonNull ViewGroup parent) {
        final View inlineFilterItemView = layoutInflater.inflate(R.layout.inline_filter_list_item, parent, false);
        return new InlineFilterViewsHolder(inlineFilterItemView, getClickListener()) {
            @Override
            public void onBindViews(int position) {
                super.onBindViews(position);

                setupBackgroundForFullSpanItem(itemView, R.drawable.card_background_normal);
                setupPaddingForFullSpanItem(itemView, 16f);
            }
        };
    }

    @Override
    protected int getPendingItemLayout() {
        return R.layout.pending_grid_item;
    }

    private static class AdGridViewsHolder extends AdViewsHolder {
        private final TextView icasWebsiteView;

        AdGridViewsHolder(View rootView) {
            super(rootView);
            // The website view is looked up by id and returned by getIcasWebsiteView, which is
            // marked nullable for layouts without that view.
            icasWebsiteView = (TextView) rootView.findViewById(R.id.website);
        }

        @Nullable
        @Override
        protected TextView getIcasWebsiteView() {
            return icasWebsiteView;
        }
    }

    private class SearchResultsGridAdViewsHolder extends SearchResultsAdViewsHolder {
        SearchResultsGridAdViewsHolder(AdViewsHolder views) {
            super(views);
        }

        @Override
        public void onBindViews(int position) {
            // After the parent binds the ad, a touch-feedback foreground and a card background are
            // added to its root view.
            super.onBindViews(position);

            final Context context = adViewsHolder.rootView.getContext();
            final Drawable foreground = ResourcesCompat.getDrawable(
                    context.getResources(), R.drawable.transparent_with_feedback, context.getTheme());
            MpApplication.getPlatformUtils().setForeground(adViewsHolder.rootView, foreground);
            adViewsHolder.rootView.setBackgroundResource(R.drawable.card_background_normal);
        }
    }

    private void setupBackgroundForFullSpanItem(View itemView, int resid) {
        itemView.setBackgroundResource(resid);
    }

    private void setupPaddingForFullSpanItem(View itemView, float paddingDp) {
        // The dp value is converted to pixels for the screen density, so 16dp at a density of 2
        // gives 32px on each side.
        final int paddingPixels = Utils.convertDpToPixelInt(paddingDp);
        itemView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
    }
}
