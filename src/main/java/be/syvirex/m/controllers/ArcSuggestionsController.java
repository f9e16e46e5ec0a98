/*
 * Requests suggestions for a query under two ArcNode levels and keeps only the newest request. A
 * running request is cancelled by tag, and the list is emptied before the new one is queued. The
 * success or failure event then replaces the item list and sets or clears errorMessage.
 */
package be.syvirex.m.controllers;

import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.SuggestArcRequest;

import java.util.Collections;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;

public class ArcSuggestionsController extends MultipageItemsController<ArcNode> {

    public void requestSuggestions(ArcNode afdeling, ArcNode rubriek, String query) {
        // Cancelling by tag means a response to an earlier query is not delivered over the new
        // query's list.
        if (isLoading) {
            cancelAllRequests();
        }

        setItems(null);
        SuggestArcRequest request = new SuggestArcRequest(afdeling, rubriek, query);
        MpApplication.getRequestQueue().add(request);

        isLoading = true;
    }

    public void cancelAllRequests() {
        MpApplication.getRequestQueue().cancelAll(SuggestArcRequest.TAG);
    }

    public void onEvent(SuggestArcRequest.ArcSuggestionsReceivedEvent event) {
        // -1 clears any error left by an earlier failed request.
        errorMessage = -1;
        isLoading = false;
        setItems(event.suggestions);
    }

    public void onEvent(SuggestArcRequest.ArcSuggestionsRequestFailedEvent event) {
        errorMessage = event.getUserFriendlyMessage();
        isLoading = false;
        // On failure the list becomes empty rather than null, alongside the error message from the
        // event.
        setItems(Collections.<ArcNode>emptyList());
    }

    public void onEvent(BaseRequest.RequestCancelledEvent event) {
        if (SuggestArcRequest.TAG.equals(event.getTag())) {
            isLoading = false;
        }
    }

    @Override
    public Object newInvalidatedEvent() {
        return new ArcSuggestionsInvalidatedEvent();
    }

    public static class ArcSuggestionsInvalidatedEvent {
        // empty
    }
}
