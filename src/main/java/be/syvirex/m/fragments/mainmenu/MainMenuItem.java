/*
 * Defines the main menu entries, each holding a title string resource, a subtitle resource, an
 * icon drawable resource (0 for none) and an optional parent entry. Entries with a null parent are
 * top-level groups, and the rest nest under their parent. Both static helpers scan values() in
 * declaration order, so the order of the constants here is the order shown in the menu.
 */
package be.syvirex.m.fragments.mainmenu;

import be.syvirex.m.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum MainMenuItem {
	HOME(R.string.main_menu_home, 0, R.drawable.ic_main_menu_homepage, null),
	SEARCH(R.string.main_menu_search, 0, R.drawable.ic_main_menu_search, null),
	BROWSE(R.string.main_menu_browse, 0, R.drawable.ic_main_menu_browse, null),
	PLACE_AD(R.string.main_menu_place_ad, 0, R.drawable.ic_add_dark_blue_32dp, null),
	INBOX(R.string.main_menu_inbox, 0, R.drawable.ic_main_menu_inbox, null),
	PERSONAL_PAGE(R.string.main_menu_personal_page, 0, R.drawable.ic_main_menu_personal_page, null),
	/**
	 * Children name their parent as a constructor argument, so the parent constant must be
	 * declared above them, because Java rejects a forward reference to a later enum constant.
	 */
	MY_ADS(R.string.main_menu_my_ads, 0, 0, PERSONAL_PAGE),
	MY_BIDS(R.string.main_menu_my_bids, 0, 0, PERSONAL_PAGE),
	MY_FAVORITES(R.string.main_menu_my_favorites, 0, 0, PERSONAL_PAGE),
	MY_SAVED_SEARCHES(R.string.main_menu_my_savedSearches, 0, 0, PERSONAL_PAGE),
	SETTINGS(R.string.main_menu_settings, 0, R.drawable.ic_main_menu_settings, null),
	LOGOUT(R.string.main_menu_logout, 0, 0, null);

	private final int titleResource;
	private final int subtitleResource;
	private final int drawable;

	@Nullable
	private final MainMenuItem parentItem;


	private MainMenuItem(int titleResource, int subtitleResource, int drawable, @Nullable MainMenuItem parentItem) {
		this.titleResource = titleResource;
		this.subtitleResource = subtitleResource;
		this.drawable = drawable;
		this.parentItem = parentItem;
	}

	public int getTitle() {
		return titleResource;
	}

	public int getIcon() {
		return drawable;
	}

	@NotNull
	public static List<MainMenuItem> getParentItems() {
		List<MainMenuItem> items = new ArrayList<MainMenuItem>();
		MainMenuItem[] values = MainMenuItem.values();
		for (MainMenuItem item : values) {
			if (item.parentItem == null) {
				items.add(item);
			}
		}
		return items;
	}

	@NotNull
	public static List<MainMenuItem> getChildItemsForParent(MainMenuItem parent) {
		List<MainMenuItem> items = new ArrayList<MainMenuItem>(0);
		MainMenuItem[] values = MainMenuItem.values();
		for (MainMenuItem item : values) {
			if (item.parentItem == parent) {
				items.add(item);
			}
		}
		return items;
	}
}
