/** The logged-in user's saved searches in the stand-in marketplace API (see ApiServer): /my/savedsearch. */
package apiserver;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Needs the token of a logged-in user (401 not_logged_in otherwise). Answers model.MySavedSearch
 * {id, title, created, url, frequency, locale, display_filters[]}:
 * <ul>
 * <li>GET /my/savedsearch: {count, frequencies[], result[]}, newest first.</li>
 * <li>POST /my/savedsearch {url}: saves the search of that /arc url (paging left out) under a
 * title made from its query or category, notified daily, in the request's locale; answers
 * {result, frequencies}.</li>
 * <li>PUT /my/savedsearch/{id} {title, frequency}: a non-blank title (trimmed) and one of the
 * frequencies; answers {result, frequencies}.</li>
 * <li>DELETE /my/savedsearch/{id}: answers {}.</li>
 * </ul>
 */
final class SavedSearchHandler implements ApiServer.Handler {

    private static final List<String> PAGING = Arrays.asList("offset", "limit");

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        List<String> segments = exchange.apiSegments();
        String method = exchange.method();
        boolean list = segments.size() == 2 && ("GET".equals(method) || "POST".equals(method));
        boolean one = segments.size() == 3 && ("PUT".equals(method) || "DELETE".equals(method));
        if (exchange.apiPath() == null || !(list || one)
                || !segments.subList(0, 2).equals(Arrays.asList("my", "savedsearch"))) {
            return false;
        }
        Integer uid = exchange.requireLogin();
        if (uid == null) {
            return true;
        }
        DataStore store = exchange.store();
        if ("GET".equals(method)) {
            List<Object> result = new ArrayList<>();
            for (DataStore.SavedSearch search : store.savedSearches(uid)) {
                result.add(json(exchange, search));
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("count", result.size());
            response.put("frequencies", store.savedSearchFrequencies);
            response.put("result", result);
            exchange.sendJson(200, response);
            return true;
        }
        Object json = exchange.jsonValue();
        Map<String, Object> body = json instanceof Map ? castMap(json) : new LinkedHashMap<String, Object>();
        if ("POST".equals(method)) {
            save(exchange, uid, body);
            return true;
        }
        DataStore.SavedSearch search = null;
        for (DataStore.SavedSearch candidate : store.savedSearches(uid)) {
            if (String.valueOf(candidate.id).equals(segments.get(2))) {
                search = candidate;
            }
        }
        if (search == null) {
            exchange.sendError(404, "not_found", "You have no saved search " + segments.get(2));
        } else if ("DELETE".equals(method)) {
            store.removeSavedSearch(search);
            exchange.sendJson(200, new LinkedHashMap<String, Object>());
        } else {
            String title = body.get("title") == null ? "" : String.valueOf(body.get("title")).trim();
            String frequency = String.valueOf(body.get("frequency"));
            if (title.isEmpty() || !isFrequency(store, frequency)) {
                exchange.sendError(400, "invalid_saved_search", "A title and one of the frequencies are needed");
                return true;
            }
            synchronized (store) {
                search.title = title;
                search.frequency = frequency;
            }
            sendOne(exchange, search);
        }
        return true;
    }

    private static void save(ApiExchange exchange, int uid, Map<String, Object> body) throws IOException {
        String search = searchOf(String.valueOf(body.get("url")));
        if (search == null) {
            exchange.sendError(400, "invalid_url", "No search url: " + body.get("url"));
            return;
        }
        DataStore.SavedSearch saved;
        synchronized (exchange.store()) {
            saved = exchange.store().addSavedSearch(uid);
            saved.search = search;
            saved.title = title(exchange.store(), search);
            saved.frequency = "daily";
            String locale = exchange.locale();
            saved.locale = locale.length() == 5 ? locale.substring(0, 3).toLowerCase() + locale.substring(3).toUpperCase() : locale;
            saved.created = new Date();
        }
        sendOne(exchange, saved);
    }

