/*
 * Specialises the ListView fragment for lists of ads: it applies the shared ad-list styling and
 * reads from a boolean resource whether the shadow below the list stays visible. It also declares
 * a value event that carries a clicked menu item id together with a tag.
 */
package be.syvirex.m.fragments.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import be.syvirex.m.R;
import be.syvirex.m.util.UiUtils;

/** Base class for fragments that display ads in a ListView.  */
public abstract class BaseListOfAdsFragment extends BaseListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Set after the parent's onCreateView returns, so the value comes from a resource that can
        // differ by configuration.
        shadowBelowListShouldBeVisible = getResources().getBoolean(R.bool.shadow_below_list_of_ads_visible);
        return rootView;
    }

    @Override
    protected void styleAbsListView(AbsListView absListView) {
        super.styleAbsListView(absListView);
        // styleAbsListView is called inside the base class's onCreateView before BaseListFragment
        // checks for a ListView, so a GridView layout fails at this cast.
        UiUtils.styleListOfAds((ListView) absListView);
    }

    /**
     * Immutable pair: both fields are final and are set only by the constructor.
     */
    public static class ActionMenuItemClickedEvent {
        public final int menuItemId;
        public final String tag;

        public ActionMenuItemClickedEvent(int menuItemId, String tag) {
            this.menuItemId = menuItemId;
            this.tag = tag;
        }
    }
}
