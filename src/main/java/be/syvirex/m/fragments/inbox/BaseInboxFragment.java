/*
 * Shared inbox screen listing ads with their chat conversations in a pull-to-refresh list. On
 * attach it binds to the chat service; until the binding connects, the list reads from an inert
 * placeholder controller, and after that the subclass picks which of the service's controllers
 * feeds the adapter. Invalidation events from the event bus redraw the list when their type
 * matches this screen's controller, and after a manual refresh they also report how much the chat
 * count changed. Expanded ads are kept as adapter positions and saved across recreation.
 */
package be.syvirex.m.fragments.inbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.syvirex.m.R;
import be.syvirex.m.activities.VipFromChatActivity;
import be.syvirex.m.activities.chat.ChatActivity;
import be.syvirex.m.chat.OnChatClickListener;
import be.syvirex.m.core.lists.BaseRecyclerViewFragment;
import be.syvirex.m.core.lists.TwhBaseAdapter;
import be.syvirex.m.fragments.PaddingInsideRecyclerViewDecoration;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.network.requests.chat.GetChatsRequest;
import be.syvirex.m.services.chat.BaseChatsController;
import be.syvirex.m.services.chat.ChatService;
import be.syvirex.m.util.AdWithChatsViewsHolder;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

public abstract class BaseInboxFragment extends BaseRecyclerViewFragment implements OnChatClickListener, ServiceConnection {

    private static final BaseChatsController EMPTY_ADS_CONTROLLER = new BaseChatsController(null) {
        @Override public void loadNextPageAndNotify() { }
        @Override public GetChatsRequest.Type getRequestType() {
            return GetChatsRequest.Type.SELLING_CHATS;
        }

        @Override
        public Object newInvalidatedEvent() {
            return new Object();
        }
    };

    private final String EXTRA_EXPANDED_POSITIONS = "expanded_positions";
    private ChatService chatService;
    private ArrayList<Integer> expandedPositions = new ArrayList<>();
    /**
     * Chat total taken when a manual refresh starts; -1 means no manual refresh is pending, so
     * invalidations not caused by a pull send no analytics.
     */
    int chatsBeforeRefreshCount = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            expandedPositions = savedInstanceState.getIntegerArrayList(EXTRA_EXPANDED_POSITIONS);
        }
        // A saved bundle without the list yields null, so an empty list is used instead.
        if (expandedPositions == null) {
            expandedPositions = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        int smallPaddingPx = Math.round(getResources().getDimension(R.dimen.margin_small));
        itemsView.addItemDecoration(new PaddingInsideRecyclerViewDecoration(smallPaddingPx));
        // The adapter is set before the service connects, so its first reads go to the placeholder
        // controller.
        itemsView.setAdapter(newAdapter());
        updateUiState();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Snapshot taken before refreshing; the next matching invalidation event compares
                // the new total against it.
                chatsBeforeRefreshCount = countChats();
                getItemsController().forceRefresh();
            }
        });

        // Registered here and unregistered in onDestroyView, so events are handled only while the
        // view exists.
        MpApplication.getEventBus().register(this);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Intent chatService = ChatService.intent(activity);
        // Binding is asynchronous; onServiceConnected assigns chatService later and redraws the
        // list.
        activity.bindService(chatService, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(EXTRA_EXPANDED_POSITIONS, expandedPositions);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        chatService = ((ChatService.LocalBinder) binder).service();
        notifyDataSetChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        chatService = null;
    }

    @Override
    public void onDetach() {
        // The binding made in onAttach is always released here.
        getActivity().unbindService(this);
        chatService = null;
        super.onDetach();
    }

    @Override
    protected BaseChatsController getItemsController() {
        // Subclasses are asked for a controller only when a service is present, which keeps the
        // non-null parameter of getChatsController.
        return chatService == null ? EMPTY_ADS_CONTROLLER : getChatsController(chatService);
    }

    protected abstract BaseChatsController getChatsController(@NotNull ChatService chatService);

    public void onEventMainThread(BaseChatsController.InvalidatedEvent event) {
        // Ignores events from other controllers by comparing the event's request type with that of
        // this screen's controller, taken from the service carried by the event.
        if (event.type == getChatsController(event.chatService).getRequestType()) {
            if (chatsBeforeRefreshCount != -1) {
                // Before minus after: 12 chats before and 10 after give 2, while growth from 10 to
                // 12 gives -2.
                int delta = chatsBeforeRefreshCount - countChats();
                MpApplication.getGaTracker().sendEvent("other", "manual_chats_update", String.valueOf(delta), null);
                // Reset so that only the first matching event after a pull is reported.
                chatsBeforeRefreshCount = -1;
            }

            notifyDataSetChanged();
        }
    }

    @Override
    protected TwhBaseAdapter newAdapter() {
        return new ChatsAdapter();
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        MpApplication.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onChatClick(Ad ad, ChatInfo chatInfo) {
        ChatActivity.startForResult(getActivity(), ad, chatInfo);
    }

    @Override
    public void onMoreChatsClick(int adPosition) {
        // Positions are adapter positions, so whichever ad sits at that position after the data
        // changes is shown expanded.
        expandedPositions.add(adPosition);
        notifyDataSetChanged();
    }

    @Override
    public void onAdClick(Ad ad) {
        Intent vip = VipFromChatActivity.forAd(getActivity(), ad.getAdId());
        startActivity(vip);
    }

    public class ChatsAdapter extends TwhBaseAdapter {

        public ChatsAdapter() {
            super(BaseInboxFragment.this.getActivity());
        }

        @Override
        protected boolean hasNextPage() {
            // Paging is off: all items come from the current controller, whose count is read each
            // time the adapter asks.
            return false;
        }

        @Override
        protected void loadNextPage() {
        }

        @Override
        protected int getRealCount() {
            return getItemsController().getItemsCount();
        }

        @Override
        protected TwhViewHolder onCreateRealViewHolder(ViewGroup parent, int viewType) {
            View itemView = layoutInflater.inflate(R.layout.ad_with_chats_list_item, parent, false);
            return new AdWithChatsViewsHolder(itemView) {

                @Override
                protected OnChatClickListener getOnChatClickListener() {
                    return BaseInboxFragment.this;
                }

                @Override
                protected boolean isExpanded(int position) {
                    return expandedPositions.contains(position);
                }

                @Override
                public @NotNull Ad getItem(int position) {
                    return ChatsAdapter.this.getItem(position);
                }
            };
        }

        /**
         * Delegates to whichever controller is current, so results switch when the service
         * connects or disconnects.
         */
        public Ad getItem(int position) {
            return getItemsController().getItem(position);
        }
    }

    @Override
    protected boolean isSwipeToRefreshEnabled() {
        return true;
    }

    private int countChats() {
        int count = 0;
        // Sums the conversations of every ad the current controller holds; for example, ads with 3
        // and 2 chats give 5.
        List<Ad> ads = getItemsController().getItems();

        for (Ad ad : ads) {
            count += ad.getConversations().size();
        }

        return count;
    }
}
