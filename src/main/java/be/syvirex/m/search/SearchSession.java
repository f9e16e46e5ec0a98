package be.syvirex.m.search;

import android.net.Uri;
import android.text.TextUtils;

import be.syvirex.m.api.model.SearchRefinement;
import be.syvirex.m.api.model.SearchResponse;
import be.syvirex.m.controllers.MultipageAdsController2;
import be.syvirex.m.controllers.MultipageItemsController2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Search results for one session. Invalidated and ad-viewed events carry this session's id so
 * listeners can tell sessions apart.
 */
public class SearchSession extends MultipageAdsController2 {

    public static final int ID_NOT_SET = -1;
    public static final int POSITION_NOT_SET = -1;

    /**
     * Value for {@link SearchSession#id} that identifies the session as an empty one.
     * E.g. the controller doesn't have any new search results.
     */
    public static final int EMPTY_SESSION_ID = -2;

    private static final String FIRST_PAGE = "first_page";

    private final int id;

    private int lastViewedPosition = POSITION_NOT_SET;

    @NotNull
    private List<SearchRefinement> refinements;

    /**
     * When searching with Afdelingen we can pick from a list of available afdelingen.
     * Each afdeling contains a list of results(search) for that afdeling.
     */
    @Nullable
    public SearchResponse.ResultsInAfdeling[] resultsInAfdelings;

    /**
     * Amount of items.
     */
    private int count;

    @NotNull
    public SearchParams searchParams;

    public SearchSession(int sessionId, SearchParams params) {
        id = sessionId;
        // Stores params.getCopy() rather than params itself, so params must not be null.
        searchParams = params.getCopy();
        refinements = Collections.emptyList();
    }

    public SearchSession(int sessionId) {
        this(sessionId, new SearchParams());
    }

    /**
     * Takes over another session's results without firing an invalidated event. The public
     * copyResultsFrom does notify.
     */
    public SearchSession(int sessionId, @NotNull SearchSession existingSession) {
        this(sessionId);
        MpApplication.getCrashlytics().log("IOOBE", this.getClass().getSimpleName() + ".constructor");
        copyResultsFrom(existingSession, false);
    }

    /**
     * Setting the results of another session into this one.
     *
     * @param other The existing session to copy all the results.
     */
    public void copyResultsFrom(SearchSession other) {
        copyResultsFrom(other, true);
    }

    /**
     * Setting the results of another session into this one.
     *
     * @param other                The existing session to copy all the results.
     * @param notifyInvalidatation Whether we should notify on Invalidation or not.
     */
    private void copyResultsFrom(SearchSession other, boolean notifyInvalidatation) {
        MpApplication.getCrashlytics().log("IOOBE", this.getClass().getSimpleName() + ".copyResultsFrom");
        MpApplication.getCrashlytics().log("IOOBE", "notifyInvalidatation was: " + notifyInvalidatation);
        searchParams = other.searchParams.getCopy();

        // A separate list, so later changes to one session's list do not show up in the other's.
        refinements = new ArrayList<>(other.getRefinements());

        // Unlike refinements, this array is shared by reference with the other session.
        resultsInAfdelings = other.resultsInAfdelings;
        count = other.count;
        setNextPageUrl(other.getNextPageUrl());
        copyItems(other.getItems());
        setUserFriendlyErrorMessage(other.getUserFriendlyErrorMessage());

        setState(other.getState());

        if (notifyInvalidatation) {
            notifyInvalidated();
        }
    }

    /**
     * @deprecated Use {@link #setItems(SearchResponse)} instead.
     */
    @Override
    @Deprecated
    public MultipageItemsController2<Ad> setItems(List<? extends Ad> items) {
        // The list overloads are blocked so that count, next page URL, afdelingen and refinements
        // always change together with the items.
        throw new UnsupportedOperationException("Use setItems(JsonAds) instead.");
    }

    /**
     * @deprecated Use {@link #addItems(SearchResponse)} instead.
     */
    @Override
    @Deprecated
    public MultipageItemsController2<Ad> addItems(List<? extends Ad> items) {
        throw new UnsupportedOperationException("Use addItems(JsonAds) instead.");
    }

    public SearchSession setItems(@Nullable SearchResponse jsonAds) {
        MpApplication.getCrashlytics().log("IOOBE", this.getClass().getSimpleName() + ".setItems");
        // A null response resets the session to empty: count 0, no next page, no afdelingen, no
        // refinements.
        if (jsonAds == null) {
            MpApplication.getCrashlytics().log("IOOBE", "SearchResponse was null.");
            count = 0;
            setNextPageUrl(null);
            setResultsInAfdeling(null);
            setRefinements(Collections.<SearchRefinement>emptyList());
            super.setItems(null);
        } else {
            MpApplication.getCrashlytics().log("IOOBE", "SearchResponse was not null.");
            count = jsonAds.getCount();
            MpApplication.getCrashlytics().log("IOOBE", "Number of items was: " + count);
            setNextPageUrl(jsonAds.getNextPage());
            setResultsInAfdeling(jsonAds.getAfdelingen());
            setRefinements(jsonAds.getRefinements());
            super.setItems(jsonAds.getResult());
        }
        return this;
    }

