/** In-memory data of the stand-in marketplace API (see ApiServer): categories, attributes, places, users, ads, favourites, saved searches and feature orders, seeded from data.json. */
package apiserver;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Everything the server knows, read once from data.json into small classes. Ads are kept in
 * insertion order and may be added, changed and removed while the server runs; every access goes
 * through the synchronized methods of this class.
 */
public final class DataStore {

    /** Node of the category tree: an afdeling (level 1), rubriek (2) or categorie (3). */
    public static final class Category {
        public final String id;
        public final String staticId;
        public final String title;
        public final int level;
        public final Category parent;
        public final List<Category> children = new ArrayList<>();

        Category(String id, String staticId, String title, Category parent) {
            this.id = id;
            this.staticId = staticId;
            this.title = title;
            this.parent = parent;
            this.level = parent == null ? 1 : parent.level + 1;
        }

        /** Ids from the afdeling down to this node, e.g. [auto, auto-bmw]. */
        public List<String> path() {
            List<String> path = parent == null ? new ArrayList<String>() : parent.path();
            path.add(id);
            return path;
        }

        public Category afdeling() {
            return parent == null ? this : parent.afdeling();
        }
    }

    /** A property of ads that searches can refine on: option, boolean, year or range. */
    public static final class Attribute {
        public final String id;
        public final String title;
        public final String type;
        public final String unit;
        public final boolean extraInfo;
        /** Ids of the afdelingen this attribute belongs to; empty means every afdeling. */
        public final Set<String> afdelingen;
        /** value → title, in the order of the data file. */
        public final Map<String, String> options;

        Attribute(String id, String title, String type, String unit, boolean extraInfo,
                  Set<String> afdelingen, Map<String, String> options) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.unit = unit;
            this.extraInfo = extraInfo;
            this.afdelingen = afdelingen;
            this.options = options;
        }

        public boolean appliesTo(Category afdeling) {
            return afdelingen.isEmpty() || (afdeling != null && afdelingen.contains(afdeling.id));
        }

