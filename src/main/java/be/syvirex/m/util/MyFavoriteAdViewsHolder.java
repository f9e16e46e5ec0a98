/*
 * Binds a favorite-ad list row using only the fields shared by every AdViewsHolder; unlike the
 * bids row, no extra lines are set here.
 */
package be.syvirex.m.util;

import android.view.View;

import nl.brisabex.android.datamodel.Ad;

/**
 * UI elements holder for my favorite ads list items.
 */
public class MyFavoriteAdViewsHolder extends AdViewsHolder {

    public MyFavoriteAdViewsHolder(View formerBind) {
        super(formerBind);
    }

    public void fillWithMyFavoriteAd(Ad ad,
                         int idx,
                         int count,
                         AdViewsHolder.OnOverflowMenuClickListener onOverflowMenuClickListener) {
        super.fillCommonFields(ad, idx, onOverflowMenuClickListener);
    }
}
