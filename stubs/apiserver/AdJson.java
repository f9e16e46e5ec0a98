/** Builds the JSON of an ad for the stand-in marketplace API (see ApiServer), in the field names the app's Ad class reads. */
package apiserver;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Ad JSON as nl.brisabex.android.datamodel.Ad reads it through ShObjectMapper (snake_case names,
 * dates as "EEE, dd MMM yyyy HH:mm:ss Z"): value pairs {value, title}, the price with raw_value in
 * cents, images and first_image, properties, extra_info, the seller (api.model.Seller), the
 * location (LocationInfo) and the category arc.
 */
public final class AdJson {

    /** Pictures are plain squares of this size. */
    public static final int PICTURE_SIZE = 160;

    private static final int SHORT_DESCRIPTION_LENGTH = 100;

    private AdJson() {
    }

    /** The date format ShObjectMapper parses. */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** 123456 cents gives "€ 1.234,56", as the app's PriceUtils writes prices. */
    public static String euros(long cents) {
        DecimalFormat format = new DecimalFormat("€ #,##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        return format.format(cents / 100d);
    }

    /** The price as shown: an amount for fixed prices, otherwise the price type's title. */
    public static String priceText(DataStore store, DataStore.StoredAd ad) {
        if ("fixed".equals(ad.priceType)) {
            return euros(ad.priceCents);
        }
        DataStore.Attribute priceOption = store.attribute("price_option");
        String title = priceOption == null ? null : priceOption.options.get(ad.priceType);
        return title == null ? ad.priceType : title;
    }

    /**
     * One ad.
     *
     * @param distanceMetres distance from the searched point, or null when no point was given
     * @param shortDescription whether to add short_description (display_short_description=1)
     * @param topAd whether to flag is_top_ad (display_top=1 and an active top feature)
     */
    public static Map<String, Object> ad(ApiExchange exchange, DataStore.StoredAd ad, Integer distanceMetres,
                                         boolean shortDescription, boolean topAd) {
        DataStore store = exchange.store();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("adv_id", pair(ad.id, "Zoekertjenummer"));
        // update_value: what the edit form (Ad.edit) starts from, per locale.
        Map<String, Object> title = pair(ad.title, "Titel");
        title.put("update_value", java.util.Collections.singletonMap(ad.locale, ad.title));
        json.put("title", title);
        if (shortDescription) {
            json.put("short_description", pair(shortText(ad.description), ""));
        }
        Map<String, Object> description = pair(ad.description, "Omschrijving");
        description.put("update_value", java.util.Collections.singletonMap(ad.locale, ad.description));
        json.put("description", description);

        Map<String, Object> price = pair(priceText(store, ad), "Prijs");
        price.put("raw_value", "fixed".equals(ad.priceType) ? String.valueOf(ad.priceCents) : ad.priceType);
        // The edit form's value (Ad.edit): the price type, or the amount in euros.
        price.put("update_value", "fixed".equals(ad.priceType) ? String.format(Locale.ROOT, "%d.%02d", ad.priceCents / 100, ad.priceCents % 100) : ad.priceType);
        json.put("price", price);

        json.put("datetime", pair(formatDate(ad.date), "Datum"));
        json.put("views", intPair(ad.views, "Bekeken"));
        json.put("url", exchange.apiUrl("/advs/" + ad.id));
        json.put("origin_url", "https://www.classifieds.example/a/" + ad.id + ".html");
        json.put("native_locale", ad.locale);
        json.put("complete", true);
        json.put("is_top_ad", topAd ? 1 : 0);
        json.put("icas", 0);
        json.put("televie", ad.auctionEnd == null ? 0 : 1);
        if (ad.auctionEnd != null) {
            json.put("auction_end_time", formatDate(ad.auctionEnd));
        }
        json.put("buy_it_now", ad.buyItNow);
        addBids(exchange, ad, json);
        json.put("is_favorite", store.isFavorite(exchange.loggedInUid(), ad.id));
        json.put("allow_bieden", intPair(ad.allowBids, "Bieden"));
        json.put("minimum_bid_in_cents", intPair(ad.minimumBidCents, "Minimumbod"));

        DataStore.Place place = store.place(ad.postcode);
        if (place != null) {
            json.put("city", pair(place.city, "Plaats"));
            json.put("location", location(place));
        }
        if (distanceMetres != null) {
            json.put("distance", pair(String.valueOf(distanceMetres), "Afstand"));
        }

        DataStore.User seller = store.user(ad.uid);
        if (seller != null) {
            json.put("user", seller(exchange, seller));
        }

        List<Object> arc = new ArrayList<>();
        List<Object> staticIds = new ArrayList<>();
        String[] levels = {"afdeling", "rubriek", "categorie"};
        for (int i = 0; i < ad.arc.size() && i < levels.length; i++) {
            DataStore.Category category = store.category(ad.arc.get(i));
            arc.add(category.id);
            staticIds.add(category.staticId);
            json.put(levels[i], pair(category.id, category.title));
        }
        json.put("arc", arc);
        json.put("static_ids", staticIds);

        addPictures(exchange, ad, json);
        addAttributes(store, ad, json);

        List<Object> features = new ArrayList<>();
        for (Map.Entry<String, Long> feature : ad.features.entrySet()) {
            long seconds = (feature.getValue() - System.currentTimeMillis()) / 1000;
            if (seconds > 0) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("id", feature.getKey());
                f.put("expires_in", seconds);
                features.add(f);
            }
        }
        json.put("features", features);
        return json;
    }