    /**
     * Unlike setItems, jsonAds must not be null. Count is replaced by the response's count, not
     * added to it.
     */
    public SearchSession addItems(SearchResponse jsonAds) {
        count = jsonAds.getCount();
        setNextPageUrl(jsonAds.getNextPage());
        setResultsInAfdeling(jsonAds.getAfdelingen());
        setRefinements(jsonAds.getRefinements());
        super.addItems(jsonAds.getResult());
        return this;
    }

    /**
     * @return The refinements in the search result.
     */
    @NotNull
    public List<SearchRefinement> getRefinements() {
        return refinements;
    }

    /**
     * @param searchRefinements the refinements for the current search response.
     */
    public void setRefinements(@Nullable List<SearchRefinement> searchRefinements) {
        // Null becomes an empty list, so getRefinements never returns null. A non-null list is
        // stored as given, not copied.
        if (searchRefinements == null) {
            refinements = Collections.emptyList();
        } else {
            refinements = searchRefinements;
        }
    }

    /**
     * @return The #{SearchRefinement} that has an id equals the given key, null otherwise
     *
     * @param key key of the requested #{SearchRefinement} to find
     */
    @Nullable
    public SearchRefinement getRefinementByKey(@NotNull String key) {
        for (SearchRefinement searchRefinement : getRefinements()) {
            if (key.equals(searchRefinement.id)) {
                return searchRefinement;
            }
        }
        return null;
    }

    /**
     * Sets the offset of the nextPageUrl on the searchParams.
     */
    public void setToNextPage() {
        searchParams.setOffset(getNextPageOffset());
    }

    /**
     * @return the value of the offset parameter in the nextPageUrl.
     */
    private int getNextPageOffset() {
        // A next page URL ending in "?offset=30" gives 30. With no URL the result is 0. A missing
        // or non-numeric offset makes parseInt throw, which is logged, and the result is also 0.
        int nextOffset = 0;
        if (!TextUtils.isEmpty(getNextPageUrl())) {
            Uri nextPageUri = Uri.parse(getNextPageUrl());
            String nextOffsetString = nextPageUri.getQueryParameter("offset");
            try {
                nextOffset = Integer.parseInt(nextOffsetString);
            } catch (NumberFormatException e) {
                MpApplication.getCrashlytics().logException(e);
            }
        }
        return nextOffset;
    }

    @Override
    protected void loadNextPageInner() {
        // The fetch is routed by this session's id, not by the session object.
        MpApplication.getSearchController().fetchMoreResults(id);
    }

    /**
     * The array is copied, so later changes to the response's array do not reach this session. The
     * elements themselves are shared.
     */
    private void setResultsInAfdeling(@Nullable SearchResponse.ResultsInAfdeling[] resultsInAfdeling) {
        if (resultsInAfdeling == null) {
            resultsInAfdelings = null;
        } else {
            resultsInAfdelings = new SearchResponse.ResultsInAfdeling[resultsInAfdeling.length];
            System.arraycopy(resultsInAfdeling, 0, this.resultsInAfdelings, 0, resultsInAfdeling.length);
        }
    }

    public int getLastViewedPosition() {
        return lastViewedPosition;
    }

    /**
     * Posts an event on every call, even when the position is unchanged.
     */
    public void setLastViewedPosition(int position) {
        lastViewedPosition = position;
        MpApplication.getEventBus().post(new AdViewedEvent(id, position));
    }

    @Override
    public Object newInvalidatedEvent() {
        return new SearchController.InvalidatedEvent(id);
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public MultipageItemsController2<Ad> increaseCount() {
        count++;
        return this;
    }

    /**
     * There is no lower bound, so count can go below zero.
     */
    public MultipageItemsController2<Ad> decreaseCount() {
        count--;
        return this;
    }

    public static class AdViewedEvent {

        public final int searchSessionId;
        public final int position;

        public AdViewedEvent(int searchSessionId, int position) {
            this.searchSessionId = searchSessionId;
            this.position = position;
        }
    }

    /**
     * The empty session is marked by EMPTY_SESSION_ID and gets fresh default params.
     */
    public static SearchSession empty() {
        SearchSession session = new SearchSession(SearchSession.EMPTY_SESSION_ID);
        session.searchParams = new SearchParams();
        return session;
    }
}
