/** The logged-in user's ads and favourites, feature orders and the payment stand-in of the stand-in marketplace API (see ApiServer). */
package apiserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every /my/ endpoint needs the token of a logged-in user (401 not_logged_in otherwise).
 * <ul>
 * <li>GET /my/advs: the user's ads, newest first, in pages of {@value #PAGE_SIZE}
 * ({result[], next_page}, MyAdsRequest); each ad lists every feature with its buyable options.</li>
 * <li>DELETE /my/advs/{id}: removes one of the user's ads, answers {}.</li>
 * <li>GET /my/advs/{id}/bump_up_code: how to top the ad up by phone (TopUpAdInfoRequest).</li>
 * <li>POST /my/features [{rootnr, features: [{id}]}]: stores an unpaid order of options of the
 * user's ad, at most one per feature, and answers {order_id, payment_url}.</li>
 * <li>GET /payment/{order}: stands in for the payment provider's pages, which can't be had: it
 * takes no payment and sends the browser to the end of the flow with authResult=REFUSED, so the
 * order stays unpaid. An order without options is an ad's insertion fee (SyiHandler), whose flow
 * ends in api_post_adv_done instead of api_post_feature_done.</li>
 * </ul>
 */
final class MyAdsHandler implements ApiServer.Handler {

    static final int PAGE_SIZE = 5;

    private static final Set<String> ROUTES = new HashSet<>(Arrays.asList("GET my/advs", "DELETE my/advs/*",
            "GET my/advs/*/bump_up_code", "POST my/features"));

    private static final Pattern PAYMENT_PATH = Pattern.compile("^/payment/([A-Za-z0-9-]+)(/api_post_feature_done|/api_post_adv_done)?$");

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        Matcher payment = PAYMENT_PATH.matcher(exchange.path());
        if (payment.matches() && "GET".equals(exchange.method())) {
            payment(exchange, payment.group(1), payment.group(2) != null);
            return true;
        }
        List<String> segments = exchange.apiSegments();
        String method = exchange.method();
        if (exchange.apiPath() == null || segments.size() < 2 || !"my".equals(segments.get(0))) {
            return false;
        }
        List<String> pattern = new ArrayList<>(segments);
        if (pattern.size() > 2 && "advs".equals(pattern.get(1))) {
            pattern.set(2, "*");
        }
        String route = method + " " + String.join("/", pattern);
        if (!ROUTES.contains(route)) {
            return false;
        }
        Integer uid = exchange.requireLogin();
        if (uid == null) {
            return true;
        }
        DataStore store = exchange.store();
        if (route.equals("GET my/advs")) {
            List<DataStore.StoredAd> ads = new ArrayList<>();
            for (DataStore.StoredAd ad : store.ads()) {
                if (ad.uid == uid) {
                    ads.add(ad);
                }
            }
            ads.sort((a, b) -> b.date.compareTo(a.date));
            sendPage(exchange, ads, true);
        } else if ("POST".equals(method)) {
            order(exchange, uid);
        } else {
            DataStore.StoredAd ad = store.ad(segments.get(2));
            if (ad == null || ad.uid != uid) {
                exchange.sendError(404, "not_found", "You have no ad " + segments.get(2));
            } else if ("DELETE".equals(method)) {
                store.removeAd(ad.id);
                exchange.sendJson(200, new LinkedHashMap<String, Object>());
            } else {
                Map<String, Object> json = new LinkedHashMap<>(store.topUp);
                json.put("code", ad.id);
                exchange.sendJson(200, json);
            }
        }
        return true;
    }

    /** One page of ads (offset parameter) with the url of the next page, or null after the last. */
    private static void sendPage(ApiExchange exchange, List<DataStore.StoredAd> ads, boolean own) throws IOException {
        int offset = Math.max(0, exchange.intParam("offset", 0));
        List<Object> result = new ArrayList<>();
        for (int i = offset; i < ads.size() && i < offset + PAGE_SIZE; i++) {
            Map<String, Object> json = AdJson.ad(exchange, ads.get(i), null, true, false);
            if (own) {
                json.put("features", features(exchange.store(), ads.get(i)));
            } else {
                json.put("is_favorite", true);
            }
            result.add(json);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("result", result);
        response.put("next_page", offset + PAGE_SIZE < ads.size() ? exchange.selfUrl("offset=" + (offset + PAGE_SIZE)) : null);
        exchange.sendJson(200, response);
    }

    /** Every feature the server sells, with the time left on the ad and its buyable options. */
    private static List<Object> features(DataStore store, DataStore.StoredAd ad) {
        List<Object> features = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> feature : store.featureOptions.entrySet()) {
            Long expiry = ad.features.get(feature.getKey());
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", feature.getKey());
            json.put("expires_in", expiry == null ? 0 : Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
            json.put("buyable_options", feature.getValue());
            features.add(json);
        }
        return features;
    }

    @SuppressWarnings("unchecked")
    private static void order(ApiExchange exchange, int uid) throws IOException {
        Object body = exchange.jsonValue();
        Map<String, Object> order = body instanceof List && ((List<?>) body).size() == 1 && ((List<?>) body).get(0) instanceof Map
                ? (Map<String, Object>) ((List<?>) body).get(0) : null;
        DataStore.StoredAd ad = order == null ? null : exchange.store().ad(String.valueOf(order.get("rootnr")));
        if (ad == null || ad.uid != uid) {
            exchange.sendError(404, "not_found", "No order for an ad of yours");
            return;
        }
        List<String> optionIds = new ArrayList<>();
        Set<String> features = new HashSet<>();
        for (Object option : order.get("features") instanceof List ? (List<Object>) order.get("features") : new ArrayList<>()) {
            String id = option instanceof Map ? String.valueOf(((Map<String, Object>) option).get("id")) : null;
            String feature = featureOf(exchange.store(), id);
            if (feature == null || !features.add(feature)) {
                exchange.sendError(400, "invalid_features", "Unknown option, or two options of one feature: " + id);
                return;
            }
            optionIds.add(id);
        }
        if (optionIds.isEmpty()) {
            exchange.sendError(400, "invalid_features", "No options ordered");
            return;
        }
        DataStore.Order stored = exchange.store().addOrder(uid, ad.id, optionIds);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("order_id", stored.id);
        json.put("payment_url", exchange.hostUrl() + "/payment/" + stored.id);
        exchange.sendJson(200, json);
    }

    /** The feature whose buyable option has this id, or null. */
    private static String featureOf(DataStore store, String optionId) {
        for (Map.Entry<String, List<Map<String, Object>>> feature : store.featureOptions.entrySet()) {
            for (Map<String, Object> option : feature.getValue()) {
                if (String.valueOf(option.get("id")).equals(optionId)) {
                    return feature.getKey();
                }
            }
        }
        return null;
    }

    private static void payment(ApiExchange exchange, String orderId, boolean end) throws IOException {
        DataStore.Order order = exchange.store().order(orderId);
        if (order == null) {
            exchange.sendBytes(404, "text/html; charset=utf-8", page("Onbekende bestelling"));
        } else if (end) {
            exchange.sendBytes(200, "text/html; charset=utf-8", page("Niet betaald"));
        } else {
            String done = order.optionIds.isEmpty() ? "/api_post_adv_done" : "/api_post_feature_done";
            exchange.redirect(exchange.hostUrl() + "/payment/" + orderId + done + "?authResult=REFUSED&merchantReference=" + orderId);
        }
    }

    private static byte[] page(String text) {
        return ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
