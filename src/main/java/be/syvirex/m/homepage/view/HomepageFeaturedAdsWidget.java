/*
 * A horizontal ads list for the homepage featured ads. Its only addition to the base class is
 * supplying a presenter wired to the application-wide search controller, event bus and settings,
 * using the featured-ads preview search.
 */
package be.syvirex.m.homepage.view;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;

import be.syvirex.m.search.SearchParams;
import be.syvirex.m.widget.horizontalsadslist.HalContract;
import be.syvirex.m.widget.horizontalsadslist.HorizontalAdsList;

import nl.brisabex.android.MpApplication;

public class HomepageFeaturedAdsWidget extends HorizontalAdsList {

    /**
     * The most ads the presenter asks for (setMaxAdsCount).
     */
    public static final int MAX_ADS_COUNT = 10;

    public HomepageFeaturedAdsWidget(@NonNull Context context) {
        super(context);
    }

    public HomepageFeaturedAdsWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomepageFeaturedAdsWidget(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HomepageFeaturedAdsWidget(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected HalContract.Presenter newPresenter() {
        return new HomepageFeaturedAdsPresenter(
                MpApplication.getSearchController(),
                SearchParams.homepageFeaturedAdsPreview(),
                MpApplication.getEventBus(),
                MpApplication.getSettings(),
                this);
    }
}
