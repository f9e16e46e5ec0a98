/*
 * Fetches ads matching a title, category and condition, and turns their prices into a count of ads
 * per price in cents, sorted from lowest to highest price. The search URL is built before the
 * superclass constructor runs. The JSON response becomes a SearchResponse, and PriceSuggestions
 * builds and trims the histogram from it. On success the result is posted on the application event
 * bus as a PriceSuggestionsReceivedEvent. The used flag is kept on the request so the parsed
 * result can report which condition it was asked for.
 */
package be.syvirex.m.network.requests;

import android.util.Log;

import be.syvirex.m.api.model.SearchResponse;
import be.syvirex.m.search.SearchParams;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.capi.SearchRequestBuilder;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.utils.PriceUtils;

/**
 * Loads price suggestions from the CAPI.
 */
public class SuggestPriceRequest extends BaseRequest<SuggestPriceRequest.PriceSuggestions> {

    /**
     * Needed again when the response is parsed; the URL is the only other place it appears.
     */
    private final boolean used;

    public SuggestPriceRequest(String title, CategoryLevel category, boolean used) {
        // The URL comes from a static helper because nothing can run before the super call.
        super(Request.Method.GET, priceSuggestionsUrl(title, category, used), null, new OkListener(), new ErrorListener());
        this.used = used;
    }

    private static String priceSuggestionsUrl(String title, CategoryLevel category, boolean used) {
        SearchParams searchParams = new SearchParams(title);
        searchParams.setCategoryLevel(category);

        searchParams.setPriceRange(0, 10000000);
        // The boolean picks one of two refinement values, so each request searches one condition
        // only.
        searchParams.addRefinement("conditie", Collections.singletonList(used ? "gebruikt" : "nieuw"));
        String url = new SearchRequestBuilder().buildUrl(searchParams, 100);

        Log.i("TWH", "Url:");
        Log.i("TWH", url);

        // The builder's URL is prefixed with "/arc" before url() turns it into the full request
        // address.
        return url("/arc" + url);
    }

    @Override
    protected Response<PriceSuggestions> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        SearchResponse searchResponse = getMapper().readValue(response.data, SearchResponse.class);

        // Passes the stored flag along so PriceSuggestions.isUsed matches the request that
        // produced it.
        return Response.success(new PriceSuggestions(searchResponse, used), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError error) throws IOException {
        return error;
    }

    public static class PriceSuggestionsReceivedEvent {
        public final PriceSuggestions suggestions;

        public PriceSuggestionsReceivedEvent(PriceSuggestions suggestions) {
            this.suggestions = suggestions;
        }
    }

    private static class OkListener implements Response.Listener<PriceSuggestions> {
        @Override
        public void onResponse(PriceSuggestions response) {

            Log.i("TWH", "Suggestions:");
            Log.i("TWH", response.toString());

            // Subscribers must handle getSuggestions() returning null when the search found no
            // ads.
            MpApplication.getEventBus().post(new PriceSuggestionsReceivedEvent(response));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Totally ignore errors
        }
    }

    public static class PriceSuggestions {

        private final boolean used;
        /**
         * Maps a price in cents to the number of ads at exactly that price; it is null when the
         * search returned no ads.
         */
        private final Map<Integer, Integer> suggestions;

        public PriceSuggestions(SearchResponse response, boolean used) {
            this.used = used;
            List<Ad> result = response.getResult();
            // A missing or empty result list gives null, not an empty map. A map that is built can
            // still be empty if no ad has a usable price.
            if (result == null || result.isEmpty()) {
                this.suggestions = null;
            } else {
                this.suggestions = buildSuggestions(result);
            }
        }

        public Map<Integer, Integer> getSuggestions() {
            return suggestions;
        }

        public boolean isUsed() {
            return used;
        }

        private Map<Integer, Integer> buildSuggestions(List<Ad> list) {
            final Map<Integer, Integer> suggestions = new TreeMap<Integer, Integer>();

            for (Ad ad : list) {
                int priceInCents = PriceUtils.getPriceInCents(ad.price);
                // Ads whose price converts to Integer.MIN_VALUE are left out of the counts.
                if (priceInCents != Integer.MIN_VALUE) {
                    append(suggestions, priceInCents);
                }
            }

            removeTopAndBottom(suggestions);

            return suggestions;
        }

        private void removeTopAndBottom(Map<Integer, Integer> suggestions) {
            // The keys are copied first, in ascending order because the map is a TreeMap, so
            // removing entries does not disturb the iteration.
            ArrayList<Integer> labels = new ArrayList<Integer>(suggestions.keySet());
            // Trims by distinct prices, not by ad count. With 25 distinct prices, 25 / 10 = 2, so
            // the two lowest and two highest prices are removed. Below 10 distinct prices nothing
            // is removed.
            int cutRemove = labels.size() / 10;
            Log.i("TWH", "*** removing " + (cutRemove * 2) + " out of " + labels.size() + " labels");
            for (int i = 0; i < cutRemove; i++) {
                suggestions.remove(labels.get(i));
                Log.i("TWH", "*** removed " + labels.get(i));
                suggestions.remove(labels.get(labels.size() - 1 - i));
                Log.i("TWH", "*** removed " + labels.get(labels.size() - 1 - i));
            }
        }

        private void append(Map<Integer, Integer> suggestions, int cents) {
            // The first ad at a price stores 1 and later ones add to it. For example, prices 500,
            // 500 and 700 give {500=2, 700=1}.
            if (suggestions.get(cents) == null) {
                suggestions.put(cents, 1);
            } else {
                int oldValue = suggestions.get(cents);
                suggestions.put(cents, oldValue + 1);
            }
        }

        @Override
        public String toString() {
            return suggestions == null ? "null" : suggestions.toString();
        }
    }
}
