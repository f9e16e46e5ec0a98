package be.syvirex.m.controllers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

/**
 * Here items may be null, and every accessor checks for that. Each mutation posts
 * newInvalidatedEvent(); removeItem() does so only when something was removed.
 */
public abstract class MultipageItemsController<T> {
    public static final int ERROR_MESSAGE_NO_ERROR = -1;
    public static final String FIRST_PAGE = "first_page";

    /**
     * Constructs a new multipage object of {@link T}.
     */
    public MultipageItemsController(@Nullable Comparator<T> adComparator) {
        isLoading = false;
        comparator = adComparator;
    }

    public MultipageItemsController() {
        this(null);
    }

    /**
     * Set the items.
     *
     * @param items The list of {@link T} that will be copied.
     */
    public void setItems(@Nullable List<? extends T> items) {
        copyItems(items);
        notifyInvalidated();
    }

    /**
     * Copies given {@code items} into {@link #items}.
     */
    protected void copyItems(@Nullable List<? extends T> items) {
        if (items == null) {
            this.items = null;
        } else {
            // The list is copied, so later changes to the caller's list do not reach this
            // controller. It is then sorted.
            this.items = new ArrayList<T>(items);
        }
        sortItems();
    }

    protected void notifyInvalidated() {
        MpApplication.getEventBus().post(newInvalidatedEvent());
    }

    /**
     * Factory method for the {@link MultipageItemsController}'s specific invalidated event.
     *
     * @return The invalidated event.
     */
    public abstract Object newInvalidatedEvent();

    /**
     * Returns the {@link #items}.
     */
    @Nullable
    public List<T> getItems() {
        // This is a read-only view over the live list, so it reflects later adds and sorts.
        return items == null ? null
                : Collections.unmodifiableList(items); // wrap in List to prevent modification
    }

    /**
     * Gets the currently cached item at {@code position}.
     *
     * @param position The position of the item to get.
     *
     * @return The item.
     */
    public T getItem(final int position) {
        // Gives null when there is no list. Otherwise an out-of-range position throws
        // IndexOutOfBoundsException.
        return items == null ? null : items.get(position);
    }

    /**
     * Removes a specific item from the {@link #items}.
     *
     * @param item The item to remove.
     *
     * @return {@code true} when the item was removed.
     */
    public boolean removeItem(T item) {
        final boolean result;
        if (items == null) {
            result = false;
        } else {
            result = items.remove(item);
            if (result) {
                notifyInvalidated();
            }
        }
        return result;
    }

    public void addItem(final T item) {
        if (items == null) { // this is not really allowed, but let's avoid NPE loops :P
            addItem(0, item);
        } else {
            addItem(items.size(), item);
        }
    }

    public void addItem(int position, final T item){
        if (items == null){
            items = new ArrayList<T>();
        }
        // With a comparator set, the sort may move the item away from position.
        items.add(position, item);
        sortItems();

        notifyInvalidated();
    }

    /**
     * An empty list is created and the event is posted even when itemList is null.
     */
    public void addItems(@Nullable List<? extends T> itemList){
        if (items == null){
            items = new ArrayList<T>();
        }
        if (itemList != null){
            items.addAll(itemList);
            sortItems();
        }

        notifyInvalidated();
    }

    /**
     * Gets the amount of {@link #items}.
     */
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public int getErrorMessage() {
        return errorMessage;
    }

    /**
     * Has the next page URL
     */
    public boolean hasNextPage() {
        // nextPageUrl starts as FIRST_PAGE, so this is true before any load. Null or "" means no
        // further page.
        return !TextUtils.isEmpty(nextPageUrl);
    }

    protected String nextPageUrl = FIRST_PAGE;
    @Nullable
    protected List<T> items;
    @Nullable
    private Comparator<T> comparator;
    protected boolean isLoading;
    protected int errorMessage = ERROR_MESSAGE_NO_ERROR;

    /**
     * Gets {@link #nextPageUrl}.
     */
    public String getNextPageUrl() {
        return nextPageUrl;
    }

    /**
     * Reset controller by clearing a few variables and clearing the cache.
     */
    public void reset() {
        isLoading = false;
        nextPageUrl = FIRST_PAGE;
        errorMessage = ERROR_MESSAGE_NO_ERROR;
        // Sets items to null and posts the invalidated event.
        setItems(null);
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Sorts the {@link #items} using the {@link #comparator}.
     */
    protected void sortItems() {
        if (items != null && comparator != null) {
            Collections.sort(items, comparator);
        }
    }

    /**
     * Internal method: Execute {@code runnable} for each item in {@link #items} that {@code item} equals to.
     *
     * @param item The item to get.
     * @param runnable The action to take for each item found in {@link #items} that is equal to {@code item}.
     * @return {@code true} when item(s) were found and the {@code runnable} was executed.
     */
    public boolean forEachItem(T item, MultipageItemsController2.RunnableForEachItem<T> runnable) {
        boolean result;
        if (items == null) {
            result = false;
        } else {
            result = false;
            // The loop runs over a copy, so the runnable may replace or remove list items without
            // a ConcurrentModificationException. Indices are positions at the moment the call
            // starts.
            ArrayList<T> clone = new ArrayList<T>(items);
            for (int i = 0; i < clone.size(); i++) {
                T adFromCache = clone.get(i);
                if (adFromCache.equals(item)) {
                    runnable.run(adFromCache, i);
                    result = true;
                }
            }
        }
        return result;
    }
}