    /** highest_bids (all bids of the top amount), bids {count, highest_bids} and my_bid for the user of the token. */
    private static void addBids(ApiExchange exchange, DataStore.StoredAd ad, Map<String, Object> json) {
        List<DataStore.Bid> bids = exchange.store().bidsOn(ad.id);
        List<Object> highest = new ArrayList<>();
        for (DataStore.Bid bid : bids) {
            if (bid.amount == bids.get(0).amount) {
                highest.add(bid(exchange, bid));
            }
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("count", bids.size());
        summary.put("highest_bids", highest);
        json.put("bids", summary);
        json.put("highest_bids", highest);
        Integer uid = exchange.loggedInUid();
        for (DataStore.Bid bid : bids) {
            if (uid != null && bid.uid == uid) {
                json.put("my_bid", bid(exchange, bid));
            }
        }
    }

    /** api.model.Bid: deletable by its bidder only, on a charity ad only until the auction ends. */
    public static Map<String, Object> bid(ApiExchange exchange, DataStore.Bid bid) {
        DataStore.StoredAd ad = exchange.store().ad(bid.adId);
        DataStore.User bidder = exchange.store().user(bid.uid);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", bid.id);
        json.put("uid", bid.uid);
        json.put("date", formatDate(bid.date));
        json.put("amount", bid.amount);
        json.put("is_deletable", Integer.valueOf(bid.uid).equals(exchange.loggedInUid())
                && (ad == null || ad.auctionEnd == null || ad.auctionEnd.after(new Date())));
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("uid", bid.uid);
        user.put("name", bidder == null ? null : bidder.name);
        json.put("bidder", user);
        return json;
    }

    /** api.model.Seller */
    public static Map<String, Object> seller(ApiExchange exchange, DataStore.User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("uid", user.uid);
        json.put("name", pair(user.name, "Naam"));
        if (user.phone != null) {
            json.put("phonenumber", pair(user.phone, "Telefoon"));
        }
        json.put("rating", intPair(user.rating, "Beoordeling"));
        json.put("registration_date", pair(formatDate(user.memberSince), "Lid sinds"));
        json.put("photo_url", user.photo == null ? null : exchange.pictureUrl(user.photo));
        Map<String, Object> preferences = new LinkedHashMap<>();
        preferences.put("chat_enabled", user.chatEnabled);
        preferences.put("chat_email_notifications", user.chatEnabled);
        preferences.put("email_enabled", user.emailEnabled);
        json.put("contact_preferences", preferences);
        DataStore.Place place = exchange.store().place(user.postcode);
        if (place != null) {
            json.put("location", location(place));
        }
        return json;
    }

    /** datamodel.LocationInfo */
    public static Map<String, Object> location(DataStore.Place place) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("city", simplePair(place.city, "Plaats", place.city));
        json.put("province", simplePair(place.province, "Provincie", place.province));
        json.put("country", simplePair(countryName(place.country), "Land", place.country));
        json.put("zip_code", place.postcode);
        Map<String, Object> geo = new LinkedHashMap<>();
        geo.put("lat", place.lat);
        geo.put("lon", place.lon);
        json.put("geolocation", geo);
        return json;
    }

    private static String countryName(String code) {
        return "nl".equals(code) ? "Nederland" : "fr".equals(code) ? "Frankrijk" : "België";
    }

