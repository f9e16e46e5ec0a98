/*
 * Tracks the attached list's scroll state through a listener that is added on attach and removed
 * on detach. While the list moves, onBindViewHolder binds placeholders; once the list is idle, new
 * rows get heavy views directly. When scrolling stops, the rows on screen are rebound with their
 * heavy views.
 */
package be.syvirex.m.core.lists;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * Adapter whose rows have heavy views (banners and the like): while the list scrolls a row gets
 * only their placeholders, and the heavy views are bound once the list comes to rest.
 */
public abstract class BaseAdapterWithHeavyViews extends TwhBaseAdapter {

    /**
     * Set only between attach and detach; while null, bindVisibleHeavyViews does nothing.
     */
    private RecyclerView recyclerView;
    private boolean scrolling;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView list, int newState) {
            // Dragging and settling both count as scrolling; only SCROLL_STATE_IDLE ends it.
            scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            if (!scrolling) {
                bindVisibleHeavyViews();
            }
        }
    };

    protected BaseAdapterWithHeavyViews(final Context context) {
        super(context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        super.onAttachedToRecyclerView(list);
        recyclerView = list;
        list.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView list) {
        // Removed before the reference is cleared, so no later scroll event reaches this adapter.
        list.removeOnScrollListener(scrollListener);
        recyclerView = null;
        super.onDetachedFromRecyclerView(list);
    }

    @Override
    public void onBindViewHolder(TwhViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (scrolling) {
            holder.onBindHeavyViewsPlaceholders(position);
        } else {
            holder.onBindHeavyViews(position);
        }
    }

    private void bindVisibleHeavyViews() {
        if (recyclerView == null) {
            return;
        }
        // Only views currently attached are visited; rows that scrolled off with placeholders get
        // heavy views when they are bound again.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            // Rows being removed or awaiting layout report NO_POSITION and are skipped.
            int position = holder.getAdapterPosition();
            if (holder instanceof TwhViewHolder && position != RecyclerView.NO_POSITION) {
                ((TwhViewHolder) holder).onBindHeavyViews(position);
            }
        }
    }
}
