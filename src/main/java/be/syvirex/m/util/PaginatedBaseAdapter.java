package be.syvirex.m.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import be.syvirex.m.R;

/**
 * A list adapter with pagination built-in. This class automatically adds a "pending" item at the end of the list, and
 * calls the appropriate methods for loading the next page.
 */
public abstract class PaginatedBaseAdapter extends BaseAdapter {
    /**
     * The pending row uses type 0, so real view types must lie in 1..getRealItemTypeCount(). With
     * three real types, they must be 1, 2 and 3.
     */
    protected static final int ITEM_TYPE_PROGRESS_BAR = 0;
    protected static final int ITEM_TYPE_REAL_ITEM = 1;
    private View pendingItem;
    protected final LayoutInflater inflater;

    protected PaginatedBaseAdapter(final LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // Add 1 for the pending item
        return hasNextPage() ? getRealCount() + 1 : getRealCount();
    }

    @Override
    public Object getItem(final int position) {
        // if the position == number of real items (== pending item) return null
        return position == getRealCount() ? null : getRealItem(position);
    }

    @Override
    public long getItemId(final int position) {
        // The pending row always has id 0.
        return position == getRealCount() ? 0 : getRealItemId(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v;

        // If the position is the "pending item" - the last -- position
        if (position == getRealCount()) {
            // Load the next page
            this.loadNextPage();

            // Inflate and return the pending item. If we already have a pending view stored, use this
            v = (convertView == null) ? inflatePendingItem(inflater, parent) : convertView;
        } else {
            // Else, get the real view from the actual item that is provided by our subclasses
            v = getRealView(position, convertView, parent);
        }

        return v;
    }

    /**
     * Inflates the default pending item.
     * Can be overridden to provide a custom pending item.
     */
    protected View inflatePendingItem(final LayoutInflater inflater, final ViewGroup parent) {
        return inflater.inflate(getPendingItemLayout(), parent, false);
    }

    /**
     * Layout resource for the default pending item. Override to provide a different default.
     */
    protected int getPendingItemLayout() {
        return R.layout.pending_list_item;
    }

    /**
     * Initiates the loading of the next available page.
     */
    protected abstract void loadNextPage();

    /**
     * @return true if there is a next page to load
     */
    protected abstract boolean hasNextPage();

    /**
     * @return The count of real items
     * @see BaseAdapter#getCount()
     */
    protected abstract int getRealCount();

    /**
     * @param position The position of the item (< REAL_ITEM_COUNT)
     * @return The real item
     * @see BaseAdapter#getItem(int)
     */
    protected abstract Object getRealItem(int position);

    /**
     * @param position The position of the item (< REAL_ITEM_COUNT)
     * @return The real's item id
     * @see BaseAdapter#getItemId(int)
     */
    protected abstract long getRealItemId(int position);

    /**
     * @param position    The position of the item (< REAL_ITEM_COUNT)
     * @param convertView The old view to reuse
     * @param parent      The view's parent
     * @return The real's item view
     * @see BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    protected abstract View getRealView(final int position, final View convertView, final ViewGroup parent);

    @Override
    public boolean isEnabled(final int position) { return position != getRealCount(); }

    @Override
    public int getViewTypeCount() { return getRealItemTypeCount() + 1; }

    @Override
    public int getItemViewType(final int position) {
        return position == getRealCount() ? ITEM_TYPE_PROGRESS_BAR : getRealItemViewType(position);
    }

    /**
     * @param position The real item position
     * @return The real item view type.
     * @see #getItemViewType(int)
     */
    protected int getRealItemViewType(final int position) { return 1; }

    /**
     * @return The real item type count.
     */
    protected int getRealItemTypeCount() { return 1; }

}
