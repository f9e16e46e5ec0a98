/** Search endpoints of the stand-in marketplace API (see ApiServer): /arc, /websearch, /advs/homepage, /search/search-bar.json. */
package apiserver;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * GET endpoints answering api.model.SearchResponse {url, count, result[], refinements[],
 * afdelingen[], next_page} (SearchRequest, SuggestArcRequest, HomepageFeaturedAdsRequest) and
 * SearchSuggestionsRequest.SearchSuggestionsResponse.
 *
 * <p>/arc[/afdeling[/rubriek[/categorie]]] takes the parameters SearchRequestBuilder sends:
 * query, price_minimum and price_maximum (whole euros), uid, offset and limit, language
 * (nl|fr|all), country (be,nl,fr), distance (metres) around latitude/longitude (or around
 * postcode= or city=), display_refinements, display_short_description, homepage_advertentie,
 * display_top, sort_by (price|date|distance) with sort_order (asc|desc), and a parameter per
 * refinement: option values comma-separated, 1 or 0 for booleans, lower bounds of years and ranges
 * under the id and upper bounds under id__tot. SuggestArcRequest's display_result=0 gives no ads
 * and every subcategory (count 0 included), matching the query on any of its words.
 */
final class SearchHandler implements ApiServer.Handler {

    private static final int DEFAULT_LIMIT = 35;
    private static final int MAX_LIMIT = 100;
    private static final int HOMEPAGE_LIMIT = 10;

