/*
 * Drives the homepage featured-ads strip, starting from the search session whose id is persisted
 * in settings. refreshAds starts a new search while the old results stay on screen. When
 * onSearchControllerInvalidated reports the new session, it replaces the old one, the old session
 * is removed from the controller, and the new id is persisted so the next presenter shows it.
 */
package be.syvirex.m.homepage.view;

import be.syvirex.m.R;
import be.syvirex.m.ShSettings;
import be.syvirex.m.search.SearchController;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.widget.horizontalsadslist.AdsFromSearchSessionPresenter;
import be.syvirex.m.widget.horizontalsadslist.HalContract;

import de.greenrobot.event.EventBus;

public class HomepageFeaturedAdsPresenter extends AdsFromSearchSessionPresenter
{
    private final SearchParams homepageFeaturedAdsPreviewParams;
    private final ShSettings settings;

    /**
     * Id of the search started by refreshAds. It is -1 before any refresh and -2 once the started
     * session has been adopted.
     */
    private int searchSessionInProgressId = -1;
    
    public HomepageFeaturedAdsPresenter(
            SearchController searchController, 
            SearchParams homepageFeaturedAdsPreviewParams,
            EventBus eventBus,
            ShSettings settings,
            HalContract.View view) {
        super(searchController, eventBus, view);

        this.homepageFeaturedAdsPreviewParams = homepageFeaturedAdsPreviewParams;
        this.settings = settings;

        searchSessionId = settings.getHomepageFeaturedAdsSearchSessionId();

        setMaxAdsCount(HomepageFeaturedAdsWidget.MAX_ADS_COUNT);

        view.setTitle(R.string.homepage_ads);

        updateView(searchController.getSearchSession(searchSessionId));
    }
    
    @Override
    public void refreshAds() 
    {
        searchSessionInProgressId = searchController.startNewSearch(this.homepageFeaturedAdsPreviewParams);
    }
    
    @Override
    protected boolean isShowMoreVisible(SearchSession searchSession) {
        return true;
    }
    
    @Override
    protected void onSearchControllerInvalidated(int invalidatedSessionId) 
    {
        if (searchSessionId == invalidatedSessionId || searchSessionInProgressId == invalidatedSessionId) 
        {
            // Only the first invalidation of the in-progress session swaps it in. Later updates
            // match searchSessionId and just redraw.
            if(searchSessionInProgressId == invalidatedSessionId) {
                searchController.removeSearchSession(searchSessionId);
                searchSessionId = invalidatedSessionId;
                searchSessionInProgressId = -2;
                settings.putHomepageFeaturedAdsSearchSessionId(searchSessionId);
            }
            updateView(searchController.getSearchSession(invalidatedSessionId));
        }
    }
}
