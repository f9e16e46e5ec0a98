/** Place-an-ad endpoints of the stand-in marketplace API (see ApiServer): properties, /my/advs with its pictures, /my/profile, /postcode. */
package apiserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /arc/{afdeling}/{rubriek}/{categorie}/properties: the form of a category, from data.json's
 * "syi.properties" (an entry with only an id takes its type, title, options and afdelingen from the
 * attribute of that id; "not_in" lists category ids where it is left out), answered as
 * ArcPropertiesRequest.ArcPropertiesResponse {properties: [JsonProperty]}.
 *
 * <p>POST /my/advs (SyiAd.asJsonObject: {arc: [3 ids], properties: {id: value}}) checks the
 * category and the properties of its form: missing required ones and invalid values give 400 with
 * error_codes missing_properties / invalid_properties and their lists, as PlaceAdRequest reads
 * them (besides the form's own limits, a "maximum_price" in euros is checked); a user without
 * postcode gives 400 postcode_required. Otherwise it stores the ad in the
 * DataStore (so search and my ads serve it) and answers 201 {adv_id, location}, or 402
 * InsertionFeeInfo {amount, payment_url, adv_id} when the category's afdeling has an insertion fee:
 * the fee is an order without options, paid on the payment stand-in's page (MyAdsHandler), and
 * until then the ad stays out of search and the home page (it is still in my ads).
 *
 * <p>PUT /my/advs/{id} (UpdateAdRequest, the same body and checks) replaces the texts, category,
 * price and attributes of the user's own ad and answers 200 {adv_id}.
 *
 * <p>POST /my/advs/{id}/images: one multipart part "image" (SyiAddImageService), appended to the
 * ad's pictures, 201 {id}; PUT /my/advs/{id}/images {images: [ids]} keeps those, in that order.
 * PUT /my/profile {geonamepcid} sets the user's postcode; GET /postcode?query= gives
 * {result: [{geonamepcid, postalcode, placename}]} for postcodes or cities starting with the query.
 * /my/* need the X-TWH-Auth-Token of a user (ApiExchange.loggedInUser), else 401 not_logged_in.
 */
final class SyiHandler implements ApiServer.Handler {

    private static final Pattern UPLOADED_PICTURE = Pattern.compile("^/pictures/(upload-\\d+)\\.png$");
    private static final Pattern FIXED_PRICE = Pattern.compile("^\\d{1,9}(\\.\\d{1,2})?$");
    private static final List<String> PRICE_TYPES = Arrays.asList("gratis", "ruilen", "teab", "nvt");
    /** Read from the form; the rest of the properties become the ad's attributes. */
    private static final List<String> OWN_FIELDS = Arrays.asList("title", "description", "bedragplaats", "allow_bieden", "minimumbod");

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        Matcher picture = UPLOADED_PICTURE.matcher(exchange.path());
        if (picture.matches() && "GET".equals(exchange.method())) {
            byte[] jpeg = exchange.store().uploadedPicture(picture.group(1));
            if (jpeg == null) {
                exchange.sendError(404, "not_found", "No picture " + picture.group(1));
            } else {
                exchange.sendBytes(200, "image/jpeg", jpeg);
            }
            return true;
        }
        List<String> s = exchange.apiSegments();
        String call = exchange.method() + " " + String.join("/", s);
        if (exchange.apiPath() == null) {
            return false;
        } else if (s.size() == 5 && s.get(0).equals("arc") && s.get(4).equals("properties") && call.startsWith("GET ")) {
            properties(exchange, s.subList(1, 4));
        } else if (call.equals("GET postcode")) {
            postcodes(exchange);
        } else if (!call.matches("(POST my/advs|PUT my/advs/[^/]+|POST my/advs/[^/]+/images|PUT my/advs/[^/]+/images|PUT my/profile)")) {
            return false;
        } else if (exchange.loggedInUser() == null) {
            exchange.sendError(401, "not_logged_in", "Log in first");
        } else if (call.equals("PUT my/profile")) {
            profile(exchange);
        } else if (call.equals("POST my/advs")) {
            placeAd(exchange, null);
        } else if (s.size() == 3) {
            DataStore.StoredAd ad = exchange.store().ad(s.get(2));
            if (ad == null || ad.uid != exchange.loggedInUser().uid) {
                exchange.sendError(404, "not_found", "No ad " + s.get(2) + " of yours");
            } else {
                placeAd(exchange, ad);
            }
        } else {
            images(exchange, s.get(2));
        }
        return true;
    }

    // ==================== the form of a category ====================

    private void properties(ApiExchange exchange, List<String> path) throws IOException {
        DataStore.Category category = exchange.store().categoryForPath(path);
        if (category == null) {
            exchange.sendError(404, "unknown_category", "Unknown category " + String.join("/", path));
            return;
        }
        exchange.sendJson(200, Collections.singletonMap("properties", form(exchange.store(), category)));
    }

    /** The JsonProperty maps of the category's form, in data file order. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> form(DataStore store, DataStore.Category category) {
        List<Map<String, Object>> form = new ArrayList<>();
        Object entries = store.syi().get("properties");
        for (Map<String, Object> entry : entries == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) entries) {
            List<String> notIn = entry.get("not_in") == null ? Collections.<String>emptyList() : (List<String>) entry.get("not_in");
            if (!Collections.disjoint(notIn, category.path())) {
                continue;
            }
            Map<String, Object> property = new LinkedHashMap<>(entry);
            property.remove("not_in");
            property.putIfAbsent("required", false);
            DataStore.Attribute attribute = store.attribute((String) entry.get("id"));
            if (entry.get("type") == null && attribute != null) {
                if (!attribute.appliesTo(category.afdeling())) {
                    continue;
                }
                property.put("title", attribute.title);
                property.put("type", "range".equals(attribute.type) ? "integer" : attribute.type);
                Map<String, Object> constraints = new LinkedHashMap<>();
                if ("option".equals(attribute.type)) {
                    List<Object> values = new ArrayList<>();
                    for (Map.Entry<String, String> option : attribute.options.entrySet()) {
                        values.add(AdJson.pair(option.getKey(), option.getValue()));
                    }
                    constraints.put("possible_values", values);
                    constraints.put("max_possible_values", 1);
                } else if ("year".equals(attribute.type)) {
                    constraints.put("range_start", 1950);
                    constraints.put("range_end", Calendar.getInstance().get(Calendar.YEAR));
                } else if ("range".equals(attribute.type)) {
                    constraints.put("range_start", 0);
                }
                property.put("constraints", constraints);
            }
            form.add(property);
        }
        return form;
    }

    // ==================== placing an ad ====================

    @SuppressWarnings("unchecked")
    private void placeAd(ApiExchange exchange, DataStore.StoredAd edited) throws IOException {
        DataStore store = exchange.store();
        DataStore.User user = exchange.loggedInUser();
        Map<String, Object> body = ApiServer.MAPPER.readValue(exchange.body(), Map.class);
        List<String> arc = body.get("arc") instanceof List ? (List<String>) body.get("arc") : Collections.<String>emptyList();
        DataStore.Category category = arc.size() == 3 ? store.categoryForPath(arc) : null;
        if (category == null) {
            exchange.sendError(400, "invalid_arc", "Choose a category " + arc);
            return;
        }
        if (edited == null && user.postcode == null) {
            exchange.sendError(400, "postcode_required", "Add a postcode to your profile first");
            return;
        }
        Map<String, Object> values = body.get("properties") instanceof Map ? (Map<String, Object>) body.get("properties") : Collections.<String, Object>emptyMap();
        List<Object> missing = new ArrayList<>();
        List<Object> invalid = new ArrayList<>();
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (Map<String, Object> property : form(store, category)) {
            String id = (String) property.get("id");
            String title = (String) property.get("title");
            List<String> raw = rawValues(values.get(id));
            if (raw.isEmpty()) {
                if (Boolean.TRUE.equals(property.get("required"))) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("title", title);
                    entry.put("message", "verplicht");
                    missing.add(entry);
                }
                continue;
            }
            String problem = problem(property, values.get(id), raw);
            if (problem != null) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("title", title);
                entry.put("message", problem);
                invalid.add(Collections.singletonMap(id, entry));
            } else if (!OWN_FIELDS.contains(id) && !raw.equals(Collections.singletonList("0"))) {
                attributes.put(id, raw);
            }
        }
        if (!missing.isEmpty() || !invalid.isEmpty()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", "The ad has missing or invalid properties");
            List<String> codes = new ArrayList<>();
            if (!missing.isEmpty()) codes.add("missing_properties");
            if (!invalid.isEmpty()) codes.add("invalid_properties");
            error.put("error_codes", codes);
            error.put("missing_properties", missing);
            error.put("invalid_properties", invalid);
            exchange.sendJson(400, error);
            return;
        }

        Map<String, String> titles = (Map<String, String>) values.get("title");
        Map<String, String> descriptions = values.get("description") instanceof Map ? (Map<String, String>) values.get("description") : Collections.<String, String>emptyMap();
        String price = values.get("bedragplaats") == null ? "nvt" : String.valueOf(values.get("bedragplaats"));
        java.util.function.Consumer<DataStore.StoredAd> fill = a -> {
            a.locale = titles.keySet().iterator().next();
            a.title = titles.get(a.locale);
            a.description = descriptions.containsKey(a.locale) ? descriptions.get(a.locale) : descriptions.values().stream().findFirst().orElse("");
            a.arc = new ArrayList<>(arc);
            a.priceType = PRICE_TYPES.contains(price) ? price : "fixed";
            a.priceCents = PRICE_TYPES.contains(price) ? 0 : cents(price);
            a.allowBids = "1".equals(String.valueOf(values.get("allow_bieden"))) ? 1 : 0;
            a.minimumBidCents = values.get("minimumbod") == null ? 0 : cents(String.valueOf(values.get("minimumbod")));
            a.attributes = attributes;
        };
        if (edited != null) {
            fill.accept(edited);
            exchange.sendJson(200, Collections.singletonMap("adv_id", edited.id));
            return;
        }
        Object fee = store.syi().get("insertion_fees") instanceof Map ? ((Map<String, Object>) store.syi().get("insertion_fees")).get(category.afdeling().id) : null;
        DataStore.StoredAd ad = store.addAd(fill.andThen(a -> {
            a.uid = user.uid;
            a.postcode = user.postcode;
            a.date = new Date();
            a.feeUnpaid = fee instanceof Number;
        }));

        if (fee instanceof Number) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("amount", ((Number) fee).intValue());
            info.put("payment_url", exchange.hostUrl() + "/payment/" + store.addOrder(user.uid, ad.id, Collections.<String>emptyList()).id);
            info.put("adv_id", ad.id);
            exchange.sendJson(402, info);
            return;
        }
        Map<String, Object> placed = new LinkedHashMap<>();
        placed.put("adv_id", ad.id);
        placed.put("location", exchange.apiUrl("/advs/" + ad.id));
        exchange.sendJson(201, placed);
    }

    /** A value as strings: a list's items, a map's texts, or the value itself; blanks dropped. */
    @SuppressWarnings("unchecked")
    private static List<String> rawValues(Object value) {
        List<String> raw = new ArrayList<>();
        Iterable<Object> items = value instanceof List ? (List<Object>) value
                : value instanceof Map ? ((Map<String, Object>) value).values() : Collections.singletonList(value);
        for (Object item : items) {
            if (item != null && !String.valueOf(item).trim().isEmpty()) {
                raw.add(String.valueOf(item).trim());
            }
        }
        return raw;
    }

    /** Why a given value does not fit its property, or null when it does. */
    @SuppressWarnings("unchecked")
    private static String problem(Map<String, Object> property, Object value, List<String> raw) {
        String type = (String) property.get("type");
        Map<String, Object> constraints = property.get("constraints") instanceof Map
                ? (Map<String, Object>) property.get("constraints") : Collections.<String, Object>emptyMap();
        if ("localized_text".equals(type) && constraints.get("max_text_length") instanceof Number) {
            int max = ((Number) constraints.get("max_text_length")).intValue();
            for (String text : raw) {
                if (text.length() > max) {
                    return "te lang (maximum " + max + " tekens)";
                }
            }
        } else if ("price".equals(type)) {
            if ("bedragplaats".equals(property.get("id")) && PRICE_TYPES.contains(raw.get(0))) {
                return null;
            } else if (!FIXED_PRICE.matcher(raw.get(0)).matches()) {
                return "ongeldig bedrag";
            }
            boolean tooHigh = constraints.get("maximum_price") instanceof Number
                    && Double.parseDouble(raw.get(0)) > ((Number) constraints.get("maximum_price")).doubleValue();
            return tooHigh ? "te hoog, hoogstens " + constraints.get("maximum_price") + " euro" : null;
        } else if ("option".equals(type)) {
            List<String> allowed = new ArrayList<>();
            for (Map<String, Object> option : (List<Map<String, Object>>) constraints.get("possible_values")) {
                allowed.add((String) option.get("value"));
            }
            return allowed.containsAll(raw) && raw.size() <= 1 ? null : "ongeldige keuze";
        } else if ("integer".equals(type) || "year".equals(type)) {
            try {
                long number = Long.parseLong(raw.get(0));
                boolean tooLow = constraints.get("range_start") instanceof Number && number < ((Number) constraints.get("range_start")).longValue();
                boolean tooHigh = constraints.get("range_end") instanceof Number && number > ((Number) constraints.get("range_end")).longValue();
                return tooLow || tooHigh ? "buiten het bereik" : null;
            } catch (NumberFormatException e) {
                return "geen getal";
            }
        } else if ("boolean".equals(type)) {
            return raw.equals(Collections.singletonList("0")) || raw.equals(Collections.singletonList("1")) ? null : "geen ja of nee";
        }
        return null;
    }

    private static int cents(String amount) {
        return (int) Math.round(Double.parseDouble(amount) * 100);
    }

    // ==================== pictures of a placed ad ====================

    @SuppressWarnings("unchecked")
    private void images(ApiExchange exchange, String adId) throws IOException {
        DataStore.StoredAd ad = exchange.store().ad(adId);
        if (ad == null || ad.uid != exchange.loggedInUser().uid) {
            exchange.sendError(404, "not_found", "No ad " + adId + " of yours");
        } else if ("PUT".equals(exchange.method())) {
            Map<String, Object> body = ApiServer.MAPPER.readValue(exchange.body(), Map.class);
            List<String> names = body.get("images") instanceof List ? (List<String>) body.get("images") : null;
            if (names == null || !exchange.store().arrangePictures(ad, names)) {
                exchange.sendError(400, "invalid_images", "Not the ad's pictures: " + body.get("images"));
            } else {
                exchange.sendJson(200, Collections.emptyMap());
            }
        } else {
            byte[] jpeg = imagePart(exchange.header("Content-Type"), exchange.body());
            if (jpeg == null || jpeg.length == 0) {
                exchange.sendError(400, "no_image", "Send the picture as multipart part \"image\"");
            } else {
                exchange.sendJson(201, Collections.singletonMap("id", exchange.store().addPicture(ad, jpeg)));
            }
        }
    }

    /** The content of the multipart/form-data part named "image", or null. */
    static byte[] imagePart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find() || !contentType.startsWith("multipart/form-data")) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            if (text.substring(start, headersEnd).toLowerCase(Locale.ROOT).contains("name=\"image\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            start = next + 2;
        }
        return null;
    }

    // ==================== postcodes ====================

    private void profile(ApiExchange exchange) throws IOException {
        Map<?, ?> body = ApiServer.MAPPER.readValue(exchange.body(), Map.class);
        DataStore.Place place = exchange.store().place(String.valueOf(body.get("geonamepcid")));
        if (place == null) {
            exchange.sendError(400, "invalid_postcode", "Unknown postcode " + body.get("geonamepcid"));
            return;
        }
        exchange.loggedInUser().postcode = place.postcode;
        exchange.sendJson(200, Collections.emptyMap());
    }

    /** Places are found by the start of their postcode or city; geonamepcid is the postcode. */
    private void postcodes(ApiExchange exchange) throws IOException {
        String query = exchange.param("query") == null ? "" : exchange.param("query").trim().toLowerCase(Locale.ROOT);
        List<Object> result = new ArrayList<>();
        for (String postcode : exchange.store().postcodes()) {
            DataStore.Place place = exchange.store().place(postcode);
            if (!query.isEmpty() && (postcode.startsWith(query) || place.city.toLowerCase(Locale.ROOT).startsWith(query))) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("geonamepcid", place.postcode);
                info.put("postalcode", place.postcode);
                info.put("placename", place.city);
                result.add(info);
            }
        }
        exchange.sendJson(200, Collections.singletonMap("result", result));
    }
}
