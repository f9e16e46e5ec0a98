/** In-memory data of the stand-in marketplace API (see ApiServer): categories, attributes, places, users and ads, seeded from data.json. */
package apiserver;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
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

    private final List<Category> afdelingen = new ArrayList<>();
    private final Map<String, Category> categoriesById = new LinkedHashMap<>();
    private final List<Attribute> attributes = new ArrayList<>();
    private final Map<String, Place> placesByPostcode = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, StoredAd> ads = new LinkedHashMap<>();
    private final File pictureDir;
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

    /** A snapshot of all ads, in the order they were added. */
    public synchronized List<StoredAd> ads() {
        return new ArrayList<>(ads.values());
    }

    public synchronized StoredAd ad(String id) {
        return ads.get(id);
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
