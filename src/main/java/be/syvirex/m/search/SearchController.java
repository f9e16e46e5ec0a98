/*
 * Manages search sessions kept in a map under random int ids, each holding its SearchParams,
 * loaded items and a loading state. Starting a search marks the session LOADING, then checks
 * location preconditions in order: city coordinates by forward geocoding, city name by reverse
 * geocoding, then the device location. When one is missing it asks for it and returns, and the
 * answer arrives as an event-bus callback that calls startSearch again. Once all are met, a
 * SearchRequest is queued, and its completed or failed event fills the session and posts
 * InvalidatedEvent. Refinement methods change the params, reset the offset to 0 and restart the
 * search. Asynchronous replies are matched to their session through a Bundle carrying the session
 * id.
 */
package be.syvirex.m.search;

import android.annotation.SuppressLint;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.api.model.SearchResponse;
import be.syvirex.m.controllers.MultipageItemsController2;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.network.requests.SearchRequest;
import be.syvirex.m.util.GeoCoder;

import com.ebay.ecg.mobile.common.android.util.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.datamodel.SearchRefineLanguage;
import nl.brisabex.android.utils.BrowserUtils;
import nl.brisabex.android.utils.LocationProvider;
import nl.brisabex.android.utils.MpUiTextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchController {

    /**
     * Bundle key that carries the session id through geocoder and location-provider requests, so
     * each callback can find its session again.
     */
    private static final String EXTRA_SEARCH_SESSION_ID = "search_session";
    /**
     * Bundle key holding the city description at the moment forward geocoding was requested;
     * GeoCodingCompletedEvent compares it with the current description.
     */
    private static final String EXTRA_CITY_NAME = "city_name";

    // key is the search session id
    @SuppressLint("UseSparseArrays")
    protected final
    @NotNull Map<Integer, SearchSession> searchSessions = new HashMap<>();
    // Keep a reference to the ID of the session that the HomeFragment is using to show the list of
    // latest ads on the home page. The events of this search session should not be deleted.
    private int homepageSearchSessionId = -1;
    /**
     * Used for both forward and reverse geocoding; its results come back as bus events, not return
     * values.
     */
    private final GeoCoder geoCoder;

    // ==================== STATIC METHODS ====================
    public static SearchController newInstance() {
        // Logs construction to crash reporting, then builds the controller with the default
        // GeoCoder.
        MpApplication.getCrashlytics().log(SearchController.class.getSimpleName() + ": constructed.");
        return new SearchController();
    }

    /**
     * Registers with the event bus so the onEvent methods receive search, geocoding and location
     * events; the no-argument constructor supplies a GeoCoder built from the app context, locale
     * and bus.
     */
    protected SearchController(GeoCoder geoCoder) {
        MpApplication.getEventBus().register(this);

        this.geoCoder = geoCoder;
    }

    protected SearchController() {
        this(new GeoCoder(MpApplication.getAppContext(), MpApplication.getLocale(), MpApplication.getEventBus()));
    }

    /**
     * Events for ids no longer in the map, for example removed sessions, are ignored.
     */
    public void onEvent(SearchRequest.SearchCompletedEvent event) {
        SearchSession searchSession = searchSessions.get(event.searchSessionId);
        if (searchSession == null) {
            return;
        }

        // For a web search the returned URL replaces the session's params, and
        // SearchParams.InvalidatedEvent is posted so views showing the params refresh.
        if (searchSession.searchParams.isWebSearch() && !MpUiTextUtils.isEmpty(event.url)) {
            searchSession.searchParams = SearchParams.parse(Uri.parse(event.url));
            notifySearchParamsInvalidated(searchSession.getId());
        }

        CategoryLevel categoryLevel = searchSession.searchParams.getCategoryLevel();
        if (categoryLevel != null) {
            categoryLevel.fillArcTitles(event.result.getAfdelingen());
        }

        // Offset 0 means the first page, so items are replaced; otherwise, as after
        // fetchMoreResults moved the offset, the new page is appended to the items already shown.
        boolean isFirstPage = searchSession.searchParams.getOffset() == 0;
        if (isFirstPage) {
            MpApplication.getCrashlytics().log("IOOBE", getClass().getSimpleName() + ".onEvent(SearchCompletedEvent)");
            searchSession.setItems(event.result);
        } else {
            searchSession.addItems(event.result);
        }
        // -1 clears any earlier error message before the session is marked LOADED and listeners
        // are told.
        searchSession
                .setUserFriendlyErrorMessage(-1)
                .setState(MultipageItemsController2.State.LOADED)
                .notifyInvalidated();

        // The flag is false when the request ran through startInaccurateSearch, so the user is
        // told the results ignore location.
        if (!event.isAccurateSearch) {
            Toast.makeText(
                    MpApplication.getAppContext(),
                    R.string.message_inaccurate_search_result_no_coordinates,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Also reached from handleNoGeoCoordinatesForCityError, which builds this event locally.
     */
    public void onEvent(SearchRequest.SearchFailedEvent event) {
        SearchSession searchSession = searchSessions.get(event.searchSessionId);
        if (searchSession == null) {
            return;
        }

        // A wrong-locale error on a web search opens its URL in the browser; the session is still
        // put into ERROR below.
        if (event.isWrongLocaleError && searchSession.searchParams.isWebSearch()) {
            BrowserUtils.openUrlInBrowser(MpApplication.getAppContext(), searchSession.searchParams.getWebsearchUrl());
        }

        MpApplication.getCrashlytics().log("IOOBE", getClass().getSimpleName() + ".onEvent(SearchFailedEvent)");
        // Items are replaced by an empty response whatever the page, so a failing later page also
        // drops the pages loaded before it.
        searchSession
                .setItems(SearchResponse.empty())
                .setUserFriendlyErrorMessage(event.getUserFriendlyMessage())
                .setState(MultipageItemsController2.State.ERROR)
                .notifyInvalidated();
    }


    // ====================  NOTIFY UPDATE LISTENERS ====================
    public void notifyInvalidated(int searchSessionId) {
        // The event reads the session's state in its constructor, so it reflects the session at
        // posting time.
        MpApplication.getEventBus().post(new InvalidatedEvent(searchSessionId));
    }

    public void notifySearchParamsInvalidated(int searchSessionId) {
        // Posted when the params themselves change, separately from the items/state event.
        MpApplication.getEventBus().post(new SearchParams.InvalidatedEvent(searchSessionId));
    }

    /**
     * Snapshot of a session taken when the event is built, through the app-wide controller; for an
     * unknown id the values come from the empty placeholder session.
     */
    public static class InvalidatedEvent {

        public final int searchSessionId;
        public final boolean isFirstPage;
        public final boolean isLoading;

        public InvalidatedEvent(int searchSessionId) {
            this.searchSessionId = searchSessionId;
            SearchSession searchSession = MpApplication.getSearchController().getSearchSession(searchSessionId);
            this.isFirstPage = searchSession.searchParams.getOffset() == 0;
            this.isLoading = searchSession.getState() == MultipageItemsController2.State.LOADING;
        }
    }

    // ====================  GET DATA ====================
    @Deprecated
    public List<Ad> getAds(int searchSessionId) {
        // Returns the session's items, or those of an empty placeholder when the id is unknown.
        SearchSession searchSession = getSearchSession(searchSessionId);
        return searchSession.getItems();
    }

    @NotNull
    public SearchSession getSearchSession(int searchSessionId) {
        // Never returns null: an unknown id is logged to crash reporting and an empty session is
        // returned instead; it is not put into the map, so changes made to it are not kept.
        SearchSession session = searchSessions.get(searchSessionId);

        MpApplication.getCrashlytics().log("IOOBE", getClass().getSimpleName() + ".getSearchSession");
        if (session == null) {
            MpApplication.getCrashlytics().log("IOOBE", "Session with id " + searchSessionId + " was null.");
            session = SearchSession.empty();
        }

        return session;
    }

    public boolean searchSessionExists(int searchSessionId) {
        return searchSessions.containsKey(searchSessionId);
    }

    /**
     * Returns a copy of the ids, detached from later additions to or removals from the map.
     */
    public List<Integer> getSearchSessionIds() {
        List<Integer> keyList = new ArrayList<>();
        keyList.addAll(searchSessions.keySet());
        return keyList;
    }

    /**
     * Removes the session and unregisters it from the bus, except for the homepage session, which
     * only removeHomepageSearchSession removes.
     */
    public void removeSearchSession(int searchSessionId) {
        // The Homepage Search Session must not be removed here.
        if (searchSessionId != homepageSearchSessionId) {
            SearchSession searchSession = searchSessions.remove(searchSessionId);
            MpApplication.getEventBus().unregister(searchSession);
        }
    }

    /**
     * remove the Homepage Search Session from {@link SearchController#searchSessions} map
     */
    public void removeHomepageSearchSession() {

        // The stored homepage id itself is left unchanged.
        SearchSession searchSession = searchSessions.remove(homepageSearchSessionId);
        MpApplication.getEventBus().unregister(searchSession);
    }

    /**
     * Copies the given session under a new id, registers it on the bus and stores it; an unknown
     * source id yields a copy of the empty placeholder.
     */
    public int createDuplicateSearch(int searchSessionId) {
        SearchSession searchCopy = new SearchSession(newSearchSessionId(), getSearchSession(searchSessionId));
        MpApplication.getEventBus().register(searchCopy);
        searchSessions.put(searchCopy.getId(), searchCopy);
        return searchCopy.getId();
    }

    /**
     * Builds a session already in LOADED state from items fetched elsewhere, without sending a
     * request; null items become an empty list, and the count carries the server-side total, which
     * may exceed the item count.
     */
    public int addSearchSessionFromUserProfile(UserProfileInfo userProfile, @Nullable List<Ad> items,
                                               int adsCountOnServer) {
        SearchResponse searchResponse = new SearchResponse();
        searchResponse.setResult(items == null ? new ArrayList<Ad>() : items);
        searchResponse.setCount(adsCountOnServer);
        SearchSession searchSession = new SearchSession(newSearchSessionId());
        searchSession.addItems(searchResponse);
        // User-scoped params make later page fetches for this session query by this user.
        searchSession.searchParams = SearchParams.forUser(userProfile.getUid(), userProfile.getUserName());
        searchSession.setState(MultipageItemsController2.State.LOADED);
        MpApplication.getEventBus().register(searchSession);
        searchSessions.put(searchSession.getId(), searchSession);
        return searchSession.getId();
    }

    // ====================  STORE SEARCH PARAMS ====================

    int startWebsearch(String url) {
        // Wraps the URL in web-search params and starts it as a new session.
        return startNewSearch(SearchParams.websearch(url));
    }

    /**
     * The session is registered and put into the map before startSearch, since startSearch and
     * every callback look it up by id; without that, getSearchSession would hand back the unstored
     * placeholder.
     */
    public int startNewSearch(@NotNull SearchParams searchParams) {
        SearchSession searchSession = new SearchSession(newSearchSessionId());
        MpApplication.getEventBus().register(searchSession);
        searchSession.searchParams = searchParams;
        searchSessions.put(searchSession.getId(), searchSession);
        startSearch(searchSession.getId());
        return searchSession.getId();
    }

    // ====================  PERFORM SEARCH ====================
    private void startInaccurateSearch(int searchSessionId) {
        // An inaccurate search skips every location precondition and flags the request as not
        // accurate.
        startSearch(searchSessionId, false);
    }

    public void startSearch(int searchSessionId) {
        startSearch(searchSessionId, true);
    }

    /**
     * Each precondition is checked only for accurate searches; the first one that fails starts an
     * asynchronous request and returns, and its callback calls startSearch again. Example: radius
     * 10 around a city with unset lat leads to forward geocoding; on completion lat and lng are
     * set, the next pass finds coordinates and a description, skips the device check because the
     * radius is around a city, and queues the request.
     */
    private void startSearch(int searchSessionId, boolean accurateSearch) {
        SearchSession searchSession = getSearchSession(searchSessionId);
        // LOADING is set and announced before the checks, so the view shows loading while
        // geocoding or location lookups run.
        searchSession
                .setState(MultipageItemsController2.State.LOADING)
                .notifyInvalidated();
        // Runs on every call, including re-entries after geocoding and page fetches.
        addToSearchTermHistory(searchSession.searchParams.getSearchTerm());

        // let's first check the preconditions before actually starting the search
        boolean geoCoordinatesForCityAreNeeded = geoCoordinatesForCityNeeded(searchSessionId) && accurateSearch;
        if (geoCoordinatesForCityAreNeeded) {
            requestGeoCoordinatesForCity(searchSessionId);
            return;
        }

        boolean cityNameIsNeeded = cityNameNeeded(searchSessionId) && accurateSearch;
        if (cityNameIsNeeded) {
            requestCityNameForGeoCoordinates(searchSessionId);
            return;
        }

        boolean selfGeoCoordinatesAreNeeded = selfGeoCoordinatesNeeded(searchSessionId) && accurateSearch;
        if (selfGeoCoordinatesAreNeeded) {
            requestSelfGeoCoordinates(searchSessionId);
            return;
        }
        // Pending requests for this session are cancelled first, so a reply to an older page or
        // older params does not arrive after the new request.
        SearchRequest.cancelRequests(searchSessionId);
        MpApplication.getRequestQueue().add(new SearchRequest(searchSessionId, accurateSearch));
    }

    /**
     * Reverse-geocodes the city's coordinates, passing the session id in the extras.
     */
    private void requestCityNameForGeoCoordinates(int searchSessionId) {
        SearchParams searchParams = getSearchSession(searchSessionId).searchParams;
        // the search session can also use a city for location boundary
        SearchParams.City city = searchParams.getCity();
        if (city != null) {
            Bundle extras = new Bundle();
            extras.putInt(EXTRA_SEARCH_SESSION_ID, searchSessionId);
            geoCoder.getAddressByGeoCoordinates(city.lat, city.lng, extras);
        }
    }

    /**
     * A missing bundle or a -1 id means the result was not requested by this controller. Only the
     * first address's locality is used.
     */
    public void onEvent(GeoCoder.ReverseGeocodingCompletedEvent event) {
        if (event.data == null) {
            return;
        }

        int searchSessionId = event.data.getInt(EXTRA_SEARCH_SESSION_ID, -1);

        if (searchSessionId == -1) {
            return;
        }

        SearchSession searchSession = getSearchSession(searchSessionId);
        SearchParams.City city = searchSession.searchParams.getCity();
        if (city != null) {
            String stringResult; // For Address: getLocality();
            Address address = event.addresses.get(0);
            stringResult = address.getLocality();
            // An empty locality is routed through the failure handler, which gives the city a
            // placeholder name and runs an inaccurate search.
            if (TextUtils.isEmpty(stringResult)) {
                GeoCoder.ReverseGeocodingFailedEvent reverseGeocodingFailedEvent =
                        new GeoCoder.ReverseGeocodingFailedEvent(null, event.data);
                onEvent(reverseGeocodingFailedEvent);
            } else {
                // With a description set, cityNameNeeded returns false on the next pass.
                city.setDescription(stringResult);
                startSearch(searchSessionId);
            }
        }
    }

    /**
     * The "-" description is non-empty, so cityNameNeeded does not request it again and the search
     * continues without location accuracy.
     */
    public void onEvent(GeoCoder.ReverseGeocodingFailedEvent event) {
        if (event.data == null) {
            return;
        }

        int searchSessionId = event.data.getInt(EXTRA_SEARCH_SESSION_ID, -1);

        if (searchSessionId == -1) {
            return;
        }

        SearchSession searchSession = getSearchSession(searchSessionId);
        SearchParams.City city = searchSession.searchParams.getCity();
        if (city != null) {
            city.setDescription("-");
            startInaccurateSearch(searchSessionId);
        }
    }

    /**
     * True only for a radius around a city whose lat and lng both differ from Double.MIN_VALUE and
     * whose description is empty; for example lat 52.1, lng 5.1 and description "" gives true.
     */
    private boolean cityNameNeeded(int searchSessionId) {
        SearchParams searchParams = getSearchSession(searchSessionId).searchParams;
        if (!searchParams.isRadiusAroundCity()) {
            return false;
        }

        boolean cityNameNeeded = false;
        SearchParams.City city = searchParams.getCity();
        if (city != null) {
            boolean geoCoordinatesAlreadyUsed = city.lat != Double.MIN_VALUE && city.lng != Double.MIN_VALUE;
            boolean cityHasNoName = TextUtils.isEmpty(city.getDescription());
            cityNameNeeded = geoCoordinatesAlreadyUsed && cityHasNoName;
        }
        return cityNameNeeded;
    }

    /**
     * The result arrives as LocationReceivedEvent carrying these same extras.
     */
    protected void requestSelfGeoCoordinates(int searchSessionId) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_SEARCH_SESSION_ID, searchSessionId);
        LocationProvider locationProvider = MpApplication.getLocationProvider();
        locationProvider.requestLastKnownLocation(extras);
    }

    /**
     * getInt without a default yields 0 when the key is missing; ids not in the map are dropped.
     * Without a location, radius and distance sort are removed and the search runs inaccurate;
     * otherwise an accurate search re-runs all checks.
     */
    public void onEvent(LocationProvider.LocationReceivedEvent event) {
        int searchSessionId = event.extras.getInt(EXTRA_SEARCH_SESSION_ID);
        boolean isSearchSessionInvalid = !searchSessionExists(searchSessionId);
        if (isSearchSessionInvalid) {
            return;
        }
        boolean receivedSelfGeoCoordinates = event.location != null;
        if (!receivedSelfGeoCoordinates) {
            removeCoordinatesRelatedRefinements(searchSessionId);
            startInaccurateSearch(searchSessionId);
        } else {
            startSearch(searchSessionId);
        }
    }

    /**
     * Geocodes the joined city terms, storing the current description so the reply can be matched
     * to the city in use when it arrives.
     */
    private void requestGeoCoordinatesForCity(int searchSessionId) {
        SearchParams searchParams = getSearchSession(searchSessionId).searchParams;

        Bundle extras = new Bundle();
        String locationName = getLocationNameForGeoCoding(searchParams.getCity());
        extras.putInt(EXTRA_SEARCH_SESSION_ID, searchSessionId);
        // the city name is passed along so that a result can be matched against the city
        // the search session currently uses
        extras.putString(EXTRA_CITY_NAME, searchParams.getCity().getDescription());
        geoCoder.getAddressByLocationName(locationName, extras);
    }

    /**
     * An empty result is handled as a failure. Coordinates are applied only if the name stored at
     * request time still equals, ignoring case, the session's city description; otherwise the
     * result is dropped.
     */
    public void onEvent(GeoCoder.GeoCodingCompletedEvent event) {

        if (event.getData() != null) {

            int searchSessionId = event.getData().getInt(EXTRA_SEARCH_SESSION_ID);
            if (event.getResult().isEmpty()) {
                handleNoGeoCoordinatesForCityError(event.getData());
            } else {
                SearchParams searchParams = getSearchSession(searchSessionId).searchParams;
                String cityNameFromEvent = getCityNameFromEvent(event.getData());
                // getCityNameFromEvent never returns null, so this call cannot fail on the
                // left-hand side.
                if (cityNameFromEvent.equalsIgnoreCase(searchParams.getCity().getDescription())) {
                    Address firstAddress = event.getResult().get(0);
                    searchParams.getCity().lat = firstAddress.getLatitude();
                    searchParams.getCity().lng = firstAddress.getLongitude();
                    // With lat now set, geoCoordinatesForCityNeeded is false on this pass;
                    // reporting happens after the search is started.
                    startSearch(searchSessionId);
                    reportGeoCodingCompleted(event, firstAddress);
                }
            }
        }
    }

    /**
     * Fails the session when the extras are present; the analytics event is sent in every case.
     */
    public void onEvent(GeoCoder.GeoCodingFailedEvent e) {
        if (e.getData() != null) {
            handleNoGeoCoordinatesForCityError(e.getData());
        }
        MpApplication.getGaTracker().sendEvent("other", "geo_coding_failed", e.getLocationName(), null);
    }

    /**
     * Joined terms win over the description: terms ["A", "B"] give "A, B"; no terms gives the
     * description; a null city gives "".
     */
    private String getLocationNameForGeoCoding(SearchParams.City city) {
        String cityName;
        if (city == null) {
            cityName = "";
        } else {
            // use the joined terms when there are any, otherwise only the description
            List<String> termsWithoutDescription = city.getTerms();
            cityName = city.getDescription();
            if (!termsWithoutDescription.isEmpty()) {
                cityName = Joiner.on(", ").join(termsWithoutDescription);
            }
        }
        return cityName;
    }

    /**
     * Builds a SearchFailedEvent with the cannot_get_geo_coordinates message and no wrong-locale
     * flag, and passes it to the own handler so the session ends in ERROR with no items.
     */
    private void handleNoGeoCoordinatesForCityError(@NotNull Bundle extras) {
        int searchSessionId = extras.getInt(EXTRA_SEARCH_SESSION_ID);
        SearchRequest.SearchFailedEvent event =
                new SearchRequest.SearchFailedEvent(searchSessionId, R.string.cannot_get_geo_coordinates, false);
        onEvent(event);
    }

    /**
     * Integer.MAX_VALUE falls outside the 1..100 range of isRadiusUsed, so no coordinate check
     * triggers afterwards; distance sort becomes date descending. Example: radius 25 sorted by
     * distance becomes MAX_VALUE sorted by date.
     */
    private void removeCoordinatesRelatedRefinements(int searchSessionId) {
        SearchSession searchSession = getSearchSession(searchSessionId);
        searchSession.searchParams.setRadius(Integer.MAX_VALUE, false, null);
        if (isSortedByDistance(searchSession.searchParams)) {
            searchSession.searchParams.setSortOrder(SearchParams.SortOrder.DATE_DESCENDING);
        }
    }

    /**
     * Returns a fixed placeholder when the bundle or its name is missing, so comparisons never see
     * null.
     */
    private String getCityNameFromEvent(Bundle extras) {
        String cityName = null;
        if (extras != null) {
            cityName = extras.getString(EXTRA_CITY_NAME);
        }
        if (cityName == null) {
            cityName = "city_does_not_exist";
        }
        return cityName;
    }

    // ====================  UTILS ====================
    private int newSearchSessionId() {
        // Draws until the id is unused and not -2 or -1; -1 is the default id in the extras checks
        // and the homepage field.
        Random random = new Random();
        int randomInt = random.nextInt();
        // -2 and -1 are reserved ids
        while (searchSessions.containsKey(randomInt)
                || randomInt == -2
                || randomInt == -1) {
            randomInt = random.nextInt();
        }
        return randomInt;
    }

    /**
     * Advances the offset first, so the completion handler appends instead of replacing.
     */
    void fetchMoreResults(int searchSessionId) {
        SearchSession searchSession = getSearchSession(searchSessionId);
        searchSession.setToNextPage();
        startSearch(searchSessionId);
    }

    /**
     * True only for a radius around a city, when a radius or distance sort is active and the
     * city's lat is still Double.MIN_VALUE; radius 0 with date sort gives false even with lat
     * unset.
     */
    private boolean geoCoordinatesForCityNeeded(int searchSessionId) {
        SearchParams searchParams = getSearchSession(searchSessionId).searchParams;
        if (!searchParams.isRadiusAroundCity()) {
            return false;
        }
        boolean radiusUsed = isRadiusUsed(searchParams);
        boolean sortedByDistance = isSortedByDistance(searchParams);
        boolean geoCoordinatesNeeded =
                searchParams.getCity() != null
                        && searchParams.getCity().lat == Double.MIN_VALUE;
        return (radiusUsed || sortedByDistance) && geoCoordinatesNeeded;
    }

    /**
     * Needed only outside city mode, when a radius or distance sort is active and no last known
     * location exists.
     */
    private boolean selfGeoCoordinatesNeeded(int searchSessionId) {
        SearchSession searchSession = getSearchSession(searchSessionId);
        SearchParams searchParams = searchSession.searchParams;
        if (searchParams.isRadiusAroundCity()) {
            return false;
        }
        boolean radiusUsed = isRadiusUsed(searchParams);
        boolean sortedByDistance = isSortedByDistance(searchParams);
        boolean areAvailable = MpApplication.getLocationProvider().hasLastKnownLocation();
        return !areAvailable && (radiusUsed || sortedByDistance);
    }

    private boolean isSortedByDistance(SearchParams searchParams) {
        return searchParams.getSortOrder() == SearchParams.SortOrder.DISTANCE_ASCENDING;
    }

    /**
     * Only 1..100 inclusive counts; 0 and Integer.MAX_VALUE are treated as no radius.
     */
    private boolean isRadiusUsed(SearchParams searchParams) {
        return searchParams.getRadius() > 0 && searchParams.getRadius() <= 100;
    }

    /**
     * Resets all params, announces the change and restarts the search.
     */
    public void resetFilters(int searchSessionId) {
        SearchSession searchSession = getSearchSession(searchSessionId);
        searchSession.searchParams.reset();
        notifySearchParamsInvalidated(searchSessionId);
        startSearch(searchSessionId);
    }

    /**
     * Protects this id from removeSearchSession.
     */
    public void setHomepageSearchSessionId(int homepageSearchSessionId) {
        this.homepageSearchSessionId = homepageSearchSessionId;
    }

    public void attributesSelected(String refinement, @Nullable List<String> selectedItems,
                                   int searchSessionId) {

        // The params are changed in place; offset 0 makes the result replace the items instead of
        // being appended.
        SearchParams newSearch = getSearchSession(searchSessionId).searchParams;
        newSearch.addRefinement(refinement, selectedItems);
        newSearch.setOffset(0);
        notifySearchParamsInvalidated(searchSessionId);
        startSearch(searchSessionId);
    }

    public void fromToAttributeSelected(String refinement, int fromValue, int toValue,
                                        int searchSessionId) {

        // An unset bound gives an empty list: from 100 with to unset stores ["100"] under the
        // refinement and [] under its suffixed key.
        SearchParams newSearch = getSearchSession(searchSessionId).searchParams;
        List<String> fromParams = new ArrayList<>();
        if (fromValue != SearchParams.VALUE_NOT_SET) {
            fromParams.add(String.valueOf(fromValue));
        }
        List<String> toParams = new ArrayList<>();
        if (toValue != SearchParams.VALUE_NOT_SET) {
            toParams.add(String.valueOf(toValue));
        }
        newSearch.addRefinement(refinement, fromParams);
        newSearch.addRefinement(refinement + "__tot", toParams);
        newSearch.setOffset(0);
        notifySearchParamsInvalidated(searchSessionId);
        startSearch(searchSessionId);
    }

    public void sortOrderSelected(int searchSessionId, SearchParams.SortOrder sortOrder) {

        // Offset reset gives a first-page reload; only startSearch's session event is posted, not
        // a params event.
        SearchSession searchSession = getSearchSession(searchSessionId);
        searchSession.searchParams.setSortOrder(sortOrder);
        searchSession.searchParams.setOffset(0);
        startSearch(searchSessionId);
    }

    public void categorySelected(CategoryLevel category, int searchSessionId, boolean clearAttributes) {

        // Session refinements are always cleared; attributes only when asked.
        SearchSession searchSession = getSearchSession(searchSessionId);
        SearchParams newSearch = searchSession.searchParams;
        searchSession.setRefinements(Collections.emptyList());
        if (clearAttributes) {
            newSearch.clearAttributes();
        }
        newSearch.setCategoryLevel(category);
        newSearch.setOffset(0);
        notifySearchParamsInvalidated(searchSessionId);
        startSearch(searchSessionId);
    }

    /**
     * Clears attributes by default.
     */
    public void categorySelected(CategoryLevel category, int searchSessionId) {
        categorySelected(category, searchSessionId, true);
    }

    public void locationSelected(int searchSessionId, int radius, boolean isRadiusAroundCity, SearchParams.City city) {

        // An equal city keeps the old object with its resolved coordinates and description, so
        // reselecting it with radius 5 needs no new geocoding. Sort is forced to distance
        // ascending.
        SearchParams newSearch = getSearchSession(searchSessionId).searchParams;
        SearchParams.City oldCity = newSearch.getCity();
        newSearch.setRadius(radius, isRadiusAroundCity, city.equals(oldCity) ? oldCity : city);
        newSearch.setSortOrder(SearchParams.SortOrder.DISTANCE_ASCENDING);
        newSearch.setOffset(0);
        notifySearchParamsInvalidated(searchSessionId);
        startSearch(searchSessionId);
    }

    public void priceRangeSelected(Integer priceFrom, Integer priceTo, int searchSessionId) {
        // Both bounds are passed as given, which may include null.
        SearchParams newSearch = getSearchSession(searchSessionId).searchParams;
        newSearch.setPriceRange(priceFrom, priceTo);
        newSearch.setOffset(0);
        notifySearchParamsInvalidated(searchSessionId);
        startSearch(searchSessionId);
    }

    public void countriesSelected(ArrayList<SearchRefineCountry> countries, int searchSessionId) {
        // Replaces the country filter, resets to the first page and restarts the search.
        SearchParams searchParams = getSearchSession(searchSessionId).searchParams;
        searchParams.setCountries(countries);
        searchParams.setOffset(0);
        notifySearchParamsInvalidated(searchSessionId);
        startSearch(searchSessionId);
    }

    public void languagesSelected(ArrayList<SearchRefineLanguage> languages, int searchSessionId) {
        // Replaces the language filter, resets to the first page and restarts the search.
        SearchParams searchParams = getSearchSession(searchSessionId).searchParams;
        searchParams.setLanguages(languages);
        searchParams.setOffset(0);
        notifySearchParamsInvalidated(searchSessionId);
        startSearch(searchSessionId);
    }

    public void searchTermSelected(String phrase, int searchSessionId) {
        // The term also goes into the history in startSearch.
        SearchParams newSearch = getSearchSession(searchSessionId).searchParams;
        newSearch.setSearchTerm(phrase);
        newSearch.setOffset(0);
        notifySearchParamsInvalidated(searchSessionId);
        startSearch(searchSessionId);
    }

    // ====================  REPORTING ====================
    private void reportGeoCodingCompleted(
            GeoCoder.GeoCodingCompletedEvent event, Address address) {
        // The coordinate source from the extras names the analytics action; the debug log shows
        // the location name with lat:lng.
        String coordinatesSource = GeoCoder.getKeyCoordinatesSource(event.getData());
        MpApplication.getGaTracker().sendEvent(
                "other",
                "geo_coding_completed_with_" + coordinatesSource,
                event.getLocationName(),
                null);
        String coordinatesMessage = address.getLatitude() + ":" + address.getLongitude();
        Logger.d(
                "TWH",
                event.getLocationName() + " => " + coordinatesMessage + " (from " + coordinatesSource + ")");
    }

    // ====================  SEARCH TERM HISTORY ====================

    private void addToSearchTermHistory(String searchTerm) {
        // History is on unless the setting is turned off; empty terms are skipped.
        boolean storeSearchTermsHistory =
                MpApplication.getSettings().getBoolean("store_search_history", true);
        if (storeSearchTermsHistory && !TextUtils.isEmpty(searchTerm)) {
            MpApplication.getStorage().searchTerms().add(searchTerm);
        }
    }

    // ====================  ERROR/EXCEPTION HANDLING ====================
    public static void handleNoSearchSessionException(String callerClassName, int searchSessionId) {
        // Logs every existing id to crash reporting, records the exception and returns the user to
        // the home screen.
        String searchSessionIds =
                Joiner.on(",").join(MpApplication.getSearchController().getSearchSessionIds());
        MpApplication.getCrashlytics()
                .log(callerClassName + ": existing search sessions: " + searchSessionIds + ".");
        MpApplication.getCrashlytics().logException(newNoSearchSessionWithIdException(searchSessionId));
        MpApplication.showHomeScreen();
    }

    /**
     * Only builds the exception; callers decide whether to throw or log it.
     */
    public static Exception newNoSearchSessionWithIdException(int searchSessionId) {
        return new IllegalStateException("No search session with id " + searchSessionId);
    }
}
