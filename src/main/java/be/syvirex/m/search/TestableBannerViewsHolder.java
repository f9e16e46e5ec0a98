/*
 * Abstract view holder for adapter rows that exposes a public position field, starting at -1.
 */
package be.syvirex.m.search;

import android.view.View;

import be.syvirex.m.core.lists.TwhBaseAdapter;

public abstract class TestableBannerViewsHolder extends TwhBaseAdapter.TwhViewHolder<Object> {

    public int loadCalledForPosition = -1;

    TestableBannerViewsHolder(View itemView) {
        super(itemView);
    }
}
