/*
 * Keeps the user's saved searches and changes the local list for edits, deletions and new saves as
 * the user acts. Each action queues a request and sends an analytics attempt. The matching success
 * or failure event later sends a success or fail hit, and failures restore the earlier state and
 * post a snackbar. The isLoading flag is cleared by the received, failed or "my_saved_searches"
 * cancellation events. Received searches are filtered to the current locale before they replace
 * the list.
 */
package be.syvirex.m.controllers;

import be.syvirex.m.R;
import be.syvirex.m.model.MySavedSearch;
import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.DeleteMySavedSearchRequest;
import be.syvirex.m.network.requests.EditMySavedSearchRequest;
import be.syvirex.m.network.requests.MySavedSearchesRequest;
import be.syvirex.m.network.requests.SaveSearchRequest;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.tracking.CustomDimensionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.brisabex.android.MpApplication;

public class MySavedSearchesController extends MultipageItemsController<MySavedSearch> {

    public static class InvalidatedEvent {

    }

    /**
     * One request fetches the whole list; there is no page URL.
     */
    public void loadSavedSearches() {
        if (!isLoading) {
            isLoading = true;

            MySavedSearchesRequest request = new MySavedSearchesRequest();
            MpApplication.getRequestQueue().add(request);
        }
    }

    public void deleteMySavedSearch(MySavedSearch mySavedSearch) {
        // Removed at once; DeleteMySavedSearchRequestFailedEvent re-adds it.
        removeItem(mySavedSearch);

        DeleteMySavedSearchRequest request = new DeleteMySavedSearchRequest(mySavedSearch);
        MpApplication.getRequestQueue().add(request);
        MpApplication.getGaTracker().sendAttempt(
                "PersonalPage", "SavedSearchDelete", null, null);
    }

    public void editMySavedSearch(final MySavedSearch mySavedSearch, final MySavedSearch.Update u) {
        // Every matching item is replaced by apply(u); the request is built from the original
        // object and the update.
        boolean didFind = forEachItem(mySavedSearch, new MultipageItemsController2.RunnableForEachItem<MySavedSearch>() {
            @Override
            public void run(MySavedSearch object, int index) {
                items.set(index, object.apply(u));
            }
        });

        // Invalidates only when at least one item changed.
        if (didFind) {
            notifyInvalidated();
        }

        EditMySavedSearchRequest request = new EditMySavedSearchRequest(mySavedSearch, u);
        MpApplication.getRequestQueue().add(request);

        MpApplication.getGaTracker().sendAttempt(
                "PersonalPage", "SavedSearchEdit", null, null);
    }

    /**
     * Nothing is added locally here; the new search appears only when SearchSavedEvent arrives.
     */
    public void saveSearch(SearchParams searchParams, String startedFrom) {
        SaveSearchRequest request = new SaveSearchRequest(searchParams, startedFrom);
        MpApplication.getRequestQueue().add(request);

        CustomDimensionInfo cd = CustomDimensionInfo.savedSearchCategory(searchParams);
        MpApplication.getGaTracker().sendAttempt(
                "ResultsSearch", "SaveSearch", null, null, cd);
    }

    public void onEvent(final EditMySavedSearchRequest.MySavedSearchEditedEvent e) {
        // Without updatedByServer, the local edit stays and no success hit is sent.
        if (e.updatedByServer) {
            boolean didFind = forEachItem(e.mySavedSearch, new MultipageItemsController2.RunnableForEachItem<MySavedSearch>() {
                @Override
                public void run(MySavedSearch object, int index) {
                    items.set(index, e.mySavedSearch);
                }
            });

            if (didFind) {
                notifyInvalidated();
            }

            MpApplication.getGaTracker().sendSuccess(
                    "PersonalPage", "SavedSearchEdit", null, null);
        }
    }

