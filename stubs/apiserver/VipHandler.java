/** Ad page endpoints of the stand-in marketplace API (see ApiServer): /advs/{id}, its reply and contact counts, /register/view/advs/{id}, /my/favorites/advs. */
package apiserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /advs/{id} answers the ad as AdDetailsRequest reads it (is_favorite for the user of the
 * token); POST /advs/{id}/reply stores a message to the seller (ReplyToSellerRequest: email, name,
 * message, cc); POST /advs/{id}/measure/phone and /sms count uses of the seller's number; POST
 * /register/view/advs/{id} counts a view. /my/favorites/advs (GET: MyFavoritesResponse {result,
 * next_page}, paged by offset and limit) and /my/favorites/advs/{id} (POST adds, DELETE removes,
 * 404 when it was no favourite) need a logged-in user.
 */
final class VipHandler implements ApiServer.Handler {

    static final int MAX_MESSAGE_LENGTH = 2000;
    private static final int FAVORITES_LIMIT = 10;

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        List<String> s = exchange.apiSegments();
        String method = exchange.method();
        int n = s.size();
        if (n >= 2 && n <= 4 && "advs".equals(s.get(0)) && !"homepage".equals(s.get(1))) {
            DataStore.StoredAd ad = exchange.store().ad(s.get(1));
            if (n == 2 && "GET".equals(method)) {
                sendAd(exchange, ad);
            } else if (n == 3 && "reply".equals(s.get(2)) && "POST".equals(method)) {
                reply(exchange, ad);
            } else if (n == 4 && "measure".equals(s.get(2)) && s.get(3).matches("phone|sms") && "POST".equals(method)) {
                if (ad == null) {
                    exchange.sendError(404, "not_found", "No ad " + s.get(1));
                } else {
                    exchange.store().countContact(ad.id, s.get(3));
                    exchange.sendJson(200, new LinkedHashMap<String, Object>());
                }
            } else {
                return false;
            }
        } else if (n == 4 && s.subList(0, 3).equals(List.of("register", "view", "advs")) && "POST".equals(method)) {
            DataStore.StoredAd ad = exchange.store().ad(s.get(3));
            if (ad == null) {
                exchange.sendError(404, "not_found", "No ad " + s.get(3));
            } else {
                exchange.store().registerView(ad);
                exchange.sendJson(200, new LinkedHashMap<String, Object>());
            }
        } else if ((n == 3 || n == 4) && s.subList(0, 3).equals(List.of("my", "favorites", "advs"))) {
            Integer uid = exchange.loggedInUid();
            if (uid == null) {
                exchange.sendError(401, "not_logged_in", "Log in first");
            } else if (n == 3 && "GET".equals(method)) {
                listFavorites(exchange, uid);
            } else if (n == 4 && ("POST".equals(method) || "DELETE".equals(method))) {
                setFavorite(exchange, uid, s.get(3), "POST".equals(method));
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private static void sendAd(ApiExchange exchange, DataStore.StoredAd ad) throws IOException {
        if (ad == null) {
            exchange.sendError(404, "not_found", "No ad " + exchange.apiSegments().get(1));
        } else {
            exchange.sendJson(200, AdJson.ad(exchange, ad, null, false, false));
        }
    }

    private static void reply(ApiExchange exchange, DataStore.StoredAd ad) throws IOException {
        Integer uid = exchange.loggedInUid();
        Map<String, Object> body = exchange.jsonBody();
        String message = text(body.get("message"));
        if (uid == null) {
            exchange.sendError(401, "not_logged_in", "Log in first");
        } else if (ad == null) {
            exchange.sendError(404, "not_found", "No ad " + exchange.apiSegments().get(1));
        } else if (text(body.get("email")).isEmpty() || text(body.get("name")).isEmpty()) {
            exchange.sendError(400, "sender_missing", "Give the sender's e-mail and name");
        } else if (message.isEmpty()) {
            exchange.sendError(400, "message_empty", "Write a message");
        } else if (message.length() > MAX_MESSAGE_LENGTH) {
            exchange.sendError(400, "message_too_long", "At most " + MAX_MESSAGE_LENGTH + " characters");
        } else {
            exchange.store().addReply(ad.id, uid, text(body.get("email")), text(body.get("name")), message,
                    "1".equals(String.valueOf(body.get("cc"))));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("result", "message sent");
            exchange.sendJson(200, answer);
        }
    }

    private static void listFavorites(ApiExchange exchange, int uid) throws IOException {
        List<String> ids = exchange.store().favorites(uid);
        int offset = Math.max(0, exchange.intParam("offset", 0));
        int limit = exchange.intParam("limit", FAVORITES_LIMIT);
        limit = limit <= 0 ? FAVORITES_LIMIT : limit;
        List<Object> result = new ArrayList<>();
        for (int i = offset; i < ids.size() && i < offset + limit; i++) {
            result.add(AdJson.ad(exchange, exchange.store().ad(ids.get(i)), null, true, false));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        answer.put("next_page", offset + limit < ids.size()
                ? exchange.apiUrl("/my/favorites/advs") + "?offset=" + (offset + limit) + "&limit=" + limit : null);
        exchange.sendJson(200, answer);
    }

    private static void setFavorite(ApiExchange exchange, int uid, String adId, boolean favorite) throws IOException {
        if (exchange.store().ad(adId) == null) {
            exchange.sendError(404, "not_found", "No ad " + adId);
        } else if (!exchange.store().setFavorite(uid, adId, favorite) && !favorite) {
            exchange.sendError(404, "not_found", "Ad " + adId + " is no favourite");
        } else {
            exchange.sendJson(200, new LinkedHashMap<String, Object>());
        }
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
