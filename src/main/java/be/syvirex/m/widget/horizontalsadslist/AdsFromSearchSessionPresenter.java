/*
 * Base presenter for horizontal ad lists fed by a SearchSession. It maps the session's state to a
 * spinner, an error, an empty message or a capped list of ads on the view, and turns clicks into
 * view calls that carry the session id. It listens on the EventBus between onStart and onStop, and
 * redraws only when an invalidation names its own session. Subclasses set searchSessionId and
 * supply refreshAds.
 */
package be.syvirex.m.widget.horizontalsadslist;

import be.syvirex.m.search.SearchController;
import be.syvirex.m.search.SearchSession;

import com.ebay.ecg.mobile.common.android.util.Lists;

import de.greenrobot.event.EventBus;

import java.util.List;

import nl.brisabex.android.datamodel.Ad;

public abstract class AdsFromSearchSessionPresenter implements HalContract.Presenter {

    protected HalContract.View view;
    protected HalContract.View.Listener listener;
    private final EventBus eventBus;
    protected final SearchController searchController;
    /**
     * Stays 0 until a subclass assigns it. It tags clicks and filters invalidation events.
     */
    protected int searchSessionId;
    /**
     * Unbounded by default, so every loaded item is shown until setMaxAdsCount lowers the cap.
     */
    protected int maxAdsCount = Integer.MAX_VALUE;

    public AdsFromSearchSessionPresenter(SearchController searchController, EventBus eventBus, HalContract.View view) {
        this.searchController = searchController;
        this.eventBus = eventBus;
        this.view = view;
    }

    public void updateView(SearchSession searchSession) {
        switch(searchSession.getState()) {
            case NEW:
            case LOADING:
                view.showLoadingSpinner();
                break;

            case ERROR:
                view.showError(searchSession.getUserFriendlyErrorMessage());
                break;

            case LOADED:
                if(searchSession.getItems().isEmpty()) {
                    view.showEmptyMessage();
                } else {
                    // Copies at most maxAdsCount items. With 25 items and a cap of 10, the view
                    // receives the first 10.
                    List<Ad> ads = Lists.newArrayList(searchSession.getItems(), maxAdsCount);
                    view.showAds(ads);
                    // The show-more button is added after showAds so that the view can attach it
                    // to the last ad just drawn.
                    if(isShowMoreVisible(searchSession)) {
                        view.showShowMoreButton();
                    }
                }
                break;

            // Any other state leaves the view as it was.
            default:
        }
    }

    @Override
    public void onShowMoreClick() {
        view.showMoreAds(searchSessionId);
    }

    @Override
    public void onAdClick(int position) {
        view.showAd(searchSessionId, position);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void onEvent(SearchController.InvalidatedEvent event) {
        onSearchControllerInvalidated(event.searchSessionId);
    }

    protected void onSearchControllerInvalidated(int searchSessionId) {
        // Events for other sessions are ignored.
        if(this.searchSessionId == searchSessionId) {
            SearchSession searchSession = searchController.getSearchSession(searchSessionId);
            updateView(searchSession);
        }
    }

    protected boolean isShowMoreVisible(SearchSession searchSession) {
        // True only when the session has more results than are shown. A count of 11 with a cap of
        // 10 shows the button; a count of 10 does not.
        return searchSession.getCount() > maxAdsCount;
    }

    @Override
    public void setView(HalContract.View view) {
        this.view = view;
    }

    @Override
    public void setListener(HalContract.View.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setMaxAdsCount(int count) {
        this.maxAdsCount = count;
    }

    @Override
    public void onStart() {
        // Every register must be matched by onStop. While registered, the bus holds a reference to
        // this presenter.
        eventBus.register(this);
    }

    @Override
    public void onStop() {
        eventBus.unregister(this);
    }

    @Override
    public abstract void refreshAds();
}
