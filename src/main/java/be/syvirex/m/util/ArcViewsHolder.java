/*
 * Binds an ArcNode into a row with a title and a count: plain nodes show only the title, and
 * suggestions also show the node's count. The subtitle and count are hidden on every fill, so a
 * reused holder always starts from the same state.
 */
package be.syvirex.m.util;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import be.syvirex.m.R;

import nl.brisabex.android.capi.ArcNode;

public class ArcViewsHolder {
    public final TextView titleView;
    public final TextView subTitleView;
    public final TextView countView;
    public final TextView iconView;
    public final Resources resources;

    public ArcViewsHolder(View rootView) {
        this.titleView = (TextView) rootView.findViewById(R.id.itemName);
        this.subTitleView = (TextView) rootView.findViewById(R.id.itemSubName);
        this.countView = (TextView) rootView.findViewById(R.id.count);
        this.iconView = (TextView) rootView.findViewById(R.id.icon);
        this.resources = rootView.getResources();
    }

    /**
     * Fills in title and hides extra info
     * @param arcNode the node to show
     */
    public void fillWithArcNode(ArcNode arcNode) {
        titleView.setText(arcNode.title);
        subTitleView.setVisibility(View.GONE);
        //noinspection ResourceType
        countView.setVisibility(View.GONE);
    }

    /**
     * Fills in the node info as a suggestion.
     * @param suggestion the node to suggest
     */
    public void fillWithSuggestion(ArcNode suggestion) {
        // Reuses the plain fill, which hides the count, then shows the count again with the
        // suggestion's value.
        fillWithArcNode(suggestion);

        countView.setText(String.valueOf(suggestion.count));
        countView.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a non-empty title, because charAt(0) throws on an empty string; the background colour
     * comes from getIconColorByTitle.
     */
    private void setIcon(String title) {
        String firstLetter = String.valueOf(title.charAt(0));
        iconView.setText(firstLetter);
        int color = resources.getColor(getIconColorByTitle(title));
        iconView.setBackgroundColor(color);
        iconView.setVisibility(View.GONE);
    }

    /**
     * Picks one of five colours from the title's hash. The remainder of hashCode by 5 lies in
     * -4..4, and Math.abs maps it to 0..4; this also holds for Integer.MIN_VALUE because abs is
     * applied after the modulo. Example: a hash of -7 gives -2, then 2, so c3. Equal titles always
     * get the same colour.
     */
    private int getIconColorByTitle(String name) {
        int colorId = Math.abs((name.hashCode() % 5));
        switch (colorId) {
            case 0:
                return R.color.c1;
            case 1:
                return R.color.c2;
            case 2:
                return R.color.c3;
            case 3:
                return R.color.c4;
            default:
                return R.color.c5;
        }
    }
}
