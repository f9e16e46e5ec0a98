/*
 * Turns a SearchParams into the path and query string of a search request. buildUrl picks one of
 * three shapes: a websearch query passed through encoded, a fixed homepage path, or a regular
 * "/arc" search built by appending parameters in a fixed order. For a regular search the location
 * comes from the city when searching around a city, and otherwise from the LocationProvider given
 * to the constructor. Static helpers join languages, countries and refinement values with commas.
 */
package nl.brisabex.android.capi;

import android.location.Location;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.search.SearchParams;

import com.ebay.ecg.mobile.common.android.util.Function;
import com.ebay.ecg.mobile.common.android.util.Joiner;
import com.ebay.ecg.mobile.common.android.util.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.datamodel.SearchRefineLanguage;

import org.jetbrains.annotations.Nullable;

/** Builder class for search requests. */
public class SearchRequestBuilder {

    /**
     * Limit used by the single-argument buildUrl.
     */
    public static final int SEARCH_RESULTS_PER_REQUEST = 35;
    public static final String HOMEPAGE_ADVERTENTIE_QUERY_PARAM = "homepage_advertentie";
    public static final String DISPLAY_TOP_QUERY_PARAM = "display_top";
    public static final String DISPLAY_REFINEMENTS_QUERY_PARAM = "display_refinements";
    public static final String DISPLAY_SHORT_DESCRIPTION_QUERY_PARAM = "display_short_description";

    /**
     * Reads the application's last known location on every call, so each built url uses the newest
     * fix; a null result means no location parameters are added.
     */
    private static final LocationProvider DEFAULT_LOCATION_PROVIDER = new LocationProvider() {
        @Override
        @Nullable
        public Location getCurrentLocation() {
            return MpApplication.getLocationProvider().getLastKnownLocation();
        }
    };

    /**
     * Used with Lists.map to turn the selected countries into request values before they are
     * joined with commas.
     */
    private static final Function<SearchRefineCountry, String> TO_COUNTRY_PARAM_VALUE =
            new Function<SearchRefineCountry, String>() {
                @Override
                public String execute(SearchRefineCountry searchRefineCountry) {
                    return searchRefineCountry.getParamValue();
                }
            };

    private static final Function<SearchRefineLanguage, String> TO_LANGUAGE_PARAM_VALUE =
            new Function<SearchRefineLanguage, String>() {
                @Override
                public String execute(SearchRefineLanguage searchRefineLanguage) {
                    return searchRefineLanguage.getParamValue();
                }
            };

    /**
     * When null, current-location parameters are never added; city coordinates still are.
     */
    @Nullable
    private LocationProvider locationProvider;

    public SearchRequestBuilder() {
        this(DEFAULT_LOCATION_PROVIDER);
    }

