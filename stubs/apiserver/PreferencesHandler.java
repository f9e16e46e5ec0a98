/** Contact and chat preferences of the stand-in marketplace API (see ApiServer): /my/preferences/chat. */
package apiserver;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET /my/preferences/chat answers GetContactSettingsRequest.GetContactSettingsResponse
 * {chat_enabled, chat_email_notifications, email_enabled, chat_show_presence_enabled} (0 or 1) of
 * the logged-in user; PUT stores the same four keys (a missing one keeps its value) and answers
 * them back. Without a known token both answer 401 not_logged_in.
 */
final class PreferencesHandler implements ApiServer.Handler {

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        boolean put = "PUT".equals(exchange.method());
        if (!exchange.apiSegments().equals(Arrays.asList("my", "preferences", "chat"))
                || !(put || "GET".equals(exchange.method()))) {
            return false;
        }
        DataStore.User user = exchange.loggedInUser();
        if (user == null) {
            exchange.sendError(401, "not_logged_in", "Log in to see your preferences");
            return true;
        }
        synchronized (exchange.store()) {
            if (put) {
                Map<String, Object> body = exchange.jsonBody();
                user.chatEnabled = flag(body.get("chat_enabled"), user.chatEnabled);
                user.chatEmailNotifications = flag(body.get("chat_email_notifications"), user.chatEmailNotifications);
                user.emailEnabled = flag(body.get("email_enabled"), user.emailEnabled);
                user.showPresence = flag(body.get("chat_show_presence_enabled"), user.showPresence);
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("chat_enabled", user.chatEnabled);
            json.put("chat_email_notifications", user.chatEmailNotifications);
            json.put("email_enabled", user.emailEnabled);
            json.put("chat_show_presence_enabled", user.showPresence);
            exchange.sendJson(200, json);
        }
        return true;
    }

    /** Any non-zero number is 1, as the app reads these flags. */
    private static int flag(Object value, int current) {
        return value instanceof Number ? (((Number) value).intValue() != 0 ? 1 : 0) : current;
    }
}
