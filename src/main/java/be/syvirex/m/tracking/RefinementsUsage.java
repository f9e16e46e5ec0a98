/*
 * Builds the refinements dimension by rendering the search parameters to the real request URL.
 * Each query parameter that is not on the exclusion list becomes a JSON array of its
 * comma-separated values, and the JSON text becomes the value under INDEX_REFINEMENTS_USAGE.
 */
package be.syvirex.m.tracking;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import be.syvirex.m.search.SearchParams;

import java.util.HashSet;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.SearchRequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dimension containing, as a JSON object, the refinement parameters of the search url
 * mapped to their comma separated values.
 */
public class RefinementsUsage extends CustomDimensionInfo {

    /**
     * Paging, sorting and display parameters, which are left out of the JSON.
     */
    private static final Set<String> NOT_REFINEMENTS = new HashSet<>();
    static {
        NOT_REFINEMENTS.add("display_refinements");
        NOT_REFINEMENTS.add("display_short_description");
        NOT_REFINEMENTS.add("display_top");
        NOT_REFINEMENTS.add("homepage_advertentie");
        NOT_REFINEMENTS.add("offset");
        NOT_REFINEMENTS.add("limit");
        NOT_REFINEMENTS.add("sort_by");
        NOT_REFINEMENTS.add("sort_order");
    }

    public static CustomDimensionInfo build(SearchParams searchParams) {
        return new RefinementsUsage(GaCustomDimensions.INDEX_REFINEMENTS_USAGE, buildValue(searchParams));
    }

    private RefinementsUsage(int index, @NonNull String value) {
        super(index, value);
    }

    private static String buildValue(SearchParams searchParams) {
        // Going through the built URL means only parameters that actually appear in the request
        // are reported.
        String searchUrl = new SearchRequestBuilder().buildUrl(searchParams);
        Uri uri = Uri.parse(searchUrl);
        JSONObject value = new JSONObject();
        Set<String> ids = uri.getQueryParameterNames();
        for (String id : ids) {
            appendRefinement(value, uri, id);
        }
        return value.toString();
    }

    private static void appendRefinement(JSONObject value, Uri uri, String refinementId) {
        if (!TextUtils.isEmpty(refinementId) && !NOT_REFINEMENTS.contains(refinementId)) {
            String rawQueryParameterValues = uri.getQueryParameter(refinementId);
            // Parameters with an empty value are skipped, so their key does not appear at all.
            if (!TextUtils.isEmpty(rawQueryParameterValues)) {
                // For example, "brand=a,b" adds "brand":["a","b"]; split drops trailing empty
                // pieces, so "a,," gives ["a"].
                String[] queryParameterValues = rawQueryParameterValues.split(",");

                JSONArray refinementValue = new JSONArray();
                for (String queryParameterValue : queryParameterValues) {
                    refinementValue.put(queryParameterValue);
                }

                try {
                    value.put(refinementId, refinementValue);
                } catch (JSONException e) {
                    MpApplication.getCrashlytics().logException(e); // should never happen, but better safe than sorry ;-)
                }
            }
        }
    }
}
