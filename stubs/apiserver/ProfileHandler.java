/** User profile endpoints of the stand-in marketplace API (see ApiServer): /profile/{uid} and its ratings. */
package apiserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /profile/{uid} answers UserProfileRequest.UserProfileResponse: the seller fields, advs
 * {count, result[]} (the user's newest ads), ratings {count, result[]} with the newest ratings
 * (left out when the user has none) and rating_email_required. GET /profile/{uid}/ratings
 * answers {count, result[]} with all ratings, newest first. POST /profile/{uid}/ratings stores
 * {"rated": -1|0|1, "message", "email"} from the logged-in user and answers {}.
 */
final class ProfileHandler implements ApiServer.Handler {

    /** Ratings and ads in a profile; the ratings screen fetches the rest. */
    static final int PROFILE_RATINGS = 3;
    static final int PROFILE_ADS = 10;
    /** Accounts younger than this many days may not rate (error code account_too_young). */
    static final int MIN_ACCOUNT_AGE_DAYS = 30;

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        List<String> segments = exchange.apiSegments();
        if (segments.size() < 2 || segments.size() > 3 || !"profile".equals(segments.get(0))
                || !segments.get(1).matches("\\d{1,9}") || (segments.size() == 3 && !"ratings".equals(segments.get(2)))) {
            return false;
        }
        DataStore.User user = exchange.store().user(Integer.parseInt(segments.get(1)));
        boolean ratings = segments.size() == 3;
        if (user == null) {
            exchange.sendError(404, "not_found", "No user " + segments.get(1));
        } else if (!ratings && "GET".equals(exchange.method())) {
            exchange.sendJson(200, profile(exchange, user));
        } else if (ratings && "GET".equals(exchange.method())) {
            exchange.sendJson(200, ratings(exchange, user, Integer.MAX_VALUE));
        } else if (ratings && "POST".equals(exchange.method())) {
            addRating(exchange, user);
        } else {
            return false;
        }
        return true;
    }

    private static Map<String, Object> profile(ApiExchange exchange, DataStore.User user) {
        Map<String, Object> json = AdJson.seller(exchange, user);
        List<Object> ads = new ArrayList<>();
        int count = 0;
        for (DataStore.StoredAd ad : exchange.store().ads()) {
            if (ad.uid == user.uid && count++ < PROFILE_ADS) {
                ads.add(AdJson.ad(exchange, ad, null, true, false));
            }
        }
        Map<String, Object> advs = new LinkedHashMap<>();
        advs.put("count", count);
        advs.put("result", ads);
        json.put("advs", advs);
        if (!exchange.store().ratingsOf(user.uid).isEmpty()) {
            json.put("ratings", ratings(exchange, user, PROFILE_RATINGS));
        }
        json.put("rating_email_required", user.ratingEmailRequired);
        return json;
    }

    private static Map<String, Object> ratings(ApiExchange exchange, DataStore.User user, int limit) {
        List<DataStore.Rating> all = exchange.store().ratingsOf(user.uid);
        List<Object> result = new ArrayList<>();
        for (DataStore.Rating rating : all.subList(0, Math.min(limit, all.size()))) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", rating.id);
            json.put("rated", rating.rated);
            DataStore.User rater = exchange.store().user(rating.rater);
            Map<String, Object> raterJson = new LinkedHashMap<>();
            raterJson.put("uid", rating.rater);
            raterJson.put("name", AdJson.pair(rater == null ? "?" : rater.name, "Naam"));
            raterJson.put("photo_url", rater == null || rater.photo == null ? null : exchange.pictureUrl(rater.photo));
            json.put("rater", raterJson);
            json.put("date", AdJson.formatDate(rating.date));
            json.put("message", rating.message);
            result.add(json);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("count", all.size());
        json.put("result", result);
        return json;
    }

    /** The rules: logged in, not oneself, account old enough, a mark, a comment of 2-4999 characters, the e-mail when required. */
    private static void addRating(ApiExchange exchange, DataStore.User user) throws IOException {
        DataStore.User rater = exchange.loggedInUser();
        Map<String, Object> body = exchange.jsonBody();
        Object rated = body.get("rated");
        String message = body.get("message") == null ? "" : String.valueOf(body.get("message")).trim();
        String email = body.get("email") == null ? "" : String.valueOf(body.get("email")).trim();
        if (rater == null) {
            exchange.sendError(401, "not_logged_in", "Log in to rate a user");
        } else if (rater.uid == user.uid) {
            exchange.sendError(403, "cannot_rate_self", "Users cannot rate themselves");
        } else if (System.currentTimeMillis() - rater.memberSince.getTime() < MIN_ACCOUNT_AGE_DAYS * 86400000L) {
            exchange.sendError(403, "account_too_young", "Accounts younger than " + MIN_ACCOUNT_AGE_DAYS + " days cannot rate");
        } else if (!(rated instanceof Integer) || Math.abs((Integer) rated) > 1) {
            exchange.sendError(400, "invalid_rating", "rated must be -1, 0 or 1");
        } else if (message.length() < 2 || message.length() > 4999) {
            exchange.sendError(400, "invalid_message", "The comment needs 2 to 4999 characters");
        } else if (user.ratingEmailRequired != 0 && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            exchange.sendError(400, "invalid_email", "This user asks raters for their e-mail address");
        } else {
            exchange.store().addRating(user.uid, rater.uid, (Integer) rated, message);
            exchange.sendJson(200, new LinkedHashMap<String, Object>());
        }
    }
}