    private static void sendOne(ApiExchange exchange, DataStore.SavedSearch search) throws IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("result", json(exchange, search));
        response.put("frequencies", exchange.store().savedSearchFrequencies);
        exchange.sendJson(200, response);
    }

    /** "/arc/auto?query=bmw" from an url of an /arc search of this API, without its paging; null for other urls. */
    private static String searchOf(String url) {
        try {
            URI uri = new URI(url);
            String[] parts = uri.getRawPath() == null ? new String[0] : uri.getRawPath().split("/", 5);
            // "", "pub", "v3", "nl_be", "arc/..."
            if (parts.length < 5 || !"pub".equals(parts[1]) || !(parts[4].equals("arc") || parts[4].startsWith("arc/"))) {
                return null;
            }
            StringBuilder query = new StringBuilder();
            for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
                String name = ApiExchange.decode(pair.split("=", 2)[0]);
                if (!name.isEmpty() && !PAGING.contains(name)) {
                    query.append(query.length() == 0 ? "?" : "&").append(pair);
                }
            }
            return "/" + parts[4] + query;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** The search's words, or else the title of its category, or else "Alle zoekertjes". */
    private static String title(DataStore store, String search) {
        Map<String, List<String>> params = ApiExchange.parseQuery(URI.create(search).getRawQuery());
        if (params.containsKey("query")) {
            return params.get("query").get(0);
        }
        DataStore.Category category = category(store, search);
        return category == null ? "Alle zoekertjes" : category.title;
    }

    private static DataStore.Category category(DataStore store, String search) {
        String[] path = URI.create(search).getRawPath().split("/");
        return store.category(path[path.length - 1]);
    }

    private static Map<String, Object> json(ApiExchange exchange, DataStore.SavedSearch search) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", search.id);
        json.put("title", search.title);
        json.put("created", AdJson.formatDate(search.created));
        json.put("url", exchange.apiUrl(search.search));
        json.put("frequency", search.frequency);
        json.put("locale", search.locale);
        json.put("display_filters", displayFilters(exchange.store(), search.search));
        return json;
    }

    /** MySavedSearch.DisplayFilter {title, value[], is_title_redundant} of the category, words, prices and attributes. */
    private static List<Object> displayFilters(DataStore store, String search) {
        List<Object> filters = new ArrayList<>();
        DataStore.Category category = category(store, search);
        if (category != null) {
            filters.add(filter("Rubriek", category.title, true));
        }
        Map<String, List<String>> params = ApiExchange.parseQuery(URI.create(search).getRawQuery());
        if (params.containsKey("query")) {
            filters.add(filter("Zoekterm", params.get("query").get(0), false));
        }
        String min = params.containsKey("price_minimum") ? params.get("price_minimum").get(0) : null;
        String max = params.containsKey("price_maximum") ? params.get("price_maximum").get(0) : null;
        if (min != null || max != null) {
            filters.add(filter("Prijs", min == null ? "tot " + euros(max) : max == null ? "vanaf " + euros(min) : euros(min) + " - " + euros(max), false));
        }
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            DataStore.Attribute attribute = store.attribute(param.getKey());
            if (attribute != null) {
                List<String> values = new ArrayList<>();
                for (String value : param.getValue().get(0).split(",")) {
                    values.add(AdJson.displayValue(attribute, value));
                }
                Map<String, Object> filter = filter(attribute.title, null, false);
                filter.put("value", values);
                filters.add(filter);
            }
        }
        return filters;
    }

    /** Whole euros as the app writes prices: "20000" gives "€ 20.000,00". */
    private static String euros(String whole) {
        try {
            return AdJson.euros(Long.parseLong(whole) * 100);
        } catch (NumberFormatException e) {
            return "€ " + whole;
        }
    }

    private static Map<String, Object> filter(String title, String value, boolean titleRedundant) {
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("title", title);
        filter.put("value", Arrays.asList(value));
        filter.put("is_title_redundant", titleRedundant);
        return filter;
    }

    private static boolean isFrequency(DataStore store, String id) {
        for (Map<String, Object> frequency : store.savedSearchFrequencies) {
            if (id.equals(String.valueOf(frequency.get("id")))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }
}
