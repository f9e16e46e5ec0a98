/*
 * Feeds an expandable list with the main menu. Groups are the top-level MainMenuItem values, fixed
 * when the adapter is built, and children are looked up from the enum on every call. Group rows
 * show an icon and an expand or collapse indicator, except that INBOX and PLACE_AD show a number
 * badge on the right instead, and LOGOUT uses its own layout. Every row's tag is set to its title
 * resource id. The two badge drawables live as fields, so counts set through the update methods
 * appear on those rows whenever the rows are redrawn.
 */
package be.syvirex.m.fragments.mainmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.model.User;
import be.syvirex.m.widget.BadgeDrawable;

import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter serving root and subsequent hierarchical menu items
 */
public class MenuItemsAdapter extends BaseExpandableListAdapter {
    @NotNull
    private final LayoutInflater inflater;
    /**
     * Group positions index into this list, which follows enum declaration order minus any removed
     * entries.
     */
    @NotNull
    private final List<MainMenuItem> groups;
    /**
     * Kept across row rebuilds because every call to getGroupView inflates a new row, and the
     * count must survive that.
     */
    private BadgeDrawable chatsBadge;
    private BadgeDrawable syiBadge;

    public MenuItemsAdapter(Context context) {
        groups = MainMenuItem.getParentItems();

        final User loggedInUser = MpApplication.getInstance().getLoggedInUser();
        // Runs only at construction, so a user who logs in later does not see LOGOUT until a new
        // adapter is created. Removing it shifts no earlier positions because LOGOUT is last.
        if (loggedInUser == null) {
            groups.remove(MainMenuItem.LOGOUT);
        }

        inflater = LayoutInflater.from(context);
        chatsBadge = BadgeDrawable.withDefaultColors(context, 0);
        syiBadge = BadgeDrawable.withDefaultColors(context, 0);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Rescans the whole enum on each call rather than caching children.
        MainMenuItem parent = groups.get(groupPosition);
        return MainMenuItem.getChildItemsForParent(parent).size();
    }

    @Override
    public MainMenuItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public MainMenuItem getChild(int groupPosition, int childPosition) {
        MainMenuItem group = groups.get(groupPosition);
        return MainMenuItem.getChildItemsForParent(group).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ordinals are unique across all constants, so group and child ids never collide.
        return groups.get(groupPosition).ordinal();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).ordinal();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflated on every call. For LOGOUT this TextView is discarded in favour of the logout
        // layout.
        TextView menuItemView = (TextView) inflater.inflate(R.layout.main_menu_item, parent, false);
        View view;

        final MainMenuItem group = getGroup(groupPosition);

        final Context applicationContext = MpApplication.getAppContext();
        final String menuItemText = applicationContext.getString(group.getTitle());

        if(group == MainMenuItem.LOGOUT) {
            // The logout row gets only its tag here; its text and look come from the layout.
            view = inflater.inflate(R.layout.main_menu_logout_item, parent, false);
            view.setTag(group.getTitle());
        }else {
            final int groupIndicator = getGroupIndicator(groupPosition, isExpanded);

            // The resource-id overload treats 0 as no drawable, so items without children get no
            // right-hand indicator.
            menuItemView.setCompoundDrawablesWithIntrinsicBounds(group.getIcon(), 0, groupIndicator, 0);

            if(group == MainMenuItem.INBOX) {
                // Reads back the left icon just resolved from the resource so it can be reused
                // with the Drawable overload, which replaces the right-hand indicator with the
                // chat badge.
                Drawable groupIcon = menuItemView.getCompoundDrawables()[0];
                menuItemView.setCompoundDrawablesWithIntrinsicBounds(groupIcon, null, chatsBadge, null);
            }
            if(group == MainMenuItem.PLACE_AD) {
                Drawable groupIcon = menuItemView.getCompoundDrawables()[0];
                menuItemView.setCompoundDrawablesWithIntrinsicBounds(groupIcon, null, syiBadge, null);
            }

            menuItemView.setText(menuItemText);
            menuItemView.setTag(group.getTitle());
            view = menuItemView;
        }
        return view;
    }

    /**
     * Returns the collapse drawable when the group is expanded, the expand drawable when it is
     * collapsed, and 0 when it has no children. For example, a collapsed PERSONAL_PAGE gets the
     * expand icon, while HOME gets 0.
     */
    private int getGroupIndicator(int groupPosition, boolean isExpanded) {
        int groupIndicator = 0;
        if (getChildrenCount(groupPosition) > 0) {
            if (isExpanded) {
                groupIndicator = R.drawable.ic_navigation_collapse_blue_dark;
            } else {
                groupIndicator = R.drawable.ic_navigation_expand_blue_dark;
            }
        }
        return groupIndicator;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView menuItemView = (TextView) inflater.inflate(R.layout.main_menu_item, parent, false);

        final int title = getChild(groupPosition, childPosition).getTitle();
        menuItemView.setText(title);
        menuItemView.setTag(title);

        // Indents child rows so they sit under their group's text rather than its icon.
        menuItemView.setPadding(getPaddingForChildView(), 0, 0, 0);

        return menuItemView;
    }

    int paddingForChildView = -1;
    /**
     * Computed once and cached, with -1 marking the value as not yet computed. The 96 is scaled by
     * screen density, so a density of 2.0 gives 192 px and 1.5 gives 144 px.
     */
    private int getPaddingForChildView(){
        if(paddingForChildView == -1) {
            float scale = MpApplication.getDeviceInfo().screenDensity(MpApplication.getAppContext());
            int density = 96;
            paddingForChildView = Math.round(density * scale);
        }
        return paddingForChildView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void updateChatBadge(int number) {
        chatsBadge.setNumber(number);
        // Invalidating forces the list to rebuild its rows, so the inbox row picks up the new
        // count.
        notifyDataSetInvalidated();
    }

    public void updateSyiBadge() {
        boolean isLoggedIn = MpApplication.getInstance().getLoggedInUser() != null;
        boolean hasUnpublishedProduct = new SyiAd().draft().exists();

        // The badge shows 1 only when a user is logged in and a draft ad exists, and 0 otherwise.
        // The new value shows on the PLACE_AD row when that row is next drawn.
        int number = (isLoggedIn && hasUnpublishedProduct) ? 1 : 0;
        syiBadge.setNumber(number);
    }
}
