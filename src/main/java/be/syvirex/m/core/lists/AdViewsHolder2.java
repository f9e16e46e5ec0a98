package be.syvirex.m.core.lists;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import be.syvirex.m.util.AdViewsHolder;

import nl.brisabex.android.datamodel.Ad;

/**
 * Base class for a {@link android.support.v7.widget.RecyclerView.ViewHolder} that displays an {@link Ad} and can
 * send a callback when the Ad is clicked
 */
public abstract class AdViewsHolder2 extends TwhBaseAdapter.TwhViewHolder<Ad> {
    protected final AdViewsHolder adViewsHolder;
    private final OnAdClickListener onAdClickListener;

    protected AdViewsHolder2(AdViewsHolder adViewsHolder) {
        super(adViewsHolder.rootView);
        this.adViewsHolder = adViewsHolder;
        // This runs inside the base constructor, before any subclass field initialisers.
        // Implementations must not depend on their own instance fields. The listener is read once
        // and kept for the holder's lifetime.
        onAdClickListener = getOnAdClickListener();
    }


    protected AdViewsHolder2(View itemView) {
        this(new AdViewsHolder(itemView));
    }


    @Override
    public void onBindViews(final int position) {
        Ad ad = getItem(position);
        adViewsHolder.fillWithAd(ad, position, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAdClickListener != null) {
                    // The adapter position is read at click time rather than using the bound
                    // position, because the item may have moved since binding. A removed item
                    // reports NO_POSITION and the click is dropped.
                    final int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // Send a click event only if we know the position
                        onAdClickListener.onAdClick(adapterPosition);
                    }
                }
            }
        });
    }

    protected abstract OnAdClickListener getOnAdClickListener();

    public interface OnAdClickListener {
        void onAdClick(int pos);
    }
}
