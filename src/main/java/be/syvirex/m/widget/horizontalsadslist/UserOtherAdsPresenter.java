/*
 * Shows a user's other ads from the search session linked to their profile, capped at the widget's
 * maximum. The title carries the user name and the total count, and the widget is hidden when the
 * session has no items.
 */
package be.syvirex.m.widget.horizontalsadslist;

import be.syvirex.m.R;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.search.SearchController;
import be.syvirex.m.search.SearchSession;

import de.greenrobot.event.EventBus;

public class UserOtherAdsPresenter extends AdsFromSearchSessionPresenter {

    public UserOtherAdsPresenter(SearchController searchController, EventBus eventBus, HalContract.View view) {
        super(searchController, eventBus, view);
        // The cap is set at construction, so at most ten tiles are shown unless it is changed
        // later.
        setMaxAdsCount(UserOtherAdsWidget.MAX_ADS_COUNT);
    }

    public void setUser(UserProfileInfo user) {
        // Must be set before updateView, so that clicks and invalidation events refer to this
        // user's session.
        this.searchSessionId = user.getSearchSessionId();
        SearchSession session = searchController.getSearchSession(searchSessionId);
        updateView(session);
        view.setTitle(R.string.ads_of_user, user.getUserName(), session.getCount());
        // Hides the whole widget when the session has no items, whatever state the session is in.
        view.setVisible(!session.getItems().isEmpty());
    }

    /**
     * Not supported.
     */
    @Override
    public void refreshAds() {

    }

    @Override
    protected boolean isShowMoreVisible(SearchSession searchSession) {
        // Same rule as the base class: show more only when the total is above the cap. For
        // example, 12 ads with a cap of 10 shows the button.
        return searchSession.getCount() > maxAdsCount;
    }
}
