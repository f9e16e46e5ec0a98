package be.syvirex.m.core.lists;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.syvirex.m.R;

import org.jetbrains.annotations.NotNull;

/**
 * RecyclerView.Adapter bases class which hooks up the 'load more' views
 * when applicable.
 */
public abstract class TwhBaseAdapter extends RecyclerView.Adapter<TwhBaseAdapter.TwhViewHolder> {


    public static abstract class TwhViewHolder<T> extends RecyclerView.ViewHolder {
        public TwhViewHolder(View itemView) {
            super(itemView);
        }


        /**
         * Binds the view to the view holder.
         *
         * @param position The position
         */
        public abstract void onBindViews(int position);


        /**
         * Binds placeholders for the heavy views. Does nothing by default.
         *
         * @param position The position
         */
        public void onBindHeavyViewsPlaceholders(int position) {}


        /**
         * Binds the heavy views. Does nothing by default.
         *
         * @param position The position
         */
        public void onBindHeavyViews(int position) {}

        /**
         * Get the specific item.
         *
         * @param position The position
         */
        @NotNull
        public abstract T getItem(int position);
    }

    /**
     * Type for the pending item shown while the next page is loaded.
     */
    private static final int ITEM_TYPE_PROGRESS_BAR = 0;

    /**
     * Type for real items
     */
    private static final int ITEM_TYPE_REAL_ITEM = 1;

    /**
     * The layout inflater
     */
    protected final LayoutInflater layoutInflater;

    protected TwhBaseAdapter(final Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Called when RecyclerView needs a new {@link android.support.v7.widget.RecyclerView.ViewHolder} of the given type to represent
     * an item.
     * <p/>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p/>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(TwhViewHolder, int)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of the View to
     * avoid unnecessary {@link android.view.View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(TwhViewHolder, int)
     */
    @Override
    public TwhViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // View type 0 is reserved for the pending row. Every other type goes to
        // onCreateRealViewHolder.
        if (viewType == ITEM_TYPE_PROGRESS_BAR) {
            final View pendingView = layoutInflater.inflate(getPendingItemLayout(), parent, false);
            return new PendingViewHolder(pendingView);
        }
        return onCreateRealViewHolder(parent, viewType);
    }

    /**
     * @return the layout to be used to inflate the view holder. Default is @layout/pending_list_item
     */
    protected int getPendingItemLayout() {
        return R.layout.pending_list_item;
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link android.support.v7.widget.RecyclerView.ViewHolder#itemView} to reflect the item at the given
     * position.
     * <p/>
     * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link android.support.v7.widget.RecyclerView.ViewHolder#getAdapterPosition()} which will
     * have the updated adapter position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(TwhViewHolder holder, int position) {

        // Only onBindViews is called here. The heavy-view hooks are never invoked by this adapter.
        holder.onBindViews(position);
    }

    @Override
    public int getItemCount() {
        // One extra row holds the pending item while another page exists. With 20 real items and a
        // next page the count is 21, and position 20 is the pending row.
        return hasNextPage() ? getRealCount() + 1 : getRealCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is treated as pending without checking hasNextPage. When there is no
        // next page, the count equals getRealCount, so that position is never asked for.
        // getRealItemViewType must not return 0, or real rows would be created as pending rows.
        return position == getRealCount() ? ITEM_TYPE_PROGRESS_BAR : getRealItemViewType(position);
    }

    protected int getRealItemViewType(final int position) {
        return ITEM_TYPE_REAL_ITEM;
    }


    // -- abstract methods -----------------------------------------------------------------------

    /**
     * @return whether there is a next page to load
     */
    protected abstract boolean hasNextPage();

    protected abstract int getRealCount();

    protected abstract <T extends TwhViewHolder> T onCreateRealViewHolder(final ViewGroup parent, final int viewType);

    protected abstract void loadNextPage();


    // -- private class --------------------------------------------------------------------------
    private class PendingViewHolder extends TwhViewHolder<Object> {

        /**
         * This is a non-static inner class, so it can call the enclosing adapter's loadNextPage.
         */
        PendingViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindViews(int position) {
            // Binding the pending row, which usually means it has scrolled into view, starts
            // loading the next page. Every rebind calls loadNextPage again, so implementations get
            // repeated calls while a page is still loading.
            loadNextPage();
        }

        @NonNull @Override
        public Object getItem(int position) {
            // The pending row has no data. A fresh Object only satisfies the non-null contract of
            // getItem.
            return new Object();
        }
    }


    protected void onDataSetChanged() {
        // This is a full refresh of every row, including the pending row and the item count it
        // depends on.
        notifyDataSetChanged();
    }
}