    /** images {value: [{normal, tiny}], update_value: [ids]} and first_image with all four sizes. */
    private static void addPictures(ApiExchange exchange, DataStore.StoredAd ad, Map<String, Object> json) {
        if (ad.pictures.isEmpty()) {
            return;
        }
        List<Object> values = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (String name : ad.pictures) {
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("normal", image(exchange, name));
            image.put("tiny", image(exchange, name));
            values.add(image);
            ids.add(name);
        }
        Map<String, Object> images = new LinkedHashMap<>();
        images.put("title", "Foto's");
        images.put("value", values);
        images.put("update_value", ids);
        json.put("images", images);

        // After images: Ad.setImages rebuilds first_image with only normal and tiny.
        String first = ad.pictures.get(0);
        Map<String, Object> firstImage = new LinkedHashMap<>();
        firstImage.put("listthumb", image(exchange, first));
        firstImage.put("normal", image(exchange, first));
        firstImage.put("preview", image(exchange, first));
        firstImage.put("tiny", image(exchange, first));
        json.put("first_image", firstImage);
    }

    private static Map<String, Object> image(ApiExchange exchange, String name) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("url", exchange.pictureUrl(name));
        json.put("width", PICTURE_SIZE);
        json.put("height", PICTURE_SIZE);
        return json;
    }

    /**
     * properties (Ad.DynaBean: id → {title, value[], raw_value[], update_value[], sort_index}) and,
     * for attributes marked extra_info, extra_info.attributes (id → {title, value, raw_value}).
     */
    private static void addAttributes(DataStore store, DataStore.StoredAd ad, Map<String, Object> json) {
        Map<String, Object> properties = new LinkedHashMap<>();
        Map<String, Object> extraAttributes = new LinkedHashMap<>();
        int index = 0;
        for (DataStore.Attribute attribute : store.attributes()) {
            index++;
            List<String> raw = ad.attributes.get(attribute.id);
            if (raw == null || raw.isEmpty()) {
                continue;
            }
            List<String> shown = new ArrayList<>();
            for (String value : raw) {
                shown.add(displayValue(attribute, value));
            }
            Map<String, Object> property = new LinkedHashMap<>();
            property.put("title", attribute.title);
            property.put("value", shown);
            property.put("raw_value", raw);
            property.put("update_value", raw);
            property.put("sort_index", (double) index);
            properties.put(attribute.id, property);

            if (attribute.extraInfo) {
                extraAttributes.put(attribute.id, simplePair(String.join(", ", shown), attribute.title, raw.get(0)));
            }
        }
        json.put("properties", properties);
        if (!extraAttributes.isEmpty()) {
            DataStore.User seller = store.user(ad.uid);
            Map<String, Object> extraInfo = new LinkedHashMap<>();
            extraInfo.put("seller_name", seller == null ? null : seller.name);
            extraInfo.put("attributes", extraAttributes);
            json.put("extra_info", extraInfo);
        }
    }

    /** An option's title, Ja/Nee for booleans, "98.000 km" for ranges with a unit. */
    static String displayValue(DataStore.Attribute attribute, String value) {
        if ("option".equals(attribute.type)) {
            String title = attribute.options.get(value);
            return title == null ? value : title;
        }
        if ("boolean".equals(attribute.type)) {
            return "1".equals(value) ? "Ja" : "Nee";
        }
        if ("range".equals(attribute.type) && attribute.unit != null) {
            try {
                DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
                symbols.setGroupingSeparator('.');
                format.setDecimalFormatSymbols(symbols);
                return format.format(Long.parseLong(value)) + " " + attribute.unit;
            } catch (NumberFormatException e) {
                return value + " " + attribute.unit;
            }
        }
        return value;
    }

    private static String shortText(String text) {
        if (text == null) {
            return null;
        }
        String flat = text.replaceAll("\\s+", " ").trim();
        return flat.length() <= SHORT_DESCRIPTION_LENGTH ? flat : flat.substring(0, SHORT_DESCRIPTION_LENGTH).trim() + "…";
    }

    /** datamodel.ValuePair */
    public static Map<String, Object> pair(Object value, String title) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("value", value);
        json.put("title", title);
        return json;
    }

    /** datamodel.StringIntPair */
    public static Map<String, Object> intPair(int value, String title) {
        return pair(value, title);
    }

    /** datamodel.SimpleValuePair */
    public static Map<String, Object> simplePair(String value, String title, String rawValue) {
        Map<String, Object> json = pair(value, title);
        json.put("raw_value", rawValue);
        return json;
    }
}
