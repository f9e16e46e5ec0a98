/** Place look-ups of the stand-in server (see ApiServer), answered from the seeded places: city autocomplete and Google's geocoding. */
package apiserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /pub/v3/&lt;locale&gt;/autocomplete/city?input=..[&amp;country=be] (AutoCompleteCityNameRequest):
 * {"predictions":[{"terms":["Gent","België"]}]}, the cities whose name or postcode starts with the
 * input, the country named in the locale's language.
 *
 * <p>GET /maps/api/geocode/json?address=.. stands in for Google's Geocoding API (GeoCodeRequest,
 * reached through the "google_api_endpoint" setting): the first part of the address (before a
 * comma) is a seeded city or postcode; {"status":"OK","results":[{"geometry":{"location":{"lat":..,
 * "lng":..}}}]}, or status ZERO_RESULTS (INVALID_REQUEST without an address) and no results.
 */
final class PlacesHandler implements ApiServer.Handler {

    private static final int MAX_PREDICTIONS = 5;

    private static final Map<String, List<String>> COUNTRY_NAMES = new LinkedHashMap<>();

    static {
        // be, nl, fr in Dutch and in French
        COUNTRY_NAMES.put("nl", Arrays.asList("België", "Nederland", "Frankrijk"));
        COUNTRY_NAMES.put("fr", Arrays.asList("Belgique", "Pays-Bas", "France"));
    }

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        if (!"GET".equals(exchange.method())) {
            return false;
        }
        if ("/maps/api/geocode/json".equals(exchange.path())) {
            geocode(exchange);
        } else if (exchange.apiSegments().equals(Arrays.asList("autocomplete", "city"))) {
            autocomplete(exchange);
        } else {
            return false;
        }
        return true;
    }

    private void autocomplete(ApiExchange exchange) throws IOException {
        String input = SearchHandler.normalize(exchange.param("input")).trim();
        String country = exchange.param("country");
        List<String> names = COUNTRY_NAMES.getOrDefault(exchange.language(), COUNTRY_NAMES.get("nl"));
        List<Object> predictions = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (DataStore.Place place : exchange.store().places()) {
            boolean matches = !input.isEmpty() && (SearchHandler.normalize(place.city).startsWith(input)
                    || place.postcode.startsWith(input));
            if (matches && (country == null || country.isEmpty() || country.equalsIgnoreCase(place.country))
                    && !seen.contains(place.city) && predictions.size() < MAX_PREDICTIONS) {
                seen.add(place.city);
                String countryName = names.get(Arrays.asList("be", "nl", "fr").indexOf(place.country));
                predictions.add(Collections.singletonMap("terms", Arrays.asList(place.city, countryName)));
            }
        }
        exchange.sendJson(200, Collections.singletonMap("predictions", predictions));
    }

    private void geocode(ApiExchange exchange) throws IOException {
        String address = exchange.param("address");
        Map<String, Object> response = new LinkedHashMap<>();
        List<Object> results = new ArrayList<>();
        if (address == null || address.trim().isEmpty()) {
            response.put("status", "INVALID_REQUEST");
        } else {
            String name = SearchHandler.normalize(address.split(",")[0]).trim();
            for (DataStore.Place place : exchange.store().places()) {
                if (results.isEmpty() && (SearchHandler.normalize(place.city).equals(name) || place.postcode.equals(name))) {
                    Map<String, Object> location = new LinkedHashMap<>();
                    location.put("lat", place.lat);
                    location.put("lng", place.lon);
                    results.add(Collections.singletonMap("geometry", Collections.singletonMap("location", location)));
                }
            }
            response.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        }
        response.put("results", results);
        exchange.sendJson(200, response);
    }
}
