/*
 * Lists ArcNode items with an extra header row at position 0 whose text depends on the current
 * category level. The constructor copies the given list, puts the header node in front and hands
 * the result to ArrayAdapter. getView then renders every row, header included, through one
 * recycled layout and its ArcViewsHolder.
 */
package nl.brisabex.android.uielements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import be.syvirex.m.R;
import be.syvirex.m.util.ArcViewsHolder;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.capi.CategoryLevel;

/**
 * A custom array adapter that can display arcnodes that include a header
 */
public class ArcNodesAdapter extends ArrayAdapter<ArcNode> {

    private final LayoutInflater inflater;

    public ArcNodesAdapter(final Context context, final List<ArcNode> items,
                           final CategoryLevel currentCategoryLevel) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default view creation.
        super(context, 0, insertToAllItem(items, currentCategoryLevel));
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Create a fake arcnode that can be used as a header for the list
     */
    private static List<ArcNode> insertToAllItem(final List<ArcNode> items,
                                                 final CategoryLevel currentCategoryLevel) {
        // Copying into a new ArrayList leaves the caller's list unchanged, so the header exists
        // only in the adapter's copy.
        final ArrayList<ArcNode> fullList = new ArrayList<ArcNode>(items);
        // The header node carries only display text; its other two constructor arguments are null.
        final ArcNode allAdsItem = new ArcNode(retrieveHeaderText(currentCategoryLevel), null, null);
        fullList.add(0, allAdsItem);
        return fullList;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final ArcViewsHolder views;
        final View view;
        // A new row is inflated and given a holder as its tag; a recycled row reuses the holder
        // stored in its tag, so findViewById work is not repeated.
        if (convertView == null) {
            view = inflater.inflate(R.layout.arc_node_list_item, parent, false);
            views = new ArcViewsHolder(view);
            view.setTag(views);
        } else {
            view = convertView;
            views = (ArcViewsHolder) view.getTag();
        }

        // Position 0 yields the header node, so the header is filled in exactly like a normal
        // ArcNode.
        views.fillWithArcNode(getItem(position));
        return view;
    }

    private static String retrieveHeaderText(final CategoryLevel currentCategoryLevel) {
        String headerText = "";
        // The application context is used because this runs from a static helper before the
        // adapter's own context is stored.
        final Context context = MpApplication.getAppContext();
        // ROOT gets the generic text, RUBRIEK and AFDELING get text formatted with the level's
        // display name, and any other level keeps the empty string.
        switch (currentCategoryLevel.getLevel()) {
            case ROOT:
                headerText = context.getString(R.string.browse_all_ads);
                break;
            case RUBRIEK:
            case AFDELING:
                headerText = context.getString(R.string.browse_all_ads_in, currentCategoryLevel.getDisplayName());
                break;
        }
        return headerText;
    }
}
