package be.syvirex.m.core.lists;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.controllers.MultipageItemsController2;
import be.syvirex.m.widget.ObservableSwipeRefreshLayout;

/**
 * Subclasses supply the layout manager, the adapter, the items controller and the empty message.
 * This class maps the controller state to the empty view, the list and the refresh spinner.
 */
public abstract class BaseRecyclerViewFragment extends Fragment {
    protected ViewGroup rootView;
    protected ObservableSwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView itemsView;
    protected TextView emptyView;

    // -- fragment lifecycle ---------------------------------------------------------------------

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.recycler_view_fragment, container, false);

        swipeRefreshLayout = (ObservableSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        itemsView = (RecyclerView) rootView.findViewById(R.id.items);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        itemsView.setLayoutManager(newLayoutManager());
        // Swipe-to-refresh is off unless a subclass overrides isSwipeToRefreshEnabled. The value
        // is read only when the view is created.
        swipeRefreshLayout.setEnabled(isSwipeToRefreshEnabled());
        swipeRefreshLayout.setColorSchemeResources(R.color.syvirex_brand, R.color.yellow_dark);

        // We just create the view hierarchy right now. Now it's time to update the initial UI state
        updateUiState();

        return rootView;
    }

    /**
     * Updates the UI state according to the given state of {@link MultipageItemsController2}.
     * We only take care of LOADING, LOADED and ERROR states.
     */
    protected void updateUiState() {
        MultipageItemsController2 controller = getItemsController();
        if (itemsView == null || controller == null) {
            // View hierarchy was not created yet or the controller hasn't been bound yet. Do nothing.
            return;
        }
        // Any other controller state leaves the views as they are.
        switch (controller.getState()) {
            case LOADING: {
                putUiIntoWaitingState();
                break;
            }
            case LOADED: {
                // A finished load with zero items shows the empty message instead of an empty
                // list.
                if (controller.getItemsCount() == 0) {
                    putUiIntoEmptyState();
                } else {
                    putUiIntoContentState();
                }
                break;
            }
            case ERROR: {
                putUiIntoErrorState(controller.getUserFriendlyErrorMessage());
                break;
            }
        }
    }

    // -- logic ----------------------------------------------------------------------------------

    /**
     * Notifies that the data set has changes.
     */
    protected void notifyDataSetChanged() {
        // Enqueue a change in the RecyclerView
        if (itemsView != null) {
            // The adapter refresh is posted, so it runs after updateUiState below. That may be
            // what first creates the adapter in putUiIntoContentState. The runnable checks
            // itemsView and the adapter type again when it runs.
            itemsView.post(notifyDataSetChanged);
        }
        // Update the ui state. We might go from LOADING state to EMPTY state
        updateUiState();
    }

    /**
     * Puts the UI in an ERROR state, i.e. show an error to the user that refers to
     * an ugly error
     */
    protected void putUiIntoErrorState(@StringRes int userFriendlyErrorMessage) {
        // The order matters. putUiIntoEmptyState writes the empty message, and the error text must
        // overwrite it afterwards.
        putUiIntoEmptyState();
        emptyView.setText(userFriendlyErrorMessage);
    }

    /**
     * Puts the UI in an EMPTY state, i.e. shows the default, user-friendly empty message
     */
    protected void putUiIntoEmptyState() {
        // The put* methods dereference the views without null checks. Call them only after
        // onCreateView, as updateUiState guarantees.
        emptyView.setVisibility(View.VISIBLE);
        itemsView.setVisibility(View.GONE);
        swipeRefreshLayout.post(setSwipeLayoutNotRefreshing);
        emptyView.setText(getUserFriendlyEmptyMessage());
    }

    protected void putUiIntoContentState() {
        emptyView.setVisibility(View.GONE);
        itemsView.setVisibility(View.VISIBLE);
        swipeRefreshLayout.post(setSwipeLayoutNotRefreshing);

        // Create the adapter if not already done.
        if (itemsView.getAdapter() == null) {
            // The adapter is created only when content is first shown and is then kept. Before
            // that the list has no adapter, and the posted refresh skips it.
            itemsView.setAdapter(newAdapter());
        }
    }

    /**
     * Puts the UI in a WAITING state, i.e. spinners, progress indicators, etc are displayed.
     */
    protected void putUiIntoWaitingState() {
        emptyView.setVisibility(View.GONE);
        // The list stays visible while waiting, so already-loaded items remain on screen under the
        // spinner.
        itemsView.setVisibility(View.VISIBLE);
        swipeRefreshLayout.post(setSwipeLayoutRefreshing);
    }

    protected boolean isSwipeToRefreshEnabled() {
        return false;
    }


    // -- methods to be implemented --------------------------------------------------------------

    /**
     * @return a new layout manager
     */
    protected abstract RecyclerView.LayoutManager newLayoutManager();

    /**
     * @return the controller that manges the items to display
     */
    protected abstract MultipageItemsController2 getItemsController();

    /**
     * @return a new adapter
     */
    protected abstract TwhBaseAdapter newAdapter();

    /**
     * @return a user-friendly empty message in case the items controller has zero items
     */
    protected @StringRes
    abstract int getUserFriendlyEmptyMessage();

    /**
     * Should do a synchronous {@link RecyclerView.Adapter#notifyDataSetChanged()}
     */
    private Runnable notifyDataSetChanged = new Runnable() {
        @Override
        public void run() {
            if (itemsView != null) {
                // If the view hasn't been created, then there's no adapter
                RecyclerView.Adapter adapter = itemsView.getAdapter();
                // This is false for a null adapter, so a refresh posted before any content was
                // shown does nothing.
                if (adapter instanceof TwhBaseAdapter) {
                    ((TwhBaseAdapter) adapter).onDataSetChanged();
                }
            }
        }
    };

    /**
     * Should set {@link ObservableSwipeRefreshLayout} to refreshing state.
     */
    private Runnable setSwipeLayoutRefreshing = new Runnable() {
        @Override
        public void run() {
            swipeRefreshLayout.setRefreshing(true);
        }
    };

    /**
     * Should set {@link ObservableSwipeRefreshLayout} to idle state.
     */
    private Runnable setSwipeLayoutNotRefreshing = new Runnable() {
        @Override
        public void run() {
            swipeRefreshLayout.setRefreshing(false);
        }
    };
}