    /**
     * Passing null turns off current-location parameters; tests can pass their own provider
     * through the VisibleForTesting interface.
     */
    public SearchRequestBuilder(@android.support.annotation.Nullable LocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    /**
     * Build the url for a searchRequest for the given {@code params} with the default number of search
     * results {@link #SEARCH_RESULTS_PER_REQUEST}
     */
    public String buildUrl(SearchParams params) {
        return buildUrl(params, SEARCH_RESULTS_PER_REQUEST);
    }

    /**
     * Build the url for a searchRequest for the given {@code params} and the given number of results
     * {@code limit}
     */
    public String buildUrl(SearchParams params, int limit) {
        String urlPathAndQuery;
        // A non-empty websearch query wins over both the homepage preview and a regular search.
        String websearchQuery = params.getWebsearchUrl();
        if (!TextUtils.isEmpty(websearchQuery)) {
            // Websearch: pass the given query on as is
            urlPathAndQuery = "/websearch?search=" + urlEncodeOrThrow(websearchQuery)
                    + "&" + DISPLAY_REFINEMENTS_QUERY_PARAM + "=1";
        } else if (params.isHomepageFeaturedAdsPreview()) {
            urlPathAndQuery = "/advs/homepage";
        } else {
        /* Build a regular search */

            StringBuilder searchQuery = new StringBuilder();
            // Each parameter after "?" is written with a leading "&", so the order of the blocks
            // below decides the order in the query.
            searchQuery.append("/arc");
            searchQuery.append(params.getCategoryLevel().getLevelPath());
            searchQuery.append("?");

            if (!TextUtils.isEmpty(params.getSearchTerm())) {
                searchQuery.append("&query=").append(urlEncodeOrThrow(params.getSearchTerm()));
            }

            // VALUE_NOT_SET is the only value that leaves a bound out, so a price of 0 is still
            // sent.
            if (params.getFromPrice() != SearchParams.VALUE_NOT_SET) {
                searchQuery.append("&price_minimum=").append(params.getFromPrice());
            }
            if (params.getToPrice() != SearchParams.VALUE_NOT_SET) {
                searchQuery.append("&price_maximum=").append(params.getToPrice());
            }

            if (!TextUtils.isEmpty(params.getUserId())) {
                searchQuery.append("&uid=").append(params.getUserId());
            }

            // Offset and limit are sent on every regular search, even when no other filter is set.
            searchQuery.append("&offset=").append(params.getOffset());
            searchQuery.append("&limit=").append(limit);

            // queryParamForLanguages throws IllegalArgumentException when more than two languages
            // are selected, which aborts the whole build.
            if (params.getLanguages().size() > 0) {
                searchQuery.append("&language=").append(queryParamForLanguages(params.getLanguages()));
            }

            if (params.getCountries().size() > 0) {
                searchQuery.append("&country=").append(
                        Joiner.on(",").join(Lists.map(params.getCountries(), TO_COUNTRY_PARAM_VALUE)));
            }

            // Only radii from 1 to 100 are sent, multiplied by 1000: a radius of 25 gives
            // "&distance=25000", while 0, negative values or 101 add nothing.
            if (params.getRadius() > 0 && params.getRadius() <= 100) {
                searchQuery.append(String.format(Locale.US, "&distance=%d", params.getRadius() * 1000));
            }

            String locationParams;
            // In city mode the city's coordinates are used even when the provider has a fix;
            // otherwise a missing provider or fix leaves location out.
            if (params.isRadiusAroundCity()) {
                locationParams = getCityLocationParams(params.getCity());
            } else {
                locationParams = getCurrentLocationParams();
            }
            if (locationParams != null) {
                searchQuery.append(locationParams);
            }

            searchQuery.append("&").append(DISPLAY_REFINEMENTS_QUERY_PARAM).append("=1");
            searchQuery.append("&").append(DISPLAY_SHORT_DESCRIPTION_QUERY_PARAM).append("=1");

            // Exactly one of the homepage flag and the display_top flag is added.
            if (params.isHomepageFeaturedAds()) {
                searchQuery.append("&").append(HOMEPAGE_ADVERTENTIE_QUERY_PARAM).append("=1");
            } else {
                searchQuery.append("&").append(DISPLAY_TOP_QUERY_PARAM).append("=1");
            }

            // Refinements come after the fixed flags, and the sort order parameters are appended
            // last.
            appendRefinementParams(searchQuery, params.getRefinements());

            searchQuery.append(params.getSortOrder().asRequestParams());

            // Return path and query
            urlPathAndQuery = searchQuery.toString();
        }
        return urlPathAndQuery;
    }

    /**
     * UTF-8 must be supported by every Java platform, so the catch is not expected to run; it is
     * rethrown unchecked so callers need not handle it.
     */
    private String urlEncodeOrThrow(String toEncode) {
        try {
            return URLEncoder.encode(toEncode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e("TWH", "Unable to URL encode: " + toEncode, e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Two selected languages become "all", and one becomes its own value; an empty list is not
     * passed in by buildUrl, because it checks the size first.
     */
    private static String queryParamForLanguages(List<SearchRefineLanguage> languages) {
        if (languages.size() > 2) {
            throw new IllegalArgumentException("Not more than 2 languages could be selected!");
        }

        return languages.size() == 2 ? "all"
                : Joiner.on(",").join(Lists.map(languages, TO_LANGUAGE_PARAM_VALUE));
    }

    /**
     * Values are joined with commas, so key "k" with values "a" and "b" adds "&k=a,b"; a null map,
     * or a key with a null or empty list, adds nothing.
     */
    private static void appendRefinementParams(StringBuilder queryBuilder, Map<String, ArrayList<String>> refinements) {
        if (refinements == null) {
            return;
        }

        for (Map.Entry<String, ArrayList<String>> refinement : refinements.entrySet()) {
            ArrayList<String> refinementValues = refinement.getValue();

            if (refinementValues == null || refinementValues.size() <= 0) {
                continue;
            }

            String paramValue = Joiner.on(",").join(refinementValues);

            // Skip refinements that have both 0 and 1 selected
            if ("0,1".equals(paramValue) || "1,0".equals(paramValue)) {
                continue;
            }

            queryBuilder.append("&").append(refinement.getKey()).append("=").append(paramValue);
        }
    }

    /**
     * Returns null when there is no provider or the provider has no location, and buildUrl then
     * appends nothing.
     */
    @Nullable
    private String getCurrentLocationParams() {
        String locationParams = null;
        if (locationProvider != null) {
            Location currentLocation = locationProvider.getCurrentLocation();
            if (currentLocation != null) {
                locationParams = formatLocationParams(
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude()
                );
            }
        }
        return locationParams;
    }

    private String getCityLocationParams(SearchParams.City city) {
        return formatLocationParams(city.lat, city.lng);
    }

    /**
     * Locale.US keeps "." as the decimal separator whatever the device locale, and %f gives six
     * decimals, so 52.37 becomes "latitude=52.370000".
     */
    private String formatLocationParams(double lattitude, double longitude) {
        return String.format(Locale.US, "&latitude=%f&longitude=%f", lattitude, longitude);
    }

    @VisibleForTesting
    public interface LocationProvider {

        @Nullable
        Location getCurrentLocation();
    }
}
