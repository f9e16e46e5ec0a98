/** Bid endpoints of the stand-in marketplace API (see ApiServer): /advs/{id}/bids, /bids, /bids/{id}, /bids/{id}/reply, /my/bids, /advs/{id}/buy_it_now. */
package apiserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /advs/{id}/bids answers ListOfBidsResponse {bids, next_page}, highest first, paged by offset
 * and limit (is_deletable for the user of the token). The rest needs a logged-in user: POST /bids
 * ({amount, adv_id}, answers {id}) takes a bid of at least the ad's minimum on an ad that allows
 * bids or runs a charity auction, not from its seller, and replaces the bidder's earlier bid;
 * DELETE /bids/{id} only by the bidder; POST /bids/{id}/reply ({message, cc}) only by the seller;
 * GET /my/bids answers MyBidsResponseWrapper {result: ads with my_bid}; GET /advs/{id}/buy_it_now
 * answers {url} of the payment page for ads that offer it.
 */
final class BidsHandler implements ApiServer.Handler {

    private static final int BIDS_LIMIT = 10;

    @Override
    public boolean handle(ApiExchange exchange) throws IOException {
        List<String> s = exchange.apiSegments();
        String method = exchange.method();
        int n = s.size();
        boolean adBids = n == 3 && "advs".equals(s.get(0)) && "bids".equals(s.get(2)) && "GET".equals(method);
        boolean buyItNow = n == 3 && "advs".equals(s.get(0)) && "buy_it_now".equals(s.get(2)) && "GET".equals(method);
        boolean place = n == 1 && "bids".equals(s.get(0)) && "POST".equals(method);
        boolean delete = n == 2 && "bids".equals(s.get(0)) && "DELETE".equals(method);
        boolean reply = n == 3 && "bids".equals(s.get(0)) && "reply".equals(s.get(2)) && "POST".equals(method);
        boolean mine = s.equals(List.of("my", "bids")) && "GET".equals(method);
        if (!(adBids || buyItNow || place || delete || reply || mine)) {
            return false;
        }
        Integer uid = exchange.loggedInUid();
        if (adBids) {
            listBids(exchange, s.get(1));
        } else if (uid == null) {
            exchange.sendError(401, "not_logged_in", "Log in first");
        } else if (buyItNow) {
            DataStore.StoredAd ad = exchange.store().ad(s.get(1));
            if (ad == null || ad.buyItNow != 1) {
                exchange.sendError(404, "not_found", "No buy it now for ad " + s.get(1));
            } else {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("url", exchange.hostUrl() + "/pay/buy_it_now/" + ad.id);
                exchange.sendJson(200, answer);
            }
        } else if (place) {
            placeBid(exchange, uid);
        } else if (mine) {
            List<Object> result = new ArrayList<>();
            for (DataStore.Bid bid : exchange.store().bidsOf(uid)) {
                DataStore.StoredAd ad = exchange.store().ad(bid.adId);
                if (ad != null) {
                    result.add(AdJson.ad(exchange, ad, null, true, false));
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("result", result);
            exchange.sendJson(200, answer);
        } else {
            DataStore.Bid bid = s.get(1).matches("\\d{1,9}") ? exchange.store().bid(Integer.parseInt(s.get(1))) : null;
            DataStore.StoredAd ad = bid == null ? null : exchange.store().ad(bid.adId);
            String message = reply ? text(exchange.jsonBody().get("message")) : null;
            if (ad == null) {
                exchange.sendError(404, "not_found", "No bid " + s.get(1));
            } else if (delete ? bid.uid != uid : ad.uid != uid) {
                exchange.sendError(403, "forbidden", delete ? "Only the bidder deletes a bid" : "Only the seller replies to a bidder");
            } else if (delete) {
                exchange.store().deleteBid(bid);
                exchange.sendJson(200, new LinkedHashMap<String, Object>());
            } else if (message.isEmpty() || message.length() > VipHandler.MAX_MESSAGE_LENGTH) {
                exchange.sendError(400, "message_empty", "Write a message of at most " + VipHandler.MAX_MESSAGE_LENGTH + " characters");
            } else {
                exchange.store().addBidReply(bid, message);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("result", "message sent");
                exchange.sendJson(200, answer);
            }
        }
        return true;
    }

    private static void listBids(ApiExchange exchange, String adId) throws IOException {
        if (exchange.store().ad(adId) == null) {
            exchange.sendError(404, "not_found", "No ad " + adId);
            return;
        }
        List<DataStore.Bid> bids = exchange.store().bidsOn(adId);
        int offset = Math.max(0, exchange.intParam("offset", 0));
        int limit = exchange.intParam("limit", BIDS_LIMIT);
        limit = limit <= 0 ? BIDS_LIMIT : limit;
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < bids.size() && i < offset + limit; i++) {
            page.add(AdJson.bid(exchange, bids.get(i)));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("bids", page);
        answer.put("next_page", offset + limit < bids.size()
                ? exchange.apiUrl("/advs/" + adId + "/bids") + "?offset=" + (offset + limit) + "&limit=" + limit : null);
        exchange.sendJson(200, answer);
    }

    private static void placeBid(ApiExchange exchange, int uid) throws IOException {
        Map<String, Object> body = exchange.jsonBody();
        DataStore.StoredAd ad = exchange.store().ad(text(body.get("adv_id")));
        int amount = body.get("amount") instanceof Number ? ((Number) body.get("amount")).intValue() : 0;
        boolean auctionRuns = ad != null && ad.auctionEnd != null && ad.auctionEnd.after(new Date());
        if (ad == null) {
            exchange.sendError(404, "not_found", "No ad " + body.get("adv_id"));
        } else if (ad.allowBids != 1 && !auctionRuns) {
            exchange.sendError(400, "bids_not_allowed", "This ad takes no bids");
        } else if (ad.uid == uid) {
            exchange.sendError(403, "forbidden", "The seller cannot bid");
        } else if (amount <= 0 || amount < ad.minimumBidCents) {
            exchange.sendError(400, "bid_too_low", "Bid at least " + AdJson.euros(Math.max(1, ad.minimumBidCents)));
        } else {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("id", exchange.store().placeBid(ad.id, uid, amount).id);
            exchange.sendJson(200, answer);
        }
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
