package be.syvirex.m.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.fragments.inbox.ArchivedChatsFragment;
import be.syvirex.m.fragments.inbox.BuyingChatsFragment;
import be.syvirex.m.fragments.inbox.SellingChatsFragment;
import be.syvirex.m.services.chat.BaseChatsController;
import be.syvirex.m.services.chat.ChatService;
import be.syvirex.m.widget.TabsWithBadgesLayout;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chat inbox with one tab per list: buying, selling and archived chats. The tabs show the number
 * of unread chats. While this screen is in front, the chat service shows no system notifications.
 */
public class InboxActivity extends ShBaseDrawerActivity implements ServiceConnection {
    public static final String GA_SCREEN_NAME = "Inbox";

    /**
     * Int extra: index of the tab to show first. Missing, -1 or out of range shows the first tab.
     */
    public static final String EXTRA_ACTIVE_TAB = "active_tab";

    private enum Tab {
        BUYING (BuyingChatsFragment.class, R.string.buying_chats),
        SELLING (SellingChatsFragment.class, R.string.selling_chats),
        ARCHIVED (ArchivedChatsFragment.class, R.string.archived_chats);

        final Class<? extends Fragment> fragment;
        final int title;

        Tab(final Class<? extends Fragment> fragment, final int title) {
            this.fragment = fragment;
            this.title = title;
        }
    }

    /**
     * Array order defines tab positions; EXTRA_ACTIVE_TAB and the tab ids are indexes into it.
     */
    private static final Tab[] TABS = new Tab[] {Tab.BUYING, Tab.SELLING, Tab.ARCHIVED};

    private ViewPager pagerView;
    private TabsWithBadgesLayout tabsView;
    @Nullable private ChatService chatService;
    private boolean serviceBound = false;
    private boolean resumed = false;

    public static int buyingChatsTabId() {
        return indexOfTab(Tab.BUYING);
    }

    public static int sellingChatsTabId() {
        return indexOfTab(Tab.SELLING);
    }

    /**
     * The selling tab for a chat about one of my own ads, the buying tab for any other chat. A
     * null or malformed channel id gives -1, which means no preferred tab.
     */
    public static int activeTabByChannelId(@Nullable String channelId) {
        if (channelId == null) {
            return -1;
        }
        try {
            return ChatService.isSellingChat(channelId) ? sellingChatsTabId() : buyingChatsTabId();
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Logger.e("TWH", "Malformed chat channel id: " + channelId, e);
            return -1;
        }
    }

    private static int indexOfTab(Tab tab) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == tab)
                return i;
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inbox);

        pagerView = (ViewPager) findViewById(R.id.view_pager);
        tabsView = (TabsWithBadgesLayout) findViewById(R.id.tabs);
        pagerView.setAdapter(new InboxViewPagerAdapter(getSupportFragmentManager()));
        tabsView.setupWithViewPager(pagerView);

        // Only on first creation. After a restore the pager keeps its own restored position.
        if (savedInstanceState == null) {
            int activeTab = getIntent().getIntExtra(EXTRA_ACTIVE_TAB, -1);
            if (activeTab >= 0 && activeTab < TABS.length) {
                pagerView.setCurrentItem(activeTab, false);
            }
        }

        // Badges are filled in once the service connects.
        serviceBound = bindService(ChatService.intent(this), this, Context.BIND_AUTO_CREATE);
        MpApplication.getEventBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The user sees the chats here, so a pending chat notification is no longer needed.
        MpApplication.getSystemNotifier().cancelChatNotification();
        if (chatService != null) {
            chatService.setInboxOpen(true);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (chatService != null) {
            chatService.setInboxOpen(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MpApplication.getEventBus().unregister(this);
        // Unbinds also when the service never connected, so the connection does not leak.
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
        chatService = null;
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        chatService = ((ChatService.LocalBinder) binder).service();
        // The connection usually arrives after onResume, which could not mark the inbox open yet.
        chatService.setInboxOpen(resumed);
        updateBadges();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        chatService = null;
    }

    /**
     * Event bus subscriber: any list change may change the unread counts.
     */
    public void onEventMainThread(BaseChatsController.InvalidatedEvent event) {
        updateBadges();
    }

    /**
     * Event bus subscriber: logging out closes the inbox.
     */
    public void onEvent(LoginController.LoggedOutEvent event) {
        finish();
    }

    /**
     * One number per tab, in TABS order. Archived chats are never counted as unread.
     */
    private void updateBadges() {
        if (chatService == null || tabsView == null) {
            return;
        }
        int[] badges = new int[TABS.length];
        badges[buyingChatsTabId()] = chatService.getBuyingChatsController().getUnreadChatsCount();
        badges[sellingChatsTabId()] = chatService.getSellingChatsController().getUnreadChatsCount();
        tabsView.updateBadges(badges);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.inbox);
    }

    @NotNull
    @Override
    protected String getGaScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    protected boolean isReplaceUpNavigation() {
        return true;
    }

    private class InboxViewPagerAdapter extends FragmentPagerAdapter {
        InboxViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a fresh fragment for the tab. It returns null if the class cannot be
         * instantiated.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                fragment = TABS[position].fragment.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                Logger.e("TWH", "Cannot create inbox tab for " + TABS[position].fragment.getSimpleName(), e);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TABS[position].title);
        }

        @Override
        public int getCount() {
            return TABS.length;
        }
    }
}