        public boolean isNumeric() {
            return "year".equals(type) || "range".equals(type);
        }
    }

    public static final class Place {
        public final String postcode;
        public final String city;
        public final String province;
        /** Country code: be, nl or fr. */
        public final String country;
        public final double lat;
        public final double lon;

        Place(String postcode, String city, String province, String country, double lat, double lon) {
            this.postcode = postcode;
            this.city = city;
            this.province = province;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
        }
    }

    public static final class User {
        public final int uid;
        public String name;
        public String email;
        /** Null for users that cannot log in. */
        public String password;
        public String phone;
        public String postcode;
        public Date memberSince;
        public int rating;
        public int chatEnabled;
        public int emailEnabled;
        /** Name of a picture in pictures/, or null. */
        public String photo;
        /** Settings of /my/preferences/chat, 0 or 1. */
        public int chatEmailNotifications;
        public int showPresence;
        /** 1 when raters must give their e-mail (the uids listed under rating_email_required). */
        public int ratingEmailRequired;

        User(int uid) {
            this.uid = uid;
        }
    }

    public static final class StoredAd {
        public final String id;
        public String title;
        public String description;
        /** Category ids from afdeling to categorie. */
        public List<String> arc = new ArrayList<>();
        /** fixed, gratis, ruilen, teab or nvt. */
        public String priceType = "fixed";
        public int priceCents;
        public int uid;
        public String postcode;
        /** Language and country of the ad text, e.g. nl_BE. */
        public String locale = "nl_BE";
        public Date date;
        public int views;
        /** Picture names, files pictures/<name>.png. */
        public List<String> pictures = new ArrayList<>();
        /** Attribute id → raw values. */
        public Map<String, List<String>> attributes = new LinkedHashMap<>();
        /** Feature id (top_advertentie, homepage_advertentie, omhoogplaatsen) → expiry time in ms. */
        public Map<String, Long> features = new LinkedHashMap<>();
        public int allowBids;
        public int minimumBidCents;
        /** 1 when the seller offers buy it now (the ids listed under buy_it_now). */
        public int buyItNow;
        /** End of the charity (televie) auction, or null for a plain ad (the televie list). */
        public Date auctionEnd;
        /** True while the insertion fee of a placed ad is unpaid: search and the home page leave it out. */
        public boolean feeUnpaid;

        StoredAd(String id) {
            this.id = id;
        }

        public boolean hasFeature(String featureId) {
            Long expiry = features.get(featureId);
            return expiry != null && expiry > System.currentTimeMillis();
        }

        public String language() {
            return locale == null ? "nl" : locale.substring(0, 2).toLowerCase(Locale.ROOT);
        }

        /** Raw values of an attribute; price_option is the price type. */
        public List<String> values(String attributeId) {
            if ("price_option".equals(attributeId)) {
                return Collections.singletonList(priceType);
            }
            List<String> values = attributes.get(attributeId);
            return values == null ? Collections.<String>emptyList() : values;
        }
    }

    /** A rating of user uid by user rater: rated is the mark, -1 negative, 0 neutral, 1 positive. */
    public static final class Rating {
        public final int id;
        public final int uid;
        public final int rater;
        public final int rated;
        public final String message;
        public final Date date;

        Rating(int id, int uid, int rater, int rated, String message, Date date) {
            this.id = id;
            this.uid = uid;
            this.rater = rater;
            this.rated = rated;
            this.message = message;
            this.date = date;
        }
    }

    /** A message to the seller of an ad (POST /advs/{id}/reply). */
    public static final class Reply {
        public final String adId;
        public final int fromUid;
        public final String email;
        public final String name;
        public final String message;
        public final boolean copyToSender;

        Reply(String adId, int fromUid, String email, String name, String message, boolean copyToSender) {
            this.adId = adId;
            this.fromUid = fromUid;
            this.email = email;
            this.name = name;
            this.message = message;
            this.copyToSender = copyToSender;
        }
    }

    /** A search a user saved (my/savedsearch): the search's endpoint path and query, e.g. /arc/auto?&query=bmw. */
    public static final class SavedSearch {
        public final int id;
        public final int uid;
        public String title;
        public String search;
        public String frequency;
        public String locale;
        public Date created;

        SavedSearch(int id, int uid) {
            this.id = id;
            this.uid = uid;
        }
    }

    /** An order of ad features (my/features), or with no options an ad's insertion fee; the payment stand-in takes no payment, so none is paid. */
    public static final class Order {
        public final String id;
        public final int uid;
        public final String adId;
        public final List<String> optionIds;

        Order(String id, int uid, String adId, List<String> optionIds) {
            this.id = id;
            this.uid = uid;
            this.adId = adId;
            this.optionIds = optionIds;
        }
    }

    /** A bid of user uid on an ad, in cents (POST /bids); replies of the seller to the bidder (POST /bids/{id}/reply). */
    public static final class Bid {
        public final int id;
        public final String adId;
        public final int uid;
        public final int amount;
        public final Date date;
        public final List<String> replies = new ArrayList<>();

        Bid(int id, String adId, int uid, int amount, Date date) {
            this.id = id;
            this.adId = adId;
            this.uid = uid;
            this.amount = amount;
            this.date = date;
        }
    }

    private final List<Category> afdelingen = new ArrayList<>();
    private final Map<String, Category> categoriesById = new LinkedHashMap<>();
    private final List<Attribute> attributes = new ArrayList<>();
    private final Map<String, Place> placesByPostcode = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, StoredAd> ads = new LinkedHashMap<>();
    private final List<Rating> ratings = new ArrayList<>();
    private final File pictureDir;
    /** uid → ids of the user's favourite ads, most recently added first. */
    private final Map<Integer, List<String>> favorites = new LinkedHashMap<>();
    private final List<Reply> replies = new ArrayList<>();
    /** "adId/phone" or "adId/sms" → how often the seller's number was used. */
    private final Map<String, Integer> contactCounts = new LinkedHashMap<>();
    private final ChatStore chat = new ChatStore(this);
    private final Map<String, Integer> facebookTokens = new HashMap<>();
    private final Set<Integer> loggedOut = new HashSet<>();
    private final List<SavedSearch> savedSearches = new ArrayList<>();
    private int lastSavedSearchId;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /** The notification frequencies of saved searches ({id, title}), as data.json lists them. */
    public List<Map<String, Object>> savedSearchFrequencies = new ArrayList<>();
    /** Feature id → its buyable options ({id, price in cents, count in days}). */
    public Map<String, List<Map<String, Object>>> featureOptions = new LinkedHashMap<>();
    /** The phone top-up: ivr and sms numbers and prices. */
    public Map<String, Object> topUp = new LinkedHashMap<>();
    private final List<Bid> bids = new ArrayList<>();
    /** The "syi" part of data.json: the properties of the place-an-ad form and the insertion fees. */
    private Map<String, Object> syi = Collections.emptyMap();
    /** Pictures uploaded for placed ads: name → JPEG bytes. */
    private final Map<String, byte[]> uploadedPictures = new LinkedHashMap<>();

    private DataStore(File pictureDir) {
        this.pictureDir = pictureDir;
    }

    /** Reads dir/data.json; pictures are served from dir/pictures. */
    @SuppressWarnings("unchecked")
    public static DataStore load(File dir) throws IOException {
        Map<String, Object> data = new ObjectMapper().readValue(new File(dir, "data.json"), Map.class);
        DataStore store = new DataStore(new File(dir, "pictures"));
        long now = System.currentTimeMillis();

        for (Map<String, Object> afdeling : list(data.get("categories"))) {
            store.afdelingen.add(store.readCategory(afdeling, null));
        }

        for (Map<String, Object> a : list(data.get("attributes"))) {
            Map<String, String> options = new LinkedHashMap<>();
            for (Map<String, Object> option : list(a.get("options"))) {
                options.put(str(option.get("value")), str(option.get("title")));
            }
            Set<String> scope = new HashSet<>();
            if (a.get("afdelingen") != null) {
                scope.addAll((List<String>) a.get("afdelingen"));
            }
            store.attributes.add(new Attribute(str(a.get("id")), str(a.get("title")), str(a.get("type")),
                    str(a.get("unit")), Boolean.TRUE.equals(a.get("extra_info")), scope, options));
        }

        for (Map<String, Object> p : list(data.get("places"))) {
            Place place = new Place(str(p.get("postcode")), str(p.get("city")), str(p.get("province")),
                    str(p.get("country")), num(p.get("lat")), num(p.get("lon")));
            store.placesByPostcode.put(place.postcode, place);
        }

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Map<String, Object> u : list(data.get("users"))) {
            User user = new User(((Number) u.get("uid")).intValue());
            user.name = str(u.get("name"));
            user.email = str(u.get("email"));
            user.password = str(u.get("password"));
            user.phone = str(u.get("phone"));
            user.postcode = str(u.get("postcode"));
            user.rating = integer(u.get("rating"));
            user.chatEnabled = integer(u.get("chat_enabled"));
            user.emailEnabled = integer(u.get("email_enabled"));
            user.photo = str(u.get("photo"));
            user.chatEmailNotifications = u.get("chat_email_notifications") == null ? 1 : integer(u.get("chat_email_notifications"));
            user.showPresence = u.get("chat_show_presence_enabled") == null ? 1 : integer(u.get("chat_show_presence_enabled"));
            try {
                user.memberSince = u.get("member_since") == null ? new Date(now) : day.parse(str(u.get("member_since")));
            } catch (ParseException e) {
                throw new IOException("Bad member_since of user " + user.uid, e);
            }
            store.users.put(user.uid, user);
        }

        for (Map<String, Object> a : list(data.get("ads"))) {
            StoredAd ad = new StoredAd(str(a.get("id")));
            ad.title = str(a.get("title"));
            ad.description = str(a.get("description"));
            ad.arc = new ArrayList<>((List<String>) a.get("arc"));
            ad.priceType = a.get("price_type") == null ? "fixed" : str(a.get("price_type"));
            ad.priceCents = integer(a.get("price_cents"));
            ad.uid = integer(a.get("uid"));
            ad.postcode = str(a.get("postcode"));
            if (a.get("locale") != null) {
                ad.locale = str(a.get("locale"));
            }
            ad.date = new Date(now - (long) (num(a.get("hours_ago")) * 3600000L));
            ad.views = integer(a.get("views"));
            if (a.get("pictures") != null) {
                ad.pictures = new ArrayList<>((List<String>) a.get("pictures"));
            }
            if (a.get("attributes") != null) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) a.get("attributes")).entrySet()) {
                    ad.attributes.put(e.getKey(), new ArrayList<>((List<String>) e.getValue()));
                }
            }
            if (a.get("features") != null) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) a.get("features")).entrySet()) {
                    ad.features.put(e.getKey(), now + (long) (num(e.getValue()) * 86400000L));
                }
            }
            ad.allowBids = integer(a.get("allow_bids"));
            ad.minimumBidCents = integer(a.get("minimum_bid_cents"));
            if (store.category(ad.arc.get(ad.arc.size() - 1)) == null) {
                throw new IOException("Ad " + ad.id + " has an unknown category " + ad.arc);
            }
            store.ads.put(ad.id, ad);
        }

        if (data.get("buy_it_now") != null) {
            for (Object id : (List<Object>) data.get("buy_it_now")) {
                store.ads.get(str(id)).buyItNow = 1;
            }
        }
        for (Map<String, Object> t : list(data.get("televie"))) {
            store.ads.get(str(t.get("ad"))).auctionEnd = new Date(now + (long) (num(t.get("ends_in_hours")) * 3600000L));
        }
        for (Map<String, Object> b : list(data.get("bids"))) {
            store.bids.add(new Bid(integer(b.get("id")), str(b.get("ad")), integer(b.get("uid")), integer(b.get("amount")),
                    new Date(now - (long) (num(b.get("hours_ago")) * 3600000L))));
        }
        if (data.get("rating_email_required") != null) {
            for (Object uid : (List<Object>) data.get("rating_email_required")) {
                store.users.get(((Number) uid).intValue()).ratingEmailRequired = 1;
            }
        }
        for (Map<String, Object> r : list(data.get("ratings"))) {
            store.ratings.add(new Rating(integer(r.get("id")), integer(r.get("uid")), integer(r.get("rater")),
                    integer(r.get("rated")), str(r.get("message")), new Date(now - (long) (num(r.get("days_ago")) * 86400000L))));
        }
        store.chat.seed(list(data.get("conversations")));
        for (Map.Entry<String, Object> e : map(data.get("facebook_tokens")).entrySet()) {
            store.facebookTokens.put(e.getKey(), integer(e.getValue()));
        }
        for (Map.Entry<String, Object> e : map(data.get("favorites")).entrySet()) {
            for (String adId : (List<String>) e.getValue()) {      // listed oldest first
                store.setFavorite(Integer.parseInt(e.getKey()), adId, true);
            }
        }
        for (Map<String, Object> saved : list(data.get("saved_searches"))) {
            SavedSearch search = new SavedSearch(integer(saved.get("id")), integer(saved.get("uid")));
            search.title = str(saved.get("title"));
            search.search = str(saved.get("search"));
            search.frequency = str(saved.get("frequency"));
            search.locale = str(saved.get("locale"));
            search.created = new Date(now - (long) (num(saved.get("days_ago")) * 86400000L));
            store.savedSearches.add(search);
            store.lastSavedSearchId = Math.max(store.lastSavedSearchId, search.id);
        }
        store.savedSearchFrequencies = list(data.get("saved_search_frequencies"));
        for (Map.Entry<String, Object> e : map(data.get("feature_options")).entrySet()) {
            store.featureOptions.put(e.getKey(), (List<Map<String, Object>>) e.getValue());
        }
        store.topUp = map(data.get("top_up"));
        if (data.get("syi") != null) {
            store.syi = (Map<String, Object>) data.get("syi");
        }
        return store;
    }

    @SuppressWarnings("unchecked")
    private Category readCategory(Map<String, Object> node, Category parent) {
        Category category = new Category(str(node.get("id")), str(node.get("static_id")), str(node.get("title")), parent);
        categoriesById.put(category.id, category);
        Object children = node.get(parent == null ? "rubrieken" : "categorieen");
        for (Map<String, Object> child : list(children)) {
            category.children.add(readCategory(child, category));
        }
        return category;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) value;
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static double num(Object value) {
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    private static int integer(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    // - Categories, attributes, places: fixed after loading -

    public List<Category> afdelingen() {
        return Collections.unmodifiableList(afdelingen);
    }

    public Category category(String id) {
        return categoriesById.get(id);
    }

    /**
     * The category at the end of a path of ids, e.g. [auto, auto-bmw]; null for the root (empty
     * path) and also when an id is unknown or not a child of the one before, which callers tell
     * apart with {@link #isValidPath}.
     */
    public Category categoryForPath(List<String> path) {
        Category current = null;
        for (String id : path) {
            Category next = categoriesById.get(id);
            if (next == null || next.parent != current) {
                return null;
            }
            current = next;
        }
        return current;
    }

    public boolean isValidPath(List<String> path) {
        return path.isEmpty() || categoryForPath(path) != null;
    }

    public List<Attribute> attributes() {
        return Collections.unmodifiableList(attributes);
    }

    public Attribute attribute(String id) {
        for (Attribute attribute : attributes) {
            if (attribute.id.equals(id)) {
                return attribute;
            }
        }
        return null;
    }

    public Place place(String postcode) {
        return postcode == null ? null : placesByPostcode.get(postcode);
    }

    public List<Place> places() {
        return new ArrayList<>(placesByPostcode.values());
    }

    public List<String> postcodes() {
        return new ArrayList<>(placesByPostcode.keySet());
    }

    /** First place whose city name equals the given one, ignoring case. */
    public Place placeByCity(String city) {
        for (Place place : placesByPostcode.values()) {
            if (place.city.equalsIgnoreCase(city)) {
                return place;
            }
        }
        return null;
    }

    public File pictureFile(String name) {
        return new File(pictureDir, name + ".png");
    }

    // - Users and ads: may change while running -

    public synchronized User user(int uid) {
        return users.get(uid);
    }

    /** The ratings given to a user, newest first. */
    public synchronized List<Rating> ratingsOf(int uid) {
        List<Rating> result = new ArrayList<>();
        for (Rating rating : ratings) {
            if (rating.uid == uid) {
                result.add(rating);
            }
        }
        result.sort((a, b) -> b.date.compareTo(a.date));
        return result;
    }

    /** Stores a new rating of user uid, dated now, with the next free id. */
    public synchronized Rating addRating(int uid, int rater, int rated, String message) {
        int id = 1;
        for (Rating rating : ratings) {
            id = Math.max(id, rating.id + 1);
        }
        Rating rating = new Rating(id, uid, rater, rated, message, new Date());
        ratings.add(rating);
        return rating;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** Conversations and PubNub channels. */
    public ChatStore chat() {
        return chat;
    }

    /** A snapshot of all ads, in the order they were added. */
    public synchronized List<StoredAd> ads() {
        return new ArrayList<>(ads.values());
    }

    public synchronized StoredAd ad(String id) {
        return ads.get(id);
    }

    /** Counts one view of the ad, as its page reports it. */
    public synchronized void registerView(StoredAd ad) {
        ad.views++;
    }

    // - Favourites, replies and contact counts (VipHandler) -

    /** Ids of the user's favourite ads that still exist, most recently added first. */
    public synchronized List<String> favorites(int uid) {
        List<String> result = new ArrayList<>();
        for (String id : favorites.getOrDefault(uid, Collections.<String>emptyList())) {
            if (ads.containsKey(id)) {
                result.add(id);
            }
        }
        return result;
    }

    public synchronized StoredAd removeAd(String id) {
        return ads.remove(id);
    }

    /** The user with this e-mail address (ignoring case), or null. */
    public synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose Facebook log-in this access token stands for (data.json's facebook_tokens), or null. */
    public synchronized User userByFacebookToken(String token) {
        Integer uid = facebookTokens.get(token);
        return uid == null ? null : users.get(uid);
    }

    // - Sessions: the token of a user ("token-<uid>") holds until the user logs out, and again after a log-in -

    public synchronized boolean isLoggedOut(int uid) {
        return loggedOut.contains(uid);
    }

    public synchronized void setLoggedOut(int uid, boolean out) {
        if (out) {
            loggedOut.add(uid);
        } else {
            loggedOut.remove(uid);
        }
    }

    // - Saved searches and feature orders -

    /** A snapshot of the user's saved searches, newest first. */
    public synchronized List<SavedSearch> savedSearches(int uid) {
        List<SavedSearch> result = new ArrayList<>();
        for (SavedSearch search : savedSearches) {
            if (search.uid == uid) {
                result.add(0, search);
            }
        }
        return result;
    }

    public synchronized boolean isFavorite(Integer uid, String adId) {
        return uid != null && favorites.getOrDefault(uid, Collections.<String>emptyList()).contains(adId);
    }

    /** Adds or removes a favourite; false when that changes nothing. */
    public synchronized boolean setFavorite(int uid, String adId, boolean favorite) {
        List<String> ids = favorites.computeIfAbsent(uid, k -> new ArrayList<>());
        if (ids.contains(adId) == favorite) {
            return false;
        }
        if (favorite) {
            ids.add(0, adId);
        } else {
            ids.remove(adId);
        }
        return true;
    }

    public synchronized void addReply(String adId, int fromUid, String email, String name, String message, boolean copy) {
        replies.add(new Reply(adId, fromUid, email, name, message, copy));
    }

    public synchronized List<Reply> replies() {
        return new ArrayList<>(replies);
    }

    /** Counts a use of the seller's number: kind is phone or sms. */
    public synchronized void countContact(String adId, String kind) {
        contactCounts.merge(adId + "/" + kind, 1, Integer::sum);
    }

    public synchronized int contactCount(String adId, String kind) {
        return contactCounts.getOrDefault(adId + "/" + kind, 0);
    }

    public synchronized SavedSearch addSavedSearch(int uid) {
        SavedSearch search = new SavedSearch(++lastSavedSearchId, uid);
        savedSearches.add(search);
        return search;
    }

    public synchronized boolean removeSavedSearch(SavedSearch search) {
        return savedSearches.remove(search);
    }

    public synchronized Order addOrder(int uid, String adId, List<String> optionIds) {
        Order order = new Order("ord-" + (orders.size() + 1), uid, adId, optionIds);
        orders.put(order.id, order);
        return order;
    }

    public synchronized Order order(String id) {
        return orders.get(id);
    }

    // - Bids (BidsHandler) -

    /** The bids on an ad, highest first. */
    public synchronized List<Bid> bidsOn(String adId) {
        List<Bid> result = new ArrayList<>();
        for (Bid bid : bids) {
            if (bid.adId.equals(adId)) {
                result.add(bid);
            }
        }
        result.sort((a, b) -> b.amount - a.amount);
        return result;
    }

    /** The user's bids, newest first. */
    public synchronized List<Bid> bidsOf(int uid) {
        List<Bid> result = new ArrayList<>();
        for (Bid bid : bids) {
            if (bid.uid == uid) {
                result.add(0, bid);
            }
        }
        return result;
    }

    public synchronized Bid bid(int id) {
        for (Bid bid : bids) {
            if (bid.id == id) {
                return bid;
            }
        }
        return null;
    }

    /** Stores a bid dated now with the next free id; it replaces the user's earlier bid on the ad, as the app shows one per bidder. */
    public synchronized Bid placeBid(String adId, int uid, int amount) {
        int id = 1;
        for (Bid bid : bids) {
            id = Math.max(id, bid.id + 1);
        }
        bids.removeIf(bid -> bid.adId.equals(adId) && bid.uid == uid);
        Bid bid = new Bid(id, adId, uid, amount, new Date());
        bids.add(bid);
        return bid;
    }

    public synchronized void deleteBid(Bid bid) {
        bids.remove(bid);
    }

    public synchronized void addBidReply(Bid bid, String message) {
        bid.replies.add(message);
    }
    /** The "syi" part of data.json (properties, insertion_fees), as read. */
    public Map<String, Object> syi() {
        return syi;
    }

    /** Stores a new ad under the next free number; fill sets its fields before others can see it. */
    public synchronized StoredAd addAd(java.util.function.Consumer<StoredAd> fill) {
        long max = 0;
        for (String id : ads.keySet()) {
            max = Math.max(max, id.matches("\\d{1,18}") ? Long.parseLong(id) : 0);
        }
        StoredAd ad = new StoredAd(String.valueOf(max + 1));
        fill.accept(ad);
        ads.put(ad.id, ad);
        return ad;
    }

    /** Keeps an uploaded picture and appends it to the ad's pictures; returns its name. */
    public synchronized String addPicture(StoredAd ad, byte[] jpeg) {
        String name = "upload-" + (uploadedPictures.size() + 1);
        uploadedPictures.put(name, jpeg);
        ad.pictures.add(name);
        return name;
    }

    public synchronized byte[] uploadedPicture(String name) {
        return uploadedPictures.get(name);
    }

    /** Keeps the given pictures of the ad, in the given order; false when one is not the ad's. */
    public synchronized boolean arrangePictures(StoredAd ad, List<String> names) {
        if (!ad.pictures.containsAll(names)) {
            return false;
        }
        ad.pictures = new ArrayList<>(names);
        return true;
    }
}
