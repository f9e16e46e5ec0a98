/** Log-in endpoints of the stand-in marketplace API (see ApiServer): /user/login, /user/facebook_connect, /user/logout. */
package apiserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers api.model.LoginResponse {result: {success, name, authentication_token, uid, is_new,
 * dfp_uid}}. POST /user/login checks {email, password} against the seeded users and hands out
 * the user's token (ApiExchange.tokenOf, "token-&lt;uid&gt;"); a wrong pair answers 401 with the
 * error code invalid_credentials. GET /user/login (EncryptedIdRequest) answers the same for the
 * token's user. POST /user/facebook_connect takes {facebook_access_token}: Facebook, which would
 * tell whose token it is, can't be had, so a token counts as a user's when data.json gives it to
 * that user (facebook_tokens). POST /user/logout ends the token's session until the next log-in.
 */
final class LoginHandler implements ApiServer.Handler {

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        List<String> segments = exchange.apiSegments();
        if (exchange.apiPath() == null || segments.size() != 2 || !"user".equals(segments.get(0))) {
            return false;
        }
        String endpoint = segments.get(1);
        String method = exchange.method();
        if ("login".equals(endpoint) && "POST".equals(method)) {
            Map<String, Object> body = bodyMap(exchange);
            DataStore.User user = exchange.store().userByEmail(string(body.get("email")));
            if (user == null || user.password == null || !user.password.equals(body.get("password"))) {
                exchange.sendError(401, "invalid_credentials", "Wrong e-mail address or password");
            } else {
                logIn(exchange, user);
            }
        } else if ("login".equals(endpoint) && "GET".equals(method)) {
            Integer uid = exchange.requireLogin();
            if (uid != null) {
                exchange.sendJson(200, response(exchange.store().user(uid), null));
            }
        } else if ("facebook_connect".equals(endpoint) && "POST".equals(method)) {
            String token = string(bodyMap(exchange).get("facebook_access_token"));
            DataStore.User user = token.isEmpty() ? null : exchange.store().userByFacebookToken(token);
            if (user == null) {
                exchange.sendError(401, "invalid_credentials", "Unknown Facebook token");
            } else {
                logIn(exchange, user);
            }
        } else if ("logout".equals(endpoint) && "POST".equals(method)) {
            Integer uid = exchange.requireLogin();
            if (uid != null) {
                exchange.store().setLoggedOut(uid, true);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("success", 1);
                exchange.sendJson(200, wrap(result));
            }
        } else {
            return false;
        }
        return true;
    }

    private static void logIn(ApiExchange exchange, DataStore.User user) throws IOException {
        exchange.store().setLoggedOut(user.uid, false);
        exchange.sendJson(200, response(user, ApiExchange.tokenOf(user.uid)));
    }

    private static Map<String, Object> response(DataStore.User user, String token) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", 1);
        result.put("name", user.name);
        if (token != null) {
            result.put("authentication_token", token);
        }
        result.put("uid", user.uid);
        result.put("is_new", 0);
        result.put("dfp_uid", Integer.toHexString(("dfp" + user.uid).hashCode()));
        return wrap(result);
    }

    private static Map<String, Object> wrap(Map<String, Object> result) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("result", result);
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> bodyMap(ApiExchange exchange) throws IOException {
        Object body = exchange.jsonValue();
        return body instanceof Map ? (Map<String, Object>) body : new LinkedHashMap<String, Object>();
    }

    private static String string(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
