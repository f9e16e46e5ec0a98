package be.syvirex.m.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import be.syvirex.m.R;
import be.syvirex.m.ShSettings;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.fragments.mainmenu.MainMenuItem;
import be.syvirex.m.fragments.mainmenu.MenuItemsAdapter;
import be.syvirex.m.services.chat.BaseChatsController;

import nl.brisabex.android.MpApplication;

/**
 * The content of the left drawer: the main menu items, handed to the hosting activity when tapped.
 * The inbox item's badge counts the unread chats as the chat service last counted them.
 */
public class MainMenuFragment extends Fragment {

    public interface MainMenuHost {
        boolean onMainMenuItemSelected(MainMenuItem item);
        void openMainMenu();
        void closeMainMenu();
    }

    private ExpandableListView listView;
    private MenuItemsAdapter adapter;
    /** Kept for the drawers of activities opened later. */
    private static int unreadChats;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MpApplication.getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    /** Event bus subscriber: any chat list change may change the unread count. */
    public void onEventMainThread(BaseChatsController.InvalidatedEvent event) {
        unreadChats = event.chatService.getUnreadChatsCount();
        if (adapter != null) {
            adapter.updateChatBadge(unreadChats);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ExpandableListView) inflater.inflate(R.layout.main_menu, container, false);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (adapter.getChildrenCount(groupPosition) > 0) {
                    // the list expands or collapses the group itself; its state is kept for the next start
                    MpApplication.getSettings().putBoolean(ShSettings.KEY_IS_PERSONAL_PAGE_GROUP_EXPANDED,
                            !parent.isGroupExpanded(groupPosition));
                    return false;
                }
                return onItemSelected(adapter.getGroup(groupPosition));
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return onItemSelected(adapter.getChild(groupPosition, childPosition));
            }
        });
        return listView;
    }

    /** Event bus subscriber: the items depend on who is logged in. */
    public void onEventMainThread(LoginController.LoggedInEvent event) {
        if (adapter != null) {
            rebuildItems();
        }
    }

    /** Event bus subscriber: a logout from a dialog does not pause this screen. */
    public void onEventMainThread(LoginController.LoggedOutEvent event) {
        if (adapter != null) {
            rebuildItems();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        rebuildItems();
    }

    private void rebuildItems() {
        // rebuilt on every return, as the items depend on who is logged in
        adapter = new MenuItemsAdapter(getActivity());
        adapter.updateSyiBadge();
        adapter.updateChatBadge(unreadChats);
        listView.setAdapter(adapter);
        if (MpApplication.getSettings().getBoolean(ShSettings.KEY_IS_PERSONAL_PAGE_GROUP_EXPANDED, false)) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (adapter.getGroup(i) == MainMenuItem.PERSONAL_PAGE) {
                    listView.expandGroup(i);
                }
            }
        }
    }

    private boolean onItemSelected(MainMenuItem item) {
        return getActivity() instanceof MainMenuHost && ((MainMenuHost) getActivity()).onMainMenuItemSelected(item);
    }
}