    public void onEvent(final EditMySavedSearchRequest.EditMySavedSearchRequestFailed e) {
        // Puts the pre-edit object back in every matching slot.
        boolean didFind = forEachItem(e.originalMySavedSearch, new MultipageItemsController2.RunnableForEachItem<MySavedSearch>() {
            @Override
            public void run(MySavedSearch ad, int index) {
                items.set(index, e.originalMySavedSearch);
            }
        });

        if (didFind) {
            notifyInvalidated();
        }

        MpApplication.getUiMessagesController().postSnackbar(
                e.getUserFriendlyMessage(), -1);
        MpApplication.getGaTracker().sendFail(
                "PersonalPage", "SavedSearchEdit", null, null);
    }

    public void onEvent(MySavedSearchesRequest.MySavedSearchesReceivedEvent e) {
        onMySavedSearchesReceived(e.savedSearches.result);
    }

    protected void onMySavedSearchesReceived(List<MySavedSearch> result) {
        isLoading = false;
        errorMessage = -1;

        setItems(filterOutUnsupportedLocales(result));
    }

    /**
     * Returns null for a null result, otherwise a new list with only searches whose locale equals
     * the app locale; a search stored under another locale is left out.
     */
    private List<MySavedSearch> filterOutUnsupportedLocales(List<MySavedSearch> result) {
        ArrayList<MySavedSearch> items = null;
        if (result != null) {
            items = new ArrayList<>();
            Locale locale = MpApplication.getLocale();
            for (MySavedSearch ss : result) {
                if (locale.equals(ss.locale)) { // only add those the same locale of current
                    items.add(ss);
                }
            }
        }
        return items;
    }

    public void onEvent(MySavedSearchesRequest.MySavedSearchesRequestFailedEvent e) {
        isLoading = false;
        errorMessage = e.getUserFriendlyMessage();

        // A failed load empties the list instead of keeping the old items.
        setItems(Collections.<MySavedSearch>emptyList());
    }

    public void onEvent(BaseRequest.RequestCancelledEvent e) {
        if ("my_saved_searches".equals(e.getTag())) {
            isLoading = false;
        }
    }

    public void onEvent(DeleteMySavedSearchRequest.DeleteMySavedSearchRequestFailedEvent e) {
        addItem(e.mySavedSearch);

        MpApplication.getUiMessagesController().postSnackbar(
                e.getUserFriendlyMessage(), -1);
        MpApplication.getGaTracker().sendFail(
                "PersonalPage", "SavedSearchDelete", null, null);
    }

    public void onEvent(DeleteMySavedSearchRequest.MySavedSearchDeletedEvent e) {
        MpApplication.getGaTracker().sendSuccess(
                "PersonalPage", "SavedSearchDelete", null, null);
    }

    @Override
    public Object newInvalidatedEvent() {
        return new InvalidatedEvent();
    }

    public void refresh() {
        if (!isLoading) {
            reset();
            loadSavedSearches();
        }
    }

    public void onEvent(SaveSearchRequest.SaveSearchRequestFailedEvent e) {
        MpApplication.getUiMessagesController().postSnackbar(
                e.getUserFriendlyMessage(), -1);
        MpApplication.getGaTracker().sendFail(
                "ResultsSearch", "SaveSearch", null, null);
    }

    public void onEvent(SaveSearchRequest.SearchSavedEvent e) {
        CustomDimensionInfo cd = CustomDimensionInfo.savedSearchCategory(e.origSearchParams);
        MpApplication.getGaTracker().sendSuccess(
                "ResultsSearch", "SaveSearch", e.startedFrom, null, cd);

        // The new search goes to the top of this list and is also stored under its title in local
        // saved-search storage.
        addItem(0, e.mySavedSearch);
        MpApplication.getStorage().savedSearches().add(e.mySavedSearch.title, e.origSearchParams);

        MpApplication.getGaTracker().sendEvent("ResultsSearch", "SavedSearchHomepageAddAuto", null, null);
        MpApplication.getUiMessagesController().postSnackbar(
                R.string.message_search_saved, 0);
    }
}
