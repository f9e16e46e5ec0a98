package be.syvirex.m.controllers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.MpUiTextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controller that manages loading, reloading and error handling of server calls that return paged list data.
 * Also keeps track of loaded data, message to display to the user when error and whether or not a next page
 * is present.
 * <p/>
 * Subclasses must implement {@link #loadNextPageInner()}, that gets called when a new list of data to be fetched.
 */
public abstract class MultipageItemsController2<T> {
    public static final int ERROR_MESSAGE_NO_ERROR = -1;
    public static final String FIRST_PAGE = "first_page";

    /**
     * State of items currently held in memory.
     */
    public enum State {
        /**
         * New (unused) items controller.
         */
        NEW,
        /**
         * Loading a page of items.
         */
        LOADING,
        /**
         * Successfully loaded a page of items.
         */
        LOADED,
        /**
         * Error when loading a page of items.
         */
        ERROR,
    }

    /**
     * Optional comparator for the items var that will be sorted when new items are passed in.
     */
    @Nullable
    private Comparator<T> comparator;
    /**
     * The current list of items.
     */
    @NotNull
    private List<T> items;
    /**
     * A string - sent by the server - that points to the result of the next list of items.
     */
    private String nextPageUrl = FIRST_PAGE;
    /**
     * Current state of this controller.
     */
    private State state;
    /**
     * Message to display to user if an error occurred and {@link #state} is {@link State#ERROR}.
     */
    private int userFriendlyErrorMessage = ERROR_MESSAGE_NO_ERROR;

    /**
     * Constructs a new multipage object of {@link T}.
     */
    public MultipageItemsController2(@Nullable final Comparator<T> adComparator) {
        comparator = adComparator;
        // Unlike MultipageItemsController, items is never null here. copyItems() turns null into
        // an empty list.
        items = new ArrayList<>();
        // Mutators return this for chaining and post no event. Only loadNextPageAndNotify() and
        // notifyInvalidated() post one.
        state = State.NEW;
    }

    /**
     * Constructs a new multipage object of {@link T}.
     */
    public MultipageItemsController2() {
        this(null);
    }

    /**
     * Set the items.
     *
     * @param items The list of {@link T}s that will be copied.
     * @return The updated controller.
     */
    public MultipageItemsController2<T> setItems(@Nullable List<? extends T> items) {
        // Crashlytics breadcrumbs record the subclass and the incoming list size before the copy.
        // removeItems() and copyItems() log under the same key.
        MpApplication.getCrashlytics().log("IOOBE", getClass().getSimpleName() + ".setItems");
        String res = "List of items was: " + (items == null ? "null" : "of size " + items.size());
        MpApplication.getCrashlytics().log("IOOBE", res);
        copyItems(items);
        return this;
    }

    public MultipageItemsController2<T> setItem(int index, T item) {
        // index must be within 0..size-1, or ArrayList throws IndexOutOfBoundsException. No sort
        // and no event follow.
        items.set(index, item);
        return this;
    }

    /**
     * Set the next page String.
     *
     * @param nextPageUrl The next page String to set
     * @return The updated controller.
     */
    public MultipageItemsController2<T> setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
        return this;
    }

    /**
     * Copies given {@code items} into {@link #items}.
     * <p/>
     * You can override this if {@link #items} should be handled in a different way, such as keeping track of the
     * state of the individual items.
     */
    protected void copyItems(@Nullable List<? extends T> items) {
        MpApplication.getCrashlytics().log("IOOBE", getClass().getSimpleName() + ".copyItems");
        String res = "List of items was: " + (items == null ? "null" : "of size " + items.size());
        MpApplication.getCrashlytics().log("IOOBE", res);
        if (items == null) {
            // A null list becomes an empty one, which keeps items non-null.
            this.items = new ArrayList<>();
        } else {
            this.items = new ArrayList<>(items);
        }
        sortItems();
    }

    /**
     * Gets all items from {@link #items}.
     *
     * @return The {@link #items} list.
     */
    @NotNull
    public List<T> getItems() {
        // This is a read-only view over the live list, not a snapshot.
        return Collections.unmodifiableList(items); // wrap in List to prevent modification
    }

    /**
     * Gets the currently cached item at {@code position}.
     *
     * @param position The position of the item to get.
     * @return The item.
     */
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes a specific item from the {@link #items}.
     *
     * @param item The item to remove.
     * @return The updated controller.
     */
    public MultipageItemsController2<T> removeItem(T item) {
        // Removes only the first equal item. Nothing happens when it is absent.
        items.remove(item);
        return this;
    }

    /**
     * Clears the {@link #items}.
     *
     * @return The updated controller.
     */
    public MultipageItemsController2<T> removeItems() {
        MpApplication.getCrashlytics().log("IOOBE", getClass().getSimpleName() + ".removeItems");
        items.clear();
        return this;
    }

    /**
     * Add an item to the {@link #items}.
     *
     * @param item The new item to add.
     * @return The updated controller.
     */
    public MultipageItemsController2<T> addItem(T item) {
        // The item is appended, but sortItems() may move it when a comparator is set.
        return addItem(items.size(), item);
    }

    /**
     * Add an item to the {@link #items} at the given position.
     *
     * @param positionToAdd The position to add the item at.
     * @param item          The item to add.
     * @return The updated controller.
     */
    public MultipageItemsController2<T> addItem(int positionToAdd, T item) {
        // positionToAdd must be within 0..size, or ArrayList throws IndexOutOfBoundsException.
        items.add(positionToAdd, item);
        sortItems();
        return this;
    }

    /**
     * Add multiple items to the {@link #items}.
     *
     * @param itemList The items to add.
     * @return The updated controller.
     */
    public MultipageItemsController2<T> addItems(@Nullable List<? extends T> itemList) {
        if (itemList != null) {
            items.addAll(itemList);
            sortItems();
        }
        return this;
    }

    /**
     * Gets the amount of {@link #items}.
     *
     * @return The amount of {@link #items}.
     */
    public int getItemsCount() {
        return items.size();
    }

    /**
     * Getter for the current state of this controller, showing whether we are in error state or still
     * loading content.
     *
     * @return The state.
     */
    public State getState() {
        return state;
    }

    /**
     * Used to set the state of the controller.
     *
     * @param state The new state of the controller.
     * @return The updated controller.
     */
    public MultipageItemsController2<T> setState(State state) {
        this.state = state;
        return this;
    }

    /**
     * Set a user friendly error message that can be displayed to the user.
     *
     * @param message The user friendly error message.
     * @return The updated controller.
     */
    public MultipageItemsController2<T> setUserFriendlyErrorMessage(int message) {
        this.userFriendlyErrorMessage = message;
        return this;
    }

    /**
     * Get the user friendly message.
     *
     * @return The user friendly message.
     */
    public int getUserFriendlyErrorMessage() {
        return userFriendlyErrorMessage;
    }

    /**
     * Has the next page URL
     *
     * @return {@code true} meaning there is another page to load, {@code false} when there is no more page to load.
     */
    public boolean hasNextPage() {
        return !MpUiTextUtils.isEmpty(nextPageUrl);
    }

    /**
     * Gets {@link #nextPageUrl}.
     */
    public String getNextPageUrl() {
        return nextPageUrl;
    }

    /**
     * Sets {@link #state} to {@link State#LOADING}.
     * Starts loading the next page of items.
     *
     * @see #loadNextPageInner()
     */
    public void loadNextPageAndNotify() {
        // The guard drops a second load while one is in flight. NEW, LOADED and ERROR may all
        // start a load. Setting LOADING before loadNextPageInner() means a reentrant call from
        // inside it is ignored.
        if (state != State.LOADING) {
            state = State.LOADING;
            // The old error is cleared so listeners do not show a stale message during the new
            // load.
            userFriendlyErrorMessage = ERROR_MESSAGE_NO_ERROR;
            loadNextPageInner();
            // Posted after the load starts, so listeners see LOADING.
            notifyInvalidated();
        }
    }

    // Do this in subclass to call the backend with an asynchronous call
    protected abstract void loadNextPageInner();

    /**
     * Reset controller by clearing a few variables.
     *
     * @return The updated controller.
     */
    public MultipageItemsController2<T> reset() {
        // Items are kept. Callers that need an empty list use removeItems() or setItems(null).
        nextPageUrl = FIRST_PAGE;
        userFriendlyErrorMessage = ERROR_MESSAGE_NO_ERROR;
        state = State.NEW;
        return this;
    }

    /**
     * Internal method: Execute {@code runnable} for each item in {@link #items} that is equal to {@code item}.
     *
     * @param item     The item to get.
     * @param runnable The action to take for each item found in {@link #items} that is equal to {@code item}.
     * @return {@code true} when item(s) were found and the {@code runnable} was executed.
     */
    protected boolean forEachItem(T item, RunnableForEachItem<T> runnable) {
        boolean result;
        result = false;
        // The loop runs over a copy, so the runnable may call setItem() or remove items without a
        // ConcurrentModificationException. Indices are positions when the call starts.
        ArrayList<T> clone = new ArrayList<>(items);
        for (int i = 0; i < clone.size(); i++) {
            T adFromCache = clone.get(i);
            if (adFromCache.equals(item)) {
                runnable.run(adFromCache, i);
                result = true;
            }
        }
        return result;
    }

    /**
     * Interface used by the {@link #forEachItem(Object, RunnableForEachItem)} method.
     */
    public interface RunnableForEachItem<T2> {
        void run(T2 item, int position);
    }

    /**
     * Factory method to get the {@link MultipageItemsController2}'s specific invalidated event.
     *
     * @return The invalidated event.
     */
    public abstract Object newInvalidatedEvent();

    /**
     * Notify listeners that the state of this controller has become invalidated (i.e. not up to date anymore).
     */
    public void notifyInvalidated() {
        MpApplication.getEventBus().post(newInvalidatedEvent());
    }

    /**
     * Sorts the {@link #items} using the {@link #comparator}.
     * <p/>
     * Override this to do additional sorting.
     */
    protected void sortItems() {
        if (comparator != null) {
            // Collections.sort is stable, so items the comparator finds equal keep their insertion
            // order.
            Collections.sort(items, comparator);
        }
    }
}
