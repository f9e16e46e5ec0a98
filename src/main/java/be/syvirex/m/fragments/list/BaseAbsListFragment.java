/*
 * Base fragment that inflates a layout holding a ListView or GridView, a progress bar, and content
 * and empty-view blocks, then attaches the adapter that the subclass builds. After each data
 * change, updateUiState reads the items controller and switches the screen to an error, waiting,
 * empty or content state. Long-pressing a selectable item turns on multiple choice and starts an
 * action mode. While the mode is active, clicks toggle selection, and the mode ends when nothing
 * is left checked; ending it clears every check and restores the normal listeners. Row popup menus
 * use the native PopupMenu on API 11 and above, or a context menu below that. Both paths build and
 * handle the menu through the same two hooks.
 */
package be.syvirex.m.fragments.list;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import be.syvirex.m.R;
import be.syvirex.m.ads.widget.AdSenseOnLrpWidget;
import be.syvirex.m.controllers.MultipageItemsController;
import be.syvirex.m.util.platform.PlatformUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;

public abstract class BaseAbsListFragment extends Fragment
        implements ActionMode.Callback, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private final static int DELAY_BEFORE_PROGRESSBAR_SHOWN_MS = 750;
    private final static int WHAT_SHOW_PROGRESSBAR = 1;
    /**
     * Returned by getMenuForActionMode to turn selection off; onCreateView and onDestroyActionMode
     * then skip registering the long-click listener.
     */
    protected final static int MENU_NO_ACTION_MODE = -1;

    // Shows the ProgressBar only after a delay, so a short wait for data doesn't make it
    // appear and disappear very quickly.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only one message type is posted; putUiToEmptyState and putUiToContentState remove
            // it, so it fires only if the wait lasts the full delay.
            if (msg.what == WHAT_SHOW_PROGRESSBAR) {
                if (progressBarView != null) progressBarView.setVisibility(View.VISIBLE);
            }
        }
    };

    protected View progressBarView;
    protected ViewGroup emptyViewContainer;
    protected TextView noItemsView;
    AbsListView absListView;
    protected View contentView;
    protected ActionMode lastActionMode;
    /**
     * Read once when the class is initialised and shared by every instance and by the static
     * getCheckedItemPositions.
     */
    protected static PlatformUtils platformUtils = MpApplication.getPlatformUtils();
    /**
     * These three views are optional; a layout without them leaves them null, and every use checks
     * for that.
     */
    @Nullable protected View adsenseForShoppingWidget;
    @Nullable protected AdSenseOnLrpWidget adSenseWidget;
    @Nullable protected View adSenseBlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        absListView = ((AbsListView) rootView.findViewById(R.id.list));
        progressBarView = rootView.findViewById(R.id.progress_bar);
        emptyViewContainer = (ViewGroup) rootView.findViewById(R.id.empty_view_block);
        noItemsView = (TextView) rootView.findViewById(R.id.no_items_view);
        contentView = rootView.findViewById(R.id.content);
        adSenseBlock = rootView.findViewById(R.id.adsense_block);
        adSenseWidget = (AdSenseOnLrpWidget) rootView.findViewById(R.id.adsense_zrp);
        adsenseForShoppingWidget = rootView.findViewById(R.id.adsense_for_shopping_zrp);

        // The layout must contain a ListView or GridView under the id list, plus the four views
        // checked next; the AdSense views are not required.
        boolean isListView = (absListView instanceof ListView);
        boolean isGridView = (absListView instanceof GridView);
        if (!isListView && !isGridView)
            throw new IllegalArgumentException("Neither ListView nor GridView found in layout");
        if (progressBarView == null || contentView == null || emptyViewContainer == null || noItemsView == null)
            throw new IllegalArgumentException("Necessary views not found in layout");

        styleAbsListView(absListView);

        // Runs after styling and before the adapter is set, so subclasses can add views such as
        // ListView headers, which older ListView versions accept only before an adapter exists.
        onBeforeAdapterSet(inflater, rootView);
        platformUtils.setAdapterToAbsList(absListView, newAdapter());
        absListView.setOnItemClickListener(this);
        if (getMenuForActionMode() != MENU_NO_ACTION_MODE)
            absListView.setOnItemLongClickListener(this);

        return rootView;
    }

    protected void styleAbsListView(AbsListView absListView) {
    }

    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    protected abstract ListAdapter newAdapter();

    protected void onBeforeAdapterSet(LayoutInflater inflater, View rootView) {
    }

    public abstract void onItemClick(int position);

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The analytics event is sent for every long press, including presses on items that turn
        // out not to be selectable.
        MpApplication.getGaTracker().sendLongClickEvent(getClass().getSimpleName());

        if (!isItemSelectable(adapterView, view, position, id)) {
            return false;
        } else {
            // The choice mode must be multiple before an item is checked, because setItemChecked
            // has no effect in CHOICE_MODE_NONE.
            platformUtils.setChoiceModeOnAbsList(absListView, AbsListView.CHOICE_MODE_MULTIPLE);
            platformUtils.setItemCheckedOnAbsList(absListView, position, true);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // Starting the mode calls onCreateActionMode with this fragment as callback; the cast
            // requires an AppCompatActivity host.
            activity.startSupportActionMode(this);
            return true;
        }
    }

    protected boolean isItemSelectable(AdapterView<?> adapterView, View view, int position, long id) {
        return true;
    }


    @Override
    public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
        // A final local copy, so the anonymous listener below can use it.
        final AbsListView absListView = BaseAbsListFragment.this.absListView;
        getActivity().getMenuInflater().inflate(getMenuForActionMode(), menu);
        // During the mode, the list itself toggles the clicked item's check. Example: with one
        // item checked, clicking it unchecks it, the list becomes empty and the mode finishes;
        // otherwise invalidate reruns onPrepareActionMode.
        absListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (getCheckedItemPositions().isEmpty()) {
                    actionMode.finish();
                } else {
                    actionMode.invalidate();
                }
            }
        });
        // Long press is off while the mode is active and is restored in onDestroyActionMode.
        absListView.setOnItemLongClickListener(null);
        return true;
    }

    protected abstract int getMenuForActionMode();

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Kept so subclasses can reach the running mode; returning false reports that the menu was
        // not changed.
        lastActionMode = actionMode;
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        lastActionMode = null;
        // Unchecks every position one by one, while the choice mode is still multiple.
        int itemsCount = absListView.getCount();
        for (int i = 0; i < itemsCount; i++) {
            platformUtils.setItemCheckedOnAbsList(absListView, i, false);
        }
        absListView.setOnItemClickListener(this);
        if (getMenuForActionMode() != MENU_NO_ACTION_MODE)
            absListView.setOnItemLongClickListener(this);

        // Choice mode drops back to none only after 250 ms, so the list stays in multiple mode
        // until then.
        absListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                platformUtils.setChoiceModeOnAbsList(absListView, AbsListView.CHOICE_MODE_NONE);
            }
        },250);
    }

    protected List<Integer> getCheckedItemPositions() {
        return getCheckedItemPositions(absListView);
    }


    /**
     * Walks positions 0 to count-1 and collects the checked ones in ascending order. Example:
     * checks {2: true, 5: false, 7: true} give [2, 7]. A null array gives the immutable empty
     * list.
     */
    public static List<Integer> getCheckedItemPositions(AbsListView absListView) {
        SparseBooleanArray checkedPositions = platformUtils.getCheckedItemPositions(absListView);
        final List<Integer> result;
        if (checkedPositions == null) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<>();
            for (int i = 0; i < absListView.getCount(); i++) {
                if (checkedPositions.get(i, false)) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    /**
     * Does nothing before the view exists. A ListView wraps its adapter in HeaderViewListAdapter
     * when it has headers or footers, so the wrapper is unwrapped first. The UI state updates only
     * when the inner adapter is a BaseAdapter.
     */
    public void notifyDataSetChanged() {
        if (getView() != null) {
            ListAdapter adapter = absListView.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (adapter instanceof BaseAdapter) {
                final BaseAdapter baseAdapter = (BaseAdapter) adapter;
                baseAdapter.notifyDataSetChanged();
                updateUiState();
            }
        }
    }

    /**
     * Priority order: any error value other than -1 wins, then null items (still loading), then an
     * empty list, then content.
     */
    protected void updateUiState() {
                if (getItemsController().getErrorMessage() != -1) {
                    putUiToErrorState(getItemsController().getErrorMessage());
                } else if (getItemsController().getItems() == null) {
                    putUiToWaitingState();
                } else if (getItemsController().getItems().isEmpty()) {
                    putUiToEmptyState();
                } else {
                    putUiToContentState();
                }
    }

    protected void putUiToErrorState(int errorMessage) {
        // If some items are already loaded, the error appears as a toast; with no items, it
        // replaces the empty-view text.
        if (getItemsController().getItems() != null && !getItemsController().getItems().isEmpty()) {
            // If partially downloaded, keep showing the items and present a toast with the error message
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            putUiToContentState();
        } else {
            putUiToEmptyState();
            noItemsView.setText(errorMessage);
        }
    }

    protected void putUiToWaitingState() {
        contentView.setVisibility(View.GONE);
        emptyViewContainer.setVisibility(View.GONE);

        // Content and empty views hide at once, but the bar appears only after 750 ms. If another
        // state is set before then, the queued message is removed and the bar never shows.
        Message msg = handler.obtainMessage(WHAT_SHOW_PROGRESSBAR);
        handler.sendMessageDelayed(msg, DELAY_BEFORE_PROGRESSBAR_SHOWN_MS);
    }

    protected void putUiToEmptyState() {
        contentView.setVisibility(View.GONE);
        emptyViewContainer.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.GONE);
        handler.removeMessages(WHAT_SHOW_PROGRESSBAR);

        // The ad blocks are shown in the empty state only when the subclass enables them;
        // otherwise they are hidden.
        if (adSenseBlock != null) {
            adSenseBlock.setVisibility(isAdSenseOnZrpEnabled() ? View.VISIBLE : View.GONE);
        }
        if (adsenseForShoppingWidget != null) {
            adsenseForShoppingWidget.setVisibility(isAdSenseOnZrpEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    protected void putUiToContentState() {
        contentView.setVisibility(View.VISIBLE);
        emptyViewContainer.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);
        handler.removeMessages(WHAT_SHOW_PROGRESSBAR);
    }

    protected boolean isAdSenseOnZrpEnabled() {
        return false;
    }

    protected abstract MultipageItemsController<?> getItemsController();

    protected void showPopupMenu(View view, int positionInList) {
        if (hasNativePopupMenus()) {
            showNativePopupMenu(view, positionInList);
        } else {
            showEmulatedPopupMenu(view, positionInList);
        }
    }
    private void showEmulatedPopupMenu(View view, int positionInList) {
        // The row position is stored in the view's tag, so onCreateContextMenu can read it back
        // when showContextMenu triggers it.
        registerForContextMenu(view);
        view.setTag(positionInList);
        view.showContextMenu();
    }

    @TargetApi(11)
    private void showNativePopupMenu(View view, int positionInList) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        onCreatePopupMenu(popupMenu.getMenu(), positionInList);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return onPopupMenuItemSelected(item);
            }
        });
        popupMenu.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Object tag = v.getTag();
        // Only views tagged with an Integer, which are the ones set up by showEmulatedPopupMenu,
        // get menu entries; any other view gets an empty menu.
        if (tag instanceof Integer) {
            onCreatePopupMenu(menu, (Integer) tag);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Routes context-menu selections to the same handler as native popup clicks.
        return onPopupMenuItemSelected(item);
    }

    protected void onCreatePopupMenu(Menu menu, int positionInList) {
    }

    protected boolean onPopupMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    private boolean hasNativePopupMenus() {
        return Build.VERSION.SDK_INT >= 11;
    }
}
