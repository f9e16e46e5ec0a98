/*
 * Narrows the base fragment to layouts whose list is a ListView, and rejects a GridView, which the
 * base class allows. It also looks up an optional shadow view below the list and hides it after
 * each UI state update unless a subclass sets the visibility flag. Item clicks are shifted past
 * the list's header views before they reach the position-based onItemClick.
 */
package be.syvirex.m.fragments.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.syvirex.m.R;
import be.syvirex.m.util.UiUtils;

/** Base class for fragments that display ListItems in a ListView.  */
public abstract class BaseListFragment extends BaseAbsListFragment {
    protected View shadowBelowList;
    /**
     * Subclasses set this, for example from a resource after onCreateView. While it is false,
     * every updateUiState call hides the shadow; this class never makes the shadow visible.
     */
    protected boolean shadowBelowListShouldBeVisible;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        if (!(absListView instanceof ListView)) {
            throw new IllegalArgumentException("ListView not found in layout");
        }
        // Kept as a typed ListView so that header counts and getListView need no cast.
        listView = (ListView) absListView;
        shadowBelowList = superView.findViewById(R.id.shadow_below_list);
        return superView;
    }

    @Override
    protected void updateUiState() {
        super.updateUiState();
        if (!shadowBelowListShouldBeVisible)
            UiUtils.setVisibility(shadowBelowList, View.GONE);
    }

    @Override
    protected void onBeforeAdapterSet(LayoutInflater inflater, View rootView) {
        if (getHeaderLayoutId() != -1 && absListView instanceof ListView) {
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If fragment has a header at position 0, then substract those from position
        int headerViewsCount = listView.getHeaderViewsCount();
        // Example: with one header view, a click at adapter position 3 becomes onItemClick(2), and
        // a click on the header itself becomes -1.
        onItemClick(position - headerViewsCount);
    }

    /**
     * -1 means no header; subclasses override this to supply a layout.
     */
    protected int getHeaderLayoutId() {
        return -1;
    }

    public ListView getListView() {
        return listView;
    }
}