    /** Parameters that are no filter and do not go into the url of the answer. */
    private static final Set<String> PAGING_AND_DISPLAY = new HashSet<>(Arrays.asList(
            "offset", "limit", "display_refinements", "display_short_description", "display_top",
            "display_expand_arc", "display_result"));

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        String apiPath = exchange.apiPath();
        if (apiPath == null || !"GET".equals(exchange.method())) {
            return false;
        }
        List<String> segments = exchange.apiSegments();
        if (!segments.isEmpty() && "arc".equals(segments.get(0))) {
            List<String> path = segments.subList(1, segments.size());
            search(exchange, path, exchange.params(), false);
        } else if (segments.equals(Collections.singletonList("websearch"))) {
            websearch(exchange);
        } else if (segments.equals(Arrays.asList("advs", "homepage"))) {
            homepage(exchange);
        } else if (segments.equals(Arrays.asList("search", "search-bar.json"))) {
            suggestions(exchange);
        } else {
            return false;
        }
        return true;
    }

    // ==================== /arc ====================

    private void search(ApiExchange exchange, List<String> path, Map<String, List<String>> params,
                        boolean websearch) throws IOException {
        DataStore store = exchange.store();
        if (path.size() > 3 || !store.isValidPath(path)) {
            exchange.sendError(404, "unknown_category", "Unknown category " + String.join("/", path));
            return;
        }
        Filters filters = new Filters(store, store.categoryForPath(path), params);
        boolean treeMode = filters.anyWord;

        List<DataStore.StoredAd> all = store.ads();
        List<DataStore.StoredAd> hits = new ArrayList<>();
        for (DataStore.StoredAd ad : all) {
            if (filters.matches(ad, null, false)) {
                hits.add(ad);
            }
        }
        boolean displayTop = "1".equals(first(params, "display_top"));
        sort(hits, filters, first(params, "sort_by"), first(params, "sort_order"), displayTop);

        int offset = Math.max(0, intValue(first(params, "offset"), 0));
        int limit = intValue(first(params, "limit"), DEFAULT_LIMIT);
        if (limit <= 0) {
            limit = DEFAULT_LIMIT;
        }
        limit = Math.min(limit, MAX_LIMIT);

        boolean shortDescription = "1".equals(first(params, "display_short_description"));
        List<Object> result = new ArrayList<>();
        if (!treeMode) {
            for (int i = offset; i < hits.size() && i < offset + limit; i++) {
                DataStore.StoredAd ad = hits.get(i);
                result.add(AdJson.ad(exchange, ad, filters.distanceTo(ad), shortDescription,
                        displayTop && ad.hasFeature("top_advertentie")));
            }
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("url", exchange.apiUrl(arcPath(path)) + canonicalQuery(params));
        response.put("count", hits.size());
        response.put("result", result);
        if ("1".equals(first(params, "display_refinements"))) {
            response.put("refinements", refinements(store, filters, all));
        }
        response.put("afdelingen", histogram(exchange, filters, all, treeMode));
        String nextPage = null;
        if (!treeMode && offset + limit < hits.size()) {
            nextPage = websearch
                    ? exchange.apiUrl(arcPath(path)) + "?" + withOffset(queryString(params), offset + limit)
                    : exchange.selfUrl(withOffset(exchange.rawQuery(), offset + limit));
        }
        response.put("next_page", nextPage);
        exchange.sendJson(200, response);
    }

    private static String arcPath(List<String> path) {
        StringBuilder arc = new StringBuilder("/arc");
        for (String id : path) {
            arc.append('/').append(id);
        }
        return arc.toString();
    }

    /** "?query=x&..." with the filter parameters only (no offset, limit or display flags), or "". */
    private static String canonicalQuery(Map<String, List<String>> params) {
        Map<String, List<String>> filtersOnly = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            if (!PAGING_AND_DISPLAY.contains(param.getKey())) {
                filtersOnly.put(param.getKey(), param.getValue());
            }
        }
        String query = queryString(filtersOnly);
        return query.isEmpty() ? "" : "?" + query;
    }

    private static String queryString(Map<String, List<String>> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            for (String value : param.getValue()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode(param.getKey())).append('=').append(encode(value).replace("%2C", ","));
            }
        }
        return query.toString();
    }

    private static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The raw query with every offset parameter replaced by offset=N. */
    private static String withOffset(String rawQuery, int offset) {
        StringBuilder query = new StringBuilder();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty() && !pair.equals("offset") && !pair.startsWith("offset=")) {
                    query.append(query.length() > 0 ? "&" : "").append(pair);
                }
            }
        }
        return query.append(query.length() > 0 ? "&" : "").append("offset=").append(offset).toString();
    }

    private static void sort(List<DataStore.StoredAd> ads, Filters filters, String sortBy, String sortOrder,
                             boolean topFirst) {
        Comparator<DataStore.StoredAd> newest = (a, b) -> b.date.compareTo(a.date);
        Comparator<DataStore.StoredAd> order;
        boolean descending = "desc".equalsIgnoreCase(sortOrder);
        if ("price".equalsIgnoreCase(sortBy)) {
            // Ads without an amount (ruilen, teab, nvt) come last either way; gratis counts as 0.
            order = (a, b) -> {
                Integer pa = priceForSorting(a);
                Integer pb = priceForSorting(b);
                if (pa == null || pb == null) {
                    return pa == null ? (pb == null ? 0 : 1) : -1;
                }
                return descending ? pb.compareTo(pa) : pa.compareTo(pb);
            };
            order = order.thenComparing(newest);
        } else if ("distance".equalsIgnoreCase(sortBy) && filters.hasCentre()) {
            order = Comparator.comparingDouble((DataStore.StoredAd ad) -> {
                Integer distance = filters.distanceTo(ad);
                return distance == null ? Double.MAX_VALUE : distance;
            });
            if (descending) {
                order = order.reversed();
            }
            order = order.thenComparing(newest);
        } else {
            order = "asc".equalsIgnoreCase(sortOrder) && "date".equalsIgnoreCase(sortBy) ? newest.reversed() : newest;
            if (topFirst) {
                // Top ads go first in the default order.
                Comparator<DataStore.StoredAd> top = Comparator.comparingInt(ad -> ad.hasFeature("top_advertentie") ? 0 : 1);
                order = top.thenComparing(order);
            }
        }
        ads.sort(order);
    }

    private static Integer priceForSorting(DataStore.StoredAd ad) {
        return "fixed".equals(ad.priceType) ? Integer.valueOf(ad.priceCents) : "gratis".equals(ad.priceType) ? Integer.valueOf(0) : null;
    }

    /**
     * SearchRefinement list for the selected afdeling (only general ones at the root). Options
     * carry a count: the hits with that value when every other filter stays (an extra field; the
     * app's ValuePair reads only value and title).
     */
    private static List<Object> refinements(DataStore store, Filters filters, List<DataStore.StoredAd> all) {
        DataStore.Category afdeling = filters.category == null ? null : filters.category.afdeling();
        List<Object> refinements = new ArrayList<>();
        for (DataStore.Attribute attribute : store.attributes()) {
            if (!attribute.appliesTo(afdeling)) {
                continue;
            }
            Map<String, Object> refinement = new LinkedHashMap<>();
            refinement.put("id", attribute.id);
            refinement.put("title", attribute.title);
            if ("option".equals(attribute.type)) {
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (String value : attribute.options.keySet()) {
                    counts.put(value, 0);
                }
                for (DataStore.StoredAd ad : all) {
                    if (filters.matches(ad, attribute.id, false)) {
                        for (String value : ad.values(attribute.id)) {
                            if (counts.containsKey(value)) {
                                counts.put(value, counts.get(value) + 1);
                            }
                        }
                    }
                }
                List<Object> options = new ArrayList<>();
                for (Map.Entry<String, String> option : attribute.options.entrySet()) {
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("value", option.getKey());
                    json.put("title", option.getValue());
                    json.put("count", counts.get(option.getKey()));
                    options.add(json);
                }
                refinement.put("options", options);
            }
            // Last: SearchRefinement.setType gives booleans their yes/no options itself.
            refinement.put("type", attribute.type);
            refinements.add(refinement);
        }
        return refinements;
    }

    /**
     * afdelingen[] as RefineSearchByArcFragment and SuggestArcRequest read it: at the root every
     * afdeling without rubrieken; below an afdeling that afdeling with its rubrieken (without
     * categorieen); below a rubriek the afdeling, that rubriek and its categorieen; at a categorie
     * the chain down to that categorie alone. Counts ignore the category filter of the search.
     * Nodes without hits are left out, except in tree mode and the chain of the selected category.
     */
    private static List<Object> histogram(ApiExchange exchange, Filters filters, List<DataStore.StoredAd> all,
                                          boolean treeMode) {
        Map<String, Integer> counts = new TreeMap<>();
        for (DataStore.StoredAd ad : all) {
            if (filters.matches(ad, null, true)) {
                for (String id : ad.arc) {
                    counts.merge(id, 1, Integer::sum);
                }
            }
        }
        DataStore.Category selected = filters.category;
        List<DataStore.Category> chain = new ArrayList<>();
        for (DataStore.Category c = selected; c != null; c = c.parent) {
            chain.add(0, c);
        }
        List<DataStore.Category> children = selected == null ? exchange.store().afdelingen()
                : selected.level < 3 ? selected.children : Collections.<DataStore.Category>emptyList();

        List<Object> childNodes = new ArrayList<>();
        for (DataStore.Category child : children) {
            int count = counts.getOrDefault(child.id, 0);
            if (treeMode || count > 0) {
                childNodes.add(node(exchange, child, count));
            }
        }
        if (selected == null) {
            return childNodes;
        }
        // Build the chain from the bottom up; at a categorie the list below it is just itself.
        List<Object> below = selected.level == 3
                ? Collections.<Object>singletonList(node(exchange, selected, counts.getOrDefault(selected.id, 0)))
                : childNodes;
        int start = selected.level == 3 ? chain.size() - 2 : chain.size() - 1;
        for (int i = start; i >= 0; i--) {
            DataStore.Category c = chain.get(i);
            Map<String, Object> node = node(exchange, c, counts.getOrDefault(c.id, 0));
            node.put(c.level == 1 ? "rubrieken" : "categorieen", below);
            below = Collections.<Object>singletonList(node);
        }
        return below;
    }

    /** nl.brisabex.android.capi.ArcNode */
    private static Map<String, Object> node(ApiExchange exchange, DataStore.Category category, int count) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", category.id);
        node.put("title", category.title);
        node.put("static_id", category.staticId);
        node.put("count", count);
        node.put("url", exchange.apiUrl(arcPath(category.path())));
        node.put("arc", category.path());
        return node;
    }

    // ==================== /websearch ====================

    /**
     * A website listing URL (…/lrp/&lt;category path&gt;?query=… or …/arc/…) searched as /arc with
     * the same parameters; url in the answer is that /arc URL, which the app parses back into its
     * search. 410 (the app then opens the browser) for pages that are no listing and for a page
     * in another language than the request's locale (/fr/… or /nl/… first in the path).
     */
    private void websearch(ApiExchange exchange) throws IOException {
        String website = exchange.param("search");
        if (website == null || website.trim().isEmpty()) {
            exchange.sendError(400, "missing_parameter", "search is required");
            return;
        }
        URI uri;
        try {
            uri = new URI(website.trim());
        } catch (URISyntaxException e) {
            exchange.sendError(400, "invalid_parameter", "search is no URL");
            return;
        }
        List<String> segments = new ArrayList<>();
        if (uri.getRawPath() != null) {
            for (String segment : uri.getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(ApiExchange.decode(segment));
                }
            }
        }
        int marker = Math.max(segments.lastIndexOf("lrp"), segments.lastIndexOf("arc"));
        if (marker < 0) {
            exchange.sendError(410, "not_a_listing", "Not a search page: " + website);
            return;
        }
        if (marker > 0 && segments.get(0).matches("nl|fr") && !segments.get(0).equals(exchange.language())) {
            exchange.sendError(410, "wrong_locale", "Page of another language: " + website);
            return;
        }
        Map<String, List<String>> params = new LinkedHashMap<>(ApiExchange.parseQuery(uri.getRawQuery()));
        params.remove("offset");
        params.remove("limit");
        if (exchange.param("display_refinements") != null) {
            params.put("display_refinements", Collections.singletonList(exchange.param("display_refinements")));
        }
        params.put("display_top", Collections.singletonList("1"));
        search(exchange, segments.subList(marker + 1, segments.size()), params, true);
    }

    // ==================== /advs/homepage ====================

    /** Ads with an active homepage feature, newest first; offset and limit (10) are optional. */
    private void homepage(ApiExchange exchange) throws IOException {
        List<DataStore.StoredAd> featured = new ArrayList<>();
        for (DataStore.StoredAd ad : exchange.store().ads()) {
            if (ad.hasFeature("homepage_advertentie") && !ad.feeUnpaid) {
                featured.add(ad);
            }
        }
        featured.sort((a, b) -> b.date.compareTo(a.date));
        int offset = Math.max(0, exchange.intParam("offset", 0));
        int limit = Math.min(MAX_LIMIT, Math.max(1, exchange.intParam("limit", HOMEPAGE_LIMIT)));
        List<Object> result = new ArrayList<>();
        for (int i = offset; i < featured.size() && i < offset + limit; i++) {
            result.add(AdJson.ad(exchange, featured.get(i), null, true, false));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("url", exchange.apiUrl("/advs/homepage"));
        response.put("count", featured.size());
        response.put("result", result);
        response.put("next_page", offset + limit < featured.size()
                ? exchange.selfUrl(withOffset(exchange.rawQuery(), offset + limit)) : null);
        exchange.sendJson(200, response);
    }

    // ==================== /search/search-bar.json ====================

    /**
     * arc_suggestions: up to 3 {search_query, arc: [afdeling, rubriek]} for the rubrieken with the
     * most ads matching the typed term; autocompletions: up to 8 {search_query} built from words
     * and word pairs of ad titles that begin with the term (or with its last word).
     */
    private void suggestions(ApiExchange exchange) throws IOException {
        String query = exchange.param("query") == null ? "" : exchange.param("query").trim();
        String term = normalize(query);
        List<Object> arcSuggestions = new ArrayList<>();
        List<Object> autocompletions = new ArrayList<>();
        if (!term.isEmpty()) {
            DataStore store = exchange.store();
            Map<String, Integer> perRubriek = new LinkedHashMap<>();
            Map<String, Integer> completions = new TreeMap<>();
            for (DataStore.StoredAd ad : store.ads()) {
                if (ad.feeUnpaid) {
                    continue;
                }
                if (Filters.containsAllWords(ad, words(term)) && ad.arc.size() >= 2) {
                    perRubriek.merge(ad.arc.get(1), 1, Integer::sum);
                }
                String[] titleWords = ad.title.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}\\- ]", " ")
                        .trim().split("\\s+");
                for (int i = 0; i < titleWords.length; i++) {
                    addCompletion(completions, titleWords[i], term);
                    if (i + 1 < titleWords.length) {
                        addCompletion(completions, titleWords[i] + " " + titleWords[i + 1], term);
                    }
                }
            }
            List<Map.Entry<String, Integer>> rubrieken = new ArrayList<>(perRubriek.entrySet());
            rubrieken.sort((a, b) -> b.getValue() - a.getValue());
            for (Map.Entry<String, Integer> entry : rubrieken.subList(0, Math.min(3, rubrieken.size()))) {
                DataStore.Category rubriek = store.category(entry.getKey());
                List<Object> arc = new ArrayList<>();
                arc.add(section(rubriek.parent));
                arc.add(section(rubriek));
                Map<String, Object> suggestion = new LinkedHashMap<>();
                suggestion.put("search_query", query);
                suggestion.put("arc", arc);
                arcSuggestions.add(suggestion);
            }
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(completions.entrySet());
            sorted.sort((a, b) -> b.getValue() - a.getValue());
            for (Map.Entry<String, Integer> entry : sorted.subList(0, Math.min(8, sorted.size()))) {
                Map<String, Object> suggestion = new LinkedHashMap<>();
                suggestion.put("search_query", entry.getKey());
                autocompletions.add(suggestion);
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("arc_suggestions", arcSuggestions);
        response.put("autocompletions", autocompletions);
        exchange.sendJson(200, response);
    }

    private static void addCompletion(Map<String, Integer> completions, String candidate, String term) {
        String normalized = normalize(candidate);
        if (normalized.length() > term.length() && normalized.startsWith(term) && candidate.length() >= 3) {
            completions.merge(candidate, 1, Integer::sum);
        }
    }

    /** model.SearchSuggestion.ArcSection: about is the category id (a path segment). */
    private static Map<String, Object> section(DataStore.Category category) {
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("title", category.title);
        section.put("about", category.id);
        section.put("static_id", category.staticId);
        return section;
    }

    // ==================== filters ====================

    /** Lower case without accents, so "megane" finds "Mégane". */
    static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static List<String> words(String normalized) {
        List<String> words = new ArrayList<>();
        for (String word : normalized.split("[\\s,]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int intValue(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Double doubleValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The filters of one search, read from its parameters. */
    private static final class Filters {
        final DataStore store;
        final DataStore.Category category;
        final List<String> words;
        /** SuggestArcRequest (display_result=0) asks with an ad title: any of its words will do. */
        final boolean anyWord;
        final Integer priceMinimum;
        final Integer priceMaximum;
        final String uid;
        final Set<String> languages;
        final Set<String> countries;
        final boolean homepageOnly;
        Double latitude;
        Double longitude;
        final Integer distance;
        String postcode;
        /** Attribute id → selected option values, or [from, to] for years and ranges (null = open). */
        final Map<String, List<String>> attributeValues = new LinkedHashMap<>();
        final Map<String, Long[]> attributeRanges = new LinkedHashMap<>();

        Filters(DataStore store, DataStore.Category category, Map<String, List<String>> params) {
            this.store = store;
            this.category = category;
            this.words = words(normalize(first(params, "query")));
            this.anyWord = "0".equals(first(params, "display_result"));
            Double min = doubleValue(first(params, "price_minimum"));
            Double max = doubleValue(first(params, "price_maximum"));
            this.priceMinimum = min == null || min < 0 ? null : (int) Math.round(min * 100);
            this.priceMaximum = max == null || max < 0 || max >= Integer.MAX_VALUE / 100 ? null : (int) Math.round(max * 100);
            String uidParam = first(params, "uid");
            this.uid = uidParam == null || uidParam.isEmpty() ? null : uidParam;
            this.languages = codes(first(params, "language"));
            this.countries = codes(first(params, "country"));
            this.homepageOnly = "1".equals(first(params, "homepage_advertentie"));

            latitude = doubleValue(first(params, "latitude"));
            longitude = doubleValue(first(params, "longitude"));
            Integer distanceParam = doubleValue(first(params, "distance")) == null ? null
                    : (int) Math.round(doubleValue(first(params, "distance")));
            DataStore.Place place = store.place(first(params, "postcode"));
            if (place == null && first(params, "city") != null) {
                place = store.placeByCity(first(params, "city"));
            }
            if (place != null && (latitude == null || longitude == null)) {
                latitude = place.lat;
                longitude = place.lon;
                // Without a distance a postcode or city means exactly that place.
                if (distanceParam == null) {
                    postcode = place.postcode;
                }
            } else if ((first(params, "postcode") != null || first(params, "city") != null) && place == null) {
                postcode = "-"; // an unknown place matches nothing
            }
            this.distance = distanceParam == null || distanceParam <= 0 ? null : distanceParam;

            for (Map.Entry<String, List<String>> param : params.entrySet()) {
                String name = param.getKey();
                String value = param.getValue().isEmpty() ? "" : param.getValue().get(0);
                boolean upper = name.endsWith("__tot");
                DataStore.Attribute attribute = store.attribute(upper ? name.substring(0, name.length() - 5) : name);
                if (attribute == null || value.trim().isEmpty()) {
                    continue;
                }
                if (attribute.isNumeric()) {
                    Double bound = doubleValue(value);
                    if (bound != null) {
                        Long[] range = attributeRanges.computeIfAbsent(attribute.id, k -> new Long[2]);
                        range[upper ? 1 : 0] = Math.round(bound);
                    }
                } else if (!upper) {
                    List<String> values = new ArrayList<>();
                    for (String v : value.split(",")) {
                        if (!v.trim().isEmpty()) {
                            values.add(v.trim());
                        }
                    }
                    // Both yes and no selected means no filter, as the app itself treats it.
                    if ("boolean".equals(attribute.type) && values.contains("0") && values.contains("1")) {
                        continue;
                    }
                    attributeValues.put(attribute.id, values);
                }
            }
        }

        private static Set<String> codes(String value) {
            if (value == null || value.trim().isEmpty() || "all".equalsIgnoreCase(value.trim())) {
                return null;
            }
            Set<String> codes = new HashSet<>();
            for (String code : value.split(",")) {
                if (!code.trim().isEmpty()) {
                    codes.add(code.trim().toLowerCase(Locale.ROOT));
                }
            }
            return codes.isEmpty() ? null : codes;
        }

        boolean hasCentre() {
            return latitude != null && longitude != null;
        }

        /** Metres from the searched point to the ad's place, or null without a point or place. */
        Integer distanceTo(DataStore.StoredAd ad) {
            DataStore.Place place = store.place(ad.postcode);
            if (!hasCentre() || place == null) {
                return null;
            }
            double dLat = Math.toRadians(place.lat - latitude);
            double dLon = Math.toRadians(place.lon - longitude);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                    * Math.cos(Math.toRadians(place.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
        }

        static boolean containsAllWords(DataStore.StoredAd ad, List<String> words) {
            String text = normalize(ad.title + " " + ad.description);
            for (String word : words) {
                if (!text.contains(word)) {
                    return false;
                }
            }
            return true;
        }

        private boolean matchesWords(DataStore.StoredAd ad) {
            if (words.isEmpty()) {
                return true;
            }
            if (!anyWord) {
                return containsAllWords(ad, words);
            }
            String text = normalize(ad.title + " " + ad.description);
            for (String word : words) {
                if (word.length() >= 3 && text.contains(word)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @param skipAttribute an attribute whose own filter is left out (for its option counts)
         * @param skipCategory whether to leave out the category (for the histogram)
         */
        boolean matches(DataStore.StoredAd ad, String skipAttribute, boolean skipCategory) {
            if (ad.feeUnpaid) {
                return false;
            }
            if (!skipCategory && category != null && !ad.arc.contains(category.id)) {
                return false;
            }
            if (!matchesWords(ad)) {
                return false;
            }
            if (uid != null && !uid.equals(String.valueOf(ad.uid))) {
                return false;
            }
            if (homepageOnly && !ad.hasFeature("homepage_advertentie")) {
                return false;
            }
            if (priceMinimum != null || priceMaximum != null) {
                Integer price = priceForSorting(ad);
                if (price == null || (priceMinimum != null && price < priceMinimum)
                        || (priceMaximum != null && price > priceMaximum)) {
                    return false;
                }
            }
            if (languages != null && !languages.contains(ad.language())) {
                return false;
            }
            DataStore.Place place = store.place(ad.postcode);
            if (countries != null && (place == null || !countries.contains(place.country))) {
                return false;
            }
            if (postcode != null && !postcode.equals(ad.postcode)) {
                return false;
            }
            if (distance != null && hasCentre()) {
                Integer metres = distanceTo(ad);
                if (metres == null || metres > distance) {
                    return false;
                }
            }
            for (Map.Entry<String, List<String>> selected : attributeValues.entrySet()) {
                if (selected.getKey().equals(skipAttribute)) {
                    continue;
                }
                List<String> values = ad.values(selected.getKey());
                if (values.isEmpty() && "boolean".equals(store.attribute(selected.getKey()).type)) {
                    values = Collections.singletonList("0");
                }
                if (Collections.disjoint(values, selected.getValue())) {
                    return false;
                }
            }
            for (Map.Entry<String, Long[]> range : attributeRanges.entrySet()) {
                if (range.getKey().equals(skipAttribute)) {
                    continue;
                }
                List<String> values = ad.values(range.getKey());
                Long value = values.isEmpty() ? null : parseLong(values.get(0));
                Long from = range.getValue()[0];
                Long to = range.getValue()[1];
                if (value == null || (from != null && value < from) || (to != null && value > to)) {
                    return false;
                }
            }
            return true;
        }

        private static Long parseLong(String value) {
            try {
                return Long.valueOf(value.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
