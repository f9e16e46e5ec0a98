/*
 * Holds the editable state of an ad being placed or edited: images, a three-level category arc,
 * titles and descriptions per locale, price and bid settings, and a list of dynamic properties.
 * Most mutators call setChanged and notifyObservers with a Part value, so observers learn which
 * section changed. asCapiAd turns the state into an Ad model for display, and asJsonObject builds
 * the request body; it first copies titles, descriptions and bid settings into the matching
 * properties. setProperties carries entered values over when one property list replaces another,
 * and the hasValid methods report problems as Validation values.
 */
package be.syvirex.m.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.api.model.Bid;
import be.syvirex.m.api.model.Seller;
import be.syvirex.m.controllers.ArcSuggestionsController;
import be.syvirex.m.search.SearchParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.AdImage;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.datamodel.PriceType;
import nl.brisabex.android.datamodel.StringIntPair;
import nl.brisabex.android.datamodel.ValueArrayPair;
import nl.brisabex.android.datamodel.ValuePair;
import nl.brisabex.android.datamodel.ValuePairRaw;
import nl.brisabex.android.utils.PriceUtils;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static be.syvirex.m.model.SyiAd.Validation.*;

/**
 * Extends java.util.Observable; every notification passes a Part constant as the update argument,
 * except the one setPropertyValue sends, which passes DYNAMIC_PROPERTY_VALUE.
 */
public class SyiAd extends Observable {
    /**
     * Sentinel for a price that has not been set; because it is negative, hasValidPrice returns
     * INVALID_PRICE_AMOUNT for a fixed price until setPriceInCents stores a real value.
     */
    public static final int INVALID_PRICE_IN_CENTS = Integer.MIN_VALUE;
    /**
     * addImage refuses new images once the list holds this many, so those two methods never push
     * the list past 24.
     */
    public static final int MAX_IMAGES_COUNT = 24;
    private List<SyiImage> images = new ArrayList<>();
    /**
     * The three arc levels, from highest to lowest: afdeling, rubriek, category; any of them may
     * be null.
     */
    private ArcNode afdeling;
    private ArcNode rubriek;
    private ArcNode category;
    /**
     * Keyed by Locale.toString(), e.g. "nl_BE"; setTitle and setDescription never store empty
     * strings here.
     */
    private Map<String, String> titles = new HashMap<>();
    private Map<String, String> descriptions = new HashMap<>();
    /**
     * "fixed" selects cents-based pricing; any other string is passed through as the price value
     * in copyPrice and getPriceAsStringForApi.
     */
    private String priceType = "fixed";
    private int priceInCents = INVALID_PRICE_IN_CENTS;
    private boolean isBidsAllowed = true;
    private int minimumBidInCents = 0;
    /**
     * Null means no property list has been set; most property methods return early or report
     * absence in that case.
     */
    private List<Property> properties;
    private ArcSuggestionsController arcNodesController = new ArcSuggestionsController();
    /**
     * Property ids that copyProperties skips, because title, description, price and bids are
     * copied into the Ad by their own methods.
     */
    private static Set<String> propertiesExcludeFromPreview = new HashSet<>();

    static {
        propertiesExcludeFromPreview.add("title");
        propertiesExcludeFromPreview.add("description");
        propertiesExcludeFromPreview.add("bedragplaats");
        propertiesExcludeFromPreview.add("allow_bieden");
        propertiesExcludeFromPreview.add("minimumbod");

        propertiesExcludeFromPreview.add("alt_description");
        propertiesExcludeFromPreview.add("alt_switcher");
        propertiesExcludeFromPreview.add("alt_title");
    }

    /**
     * Ids left out of the JSON body by putAllProperties; unlike the preview set, title,
     * description and the bid ids are still sent.
     */
    private static Set<String> propertiesToExcludeFromApi = new HashSet<>();

    static {
        propertiesToExcludeFromApi.add("alt_title");
        propertiesToExcludeFromApi.add("alt_description");
        propertiesToExcludeFromApi.add("alt_switcher");
    }

    /**
     * Logs the Part and the full toString output on each notification; it is attached and detached
     * by setSelfLoggingEnabled.
     */
    private Observer selfLoggerObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            Logger.d("TWH", "SYI ad updated [" + o + "]");
            Logger.d("TWH", SyiAd.this.toString());
        }
    };


    /**
     * The ad may be null for a new ad; it decides whether asCapiAd copies the user and other
     * values from an existing ad.
     */
    public SyiAd(Ad ad) {
        this.originalAd = ad;
    }

    /**
     * Seeds a new ad: the search term becomes the title in the current locale, and the search
     * category and its parents fill the arc.
     */
    public static SyiAd fromSearchParams(SearchParams params) {
        SyiAd syiAd = new SyiAd();
        syiAd.setTitle(MpApplication.getLocale(), params.getSearchTerm());
        fillArc(syiAd, params.getCategoryLevel());
        return syiAd;
    }

    /**
     * Walks up from the given level through its parents and puts each non-root level in its slot.
     * Example: a CATEGORIE whose parent is a RUBRIEK whose parent is an AFDELING sets category,
     * rubriek and afdeling, then stops at ROOT or at a null parent. Each set sends an ARC
     * notification.
     */
    private static void fillArc(SyiAd syiAd, CategoryLevel categoryLevel) {
        if (categoryLevel != null && categoryLevel.getLevel() != CategoryLevel.Level.ROOT) {
            ArcNode node = new ArcNode(categoryLevel.getDisplayName(), categoryLevel.getId(), null);
            switch (categoryLevel.getLevel()) {
                case AFDELING:
                    syiAd.setAfdeling(node);
                    break;
                case RUBRIEK:
                    syiAd.setRubriek(node);
                    break;
                case CATEGORIE:
                    syiAd.setCategory(node);
                    break;
            }

            fillArc(syiAd, categoryLevel.getParentLevel());
        }
    }

    private Ad originalAd;

    public SyiAd() {
        this(null);
    }

    /**
     * Returns "-1" when no existing ad is being edited.
     */
    public String getOriginalId() {
        return originalAd == null ? "-1" : originalAd.getAdId();
    }


    public void saveState() {

    }

    /**
     * Sections of the ad, sent to observers so they can refresh only what changed.
     */
    public enum Part {PRICE, ARC, TITLE, DESCRIPTION, DYNAMIC_PROPERTIES, DYNAMIC_PROPERTY_VALUE, IMAGES}

    /**
     * An image slot: uri points to the picture, id is filled in separately, and state tracks the
     * upload.
     */
    public static class SyiImage {
        public String uri;
        public String id;
        public State state = State.NORMAL;

        public SyiImage(String uri, String id, State state) {
            this.uri = uri;
            this.id = id;
            this.state = state;
        }

        public SyiImage(String uri, String id) {
            this(uri, id, State.NORMAL);
        }

        public SyiImage(String uri) {
            this(uri, null, State.NORMAL);
        }

        public SyiImage() {
            this(null);
        }

        /**
         * Equality and hash use only uri, so id and state are ignored; removeImage and
         * replaceImage match images by uri.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SyiImage)) return false;

            SyiImage syiImage = (SyiImage) o;

            // Null-safe uri comparison: two null uris count as equal.
            return !(uri != null ? !uri.equals(syiImage.uri) : syiImage.uri != null);

        }

        @Override
        public int hashCode() {
            return uri != null ? uri.hashCode() : 0;
        }
    }

    public static enum State {NORMAL, UPLOADING, UPLOAD_FAILED}

    /**
     * Ids follow image order and may contain null for images built without an id.
     */
    public List<String> getImageIds() {
        if (images == null) return Collections.emptyList();
        List<String> ids = new ArrayList<>();
        for (SyiImage image : images) ids.add(image.id);
        return ids;
    }


    public Ad getOriginalAd() {
        return originalAd;
    }

    /**
     * True when the list is null or any entry is an Ad.UpdateValueHolder instance; an empty list
     * gives false.
     */
    public boolean hasNoPropertiesLoaded() {
        if (properties == null) return true;

        for (Property p : properties) if (p instanceof Ad.UpdateValueHolder) return true;

        return false;
    }

    /**
     * Updates every property with a matching id. The changed flag is set only when a value really
     * differs, so java.util.Observable delivers the final notification only in that case.
     */
    public void setPropertyValue(String propertyId, Object newValue) {
        if (propertyId == null || properties == null) return;

        for (Property p : properties) {
            if (propertyId.equals(p.getId())) {
                Object oldValue = p.getValue();
                if (!areValuesEquals(oldValue, newValue)) {
                    p.setValue(newValue);
                    setChanged();
                }
            }
        }

        notifyObservers(Part.DYNAMIC_PROPERTY_VALUE);
    }

    /**
     * Null-safe equality: null equals only null.
     */
    private boolean areValuesEquals(Object oldValue, Object newValue) {
        return oldValue == null ? newValue == null : oldValue.equals(newValue);
    }

    @Nullable
    public Object getPropertyValue(@Nullable String propertyId) {
        Property property = findProperty(propertyId);
        return property == null ? null : property.getValue();
    }

    public boolean isPropertyExists(String propertyId) {
        if (propertyId == null || properties == null) return false;

        for (Property p : properties) if (propertyId.equals(p.getId())) return true;

        return false;
    }

    /**
     * Read-only view; null until setProperties has been called.
     */
    @Nullable
    public List<Property> getProperties() {
        return properties == null ? null : Collections.unmodifiableList(properties);
    }

    /**
     * Order matters: the current properties are stored by id before the list is replaced, then any
     * matching ids in the new list get their values back. A property id present in both lists
     * keeps what was entered.
     */
    public void setProperties(List<Property> properties) {
        savePropertyValues();
        this.properties = properties;
        restorePropertyValues();
        notifyChanged(Part.DYNAMIC_PROPERTIES);
    }

    public String getPriceType() {
        return this.priceType;
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public int getMinimumBidInCents() {
        return minimumBidInCents;
    }

    public void setMinimumBidInCents(int minimumBidInCents) {
        this.minimumBidInCents = minimumBidInCents;
        notifyChanged(Part.PRICE);
    }

    public void setBidsAllowed(boolean bidsAllowed) {
        this.isBidsAllowed = bidsAllowed;
        notifyChanged(Part.PRICE);
    }

    public boolean isBidsAllowed() {
        return isBidsAllowed;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
        notifyChanged(Part.PRICE);
    }

    public void setPriceInCents(int priceInCents) {
        this.priceInCents = priceInCents;
        notifyChanged(Part.PRICE);
    }

    public String getTitle(Locale locale) {
        return titles.get(locale.toString());
    }

    public Map<String, String> getTitles() {
        return Collections.unmodifiableMap(titles);
    }

    /**
     * A null or empty title removes the entry for that locale rather than storing it; TITLE is
     * notified either way.
     */
    public void setTitle(Locale locale, String title) {
        if (TextUtils.isEmpty(title)) titles.remove(locale.toString());
        else titles.put(locale.toString(), title);
        notifyChanged(Part.TITLE);
    }

    public String getDescription(Locale locale) {
        return descriptions.get(locale.toString());
    }

    /**
     * Same rule as setTitle: a null or empty text removes the locale's entry.
     */
    public void setDescription(Locale locale, String description) {
        if (TextUtils.isEmpty(description)) descriptions.remove(locale.toString());
        else descriptions.put(locale.toString(), description);
        notifyChanged(Part.DESCRIPTION);
    }

    public Map<String, String> getDescriptions() {
        return Collections.unmodifiableMap(descriptions);
    }

    public void setAfdeling(ArcNode afdeling) {
        this.afdeling = afdeling;
        notifyChanged(Part.ARC);
    }

    public void setRubriek(ArcNode rubriek) {
        this.rubriek = rubriek;
        notifyChanged(Part.ARC);
    }

    public void setCategory(ArcNode category) {
        this.category = category;
        notifyChanged(Part.ARC);
    }

    public ArcNode getAfdeling() {
        return afdeling;
    }

    public ArcNode getRubriek() {
        return rubriek;
    }

    public ArcNode getCategory() {
        return category;
    }

    public ArcSuggestionsController getArcNodesController() {
        return this.arcNodesController;
    }

    /**
     * Read-only view; use the add, remove, replace and swap methods to change images.
     */
    @NotNull
    public List<SyiImage> getImages() {
        return Collections.unmodifiableList(images);
    }

    /**
     * Returns false without notifying when the list is already full.
     */
    public boolean addImage(SyiImage picture) {
        if (images.size() >= MAX_IMAGES_COUNT) return false;

        images.add(picture);
        notifyChanged(Part.IMAGES);
        return true;
    }

    /**
     * Position must be between 0 and the current size, or List.add throws
     * IndexOutOfBoundsException.
     */
    public boolean addImage(int position, SyiImage picture) {
        if (images.size() >= MAX_IMAGES_COUNT) return false;

        images.add(position, picture);
        notifyChanged(Part.IMAGES);
        return true;
    }

    /**
     * Removes the first image whose uri matches and notifies only if one was found.
     */
    public boolean removeImage(SyiImage picture) {
        boolean removed = images.remove(picture);
        if (removed) notifyChanged(Part.IMAGES);
        return removed;
    }

    /**
     * Keeps the position of the first image equal by uri; does nothing if there is none.
     */
    public void replaceImage(SyiImage current, SyiImage replacement) {
        int position = images.indexOf(current);
        if (position != -1) {
            images.remove(position);
            images.add(position, replacement);
            notifyChanged(Part.IMAGES);
        }
    }

    /**
     * Both positions must be valid indexes. Unlike the other image mutators, this method does not
     * notify observers.
     */
    public void swapImages(int fromPosition, int toPosition) {
        SyiImage temp = images.get(fromPosition);
        SyiImage temp1 = images.get(toPosition);
        images.set(fromPosition, temp1);
        images.set(toPosition, temp);
    }

    /**
     * Observable.notifyObservers only dispatches when the changed flag is set, so setChanged must
     * come first; the flag is cleared after dispatch.
     */
    private void notifyChanged(Part part) {
        setChanged();
        notifyObservers(part);
    }

    /**
     * Restores the defaults from the field declarations and drops saved property values.
     * originalAd and postcode are kept. Every Part is then notified in declaration order before
     * the suggestions controller is reset.
     */
    public void reset() {
        titles.clear();
        descriptions.clear();
        images.clear();
        afdeling = null;
        rubriek = null;
        category = null;
        priceInCents = INVALID_PRICE_IN_CENTS;
        priceType = "fixed";
        properties = null;
        isBidsAllowed = true;
        minimumBidInCents = 0;
        savedProperties = null;

        for (Part part : Part.values()) notifyChanged(part);

        this.arcNodesController.reset();
    }

    public void setSelfLoggingEnabled(boolean b) {
        if (b) addObserver(selfLoggerObserver);
        else deleteObserver(selfLoggerObserver);
    }

    /**
     * Only the nl_BE title is shown, not the whole titles map.
     */
    @Override
    public String toString() {
        return "SyiAd{" +
                "images=" + images +
                ", afdeling=" + afdeling +
                ", rubriek=" + rubriek +
                ", category=" + category +
                ", title nl_BE='" + titles.get(new Locale("nl", "BE").toString()) + '\'' +
                ", priceType='" + priceType + '\'' +
                ", priceInCents=" + priceInCents +
                ", isBidsAllowed=" + isBidsAllowed +
                ", minimumBidInCents=" + minimumBidInCents +
                ", properties=" + properties +
                '}';
    }

    /**
     * Builds a complete Ad in fixed order: arc, texts, price, bid flags, user, properties, values
     * from the existing ad, images, then the first image. setFirstImage runs after
     * copyValuesFromOriginalAd, so its result replaces the copied firstImage.
     */
    public Ad asCapiAd() {
        Ad ad = null;
        if (ad == null) ad = new Ad();
        ad.setState(Ad.State.COMPLETE);

        copyArc(ad);
        copyTitle(ad);
        copyDescription(ad);
        copyPrice(ad);

        // Bids allowed is encoded as 1 or 0.
        ad.allow_bieden = new StringIntPair(isBidsAllowed ? 1 : 0, "");
        ad.minimum_bid_in_cents = new StringIntPair(minimumBidInCents, "");

        copyUser(ad);

        if (properties != null) copyProperties(ad);

        if (originalAd != null) copyValuesFromOriginalAd(ad);

        if (images != null && !images.isEmpty()) copyImages(ad);

        setFirstImage(ad);

        // A new ad gets the current time; an edited ad already has a datetime from
        // copyValuesFromOriginalAd.
        if (ad.datetime == null) ad.datetime = new Ad.DateTime(new Date(), "");

        return ad;
    }

    /**
     * When editing, the existing user is reused, and left unset if that ad has none. For a new ad
     * a Seller is built from the logged-in user id; the name is null when no user object is
     * available.
     */
    private void copyUser(Ad ad) {
        if (originalAd != null && originalAd.user != null) ad.user = originalAd.user;

        if (originalAd == null) {
            User user = MpApplication.getInstance().getLoggedInUser();
            String name = user == null ? null : user.getName();
            ad.user = new Seller();
            ad.user.uid = MpApplication.getInstance().getLoggedInUserId();
            ad.user.name = new ValuePair(name, "");
        }
    }

    /**
     * The datetime gets a new Date object, and views, ids, city, bulk user and bids are copied
     * with copy(), bid lists element by element. Location, urls, locale, first image and
     * buy_it_now are assigned by reference, so both ads share those objects.
     */
    private void copyValuesFromOriginalAd(Ad ad) {
        if (originalAd.datetime == null) ad.datetime = new Ad.DateTime(new Date(), "");
        else
            ad.datetime = new Ad.DateTime(new Date(originalAd.datetime.value.getTime()), originalAd.datetime.title);
        if (originalAd.views != null) ad.views = originalAd.views.copy();
        if (originalAd.adv_id != null) ad.adv_id = originalAd.adv_id.copy();
        if (originalAd.city != null) ad.city = originalAd.city.copy();
        if (originalAd.bulkUser != null) ad.bulkUser = originalAd.bulkUser.copy();
        if (originalAd.bids != null) {
            ad.bids = new Ad.Bids();
            ad.bids.count = originalAd.bids.count;
            ad.bids.highest_bids = new ArrayList<>();
            for (Bid bid : originalAd.bids.highest_bids) ad.bids.highest_bids.add(bid.copy());
        }
        if (originalAd.my_bid != null) ad.my_bid = originalAd.my_bid.copy();
        if (originalAd.highest_bids != null) {
            ad.highest_bids = new ArrayList<>();
            for (Bid bid : originalAd.highest_bids) ad.highest_bids.add(bid.copy());
        }
        ad.location = originalAd.location;
        ad.url = originalAd.url;
        ad.origin_url = originalAd.origin_url;
        ad.native_locale = originalAd.native_locale;
        ad.firstImage = originalAd.firstImage;
        ad.buy_it_now = originalAd.buy_it_now;
    }

    /**
     * Without a "bedragplaats" property the price is the not-applicable string. For "fixed" the
     * cents are formatted for the API and for display, and the raw value is the cents in decimal,
     * e.g. 1250 gives "1250". Any other type uses the type string as both short and raw value.
     */
    private void copyPrice(Ad ad) {
        ValuePairRaw price;
        if (!isPropertyExists("bedragplaats")) {
            String priceString = PriceUtils.getPriceString(0, PriceType.NVT);
            price = new ValuePairRaw(priceString, "Prijs");
        } else {
            PriceType priceType = PriceType.from2dehandsApiString(this.priceType);

            String shortPriceValue;
            String longPriceValue;
            String priceRawValue;
            if (priceType == PriceType.FIXED) {
                shortPriceValue = PriceUtils.centsToStringForApi(priceInCents);
                longPriceValue = PriceUtils.centsToEuroString(priceInCents);
                priceRawValue = String.valueOf(priceInCents);
            } else {
                shortPriceValue = this.priceType;
                longPriceValue = PriceUtils.getPriceString(123, priceType);
                priceRawValue = this.priceType;
            }

            price = new ValuePairRaw(longPriceValue, "Prijs", shortPriceValue, priceRawValue);
        }
        ad.price = price;
    }

    /**
     * The main value is the current-locale text; the map holds each of the two locales only when
     * its text is non-empty.
     */
    private void copyDescription(Ad ad) {
        Locale currentLocale = MpApplication.getLocale();
        Locale altLocale = MpApplication.getAlternativeLocale();
        String descriptionEn = getDescription(currentLocale);
        String descriptionNl = getDescription(altLocale);

        Map<String, String> descriptions = new HashMap<>();
        if (!TextUtils.isEmpty(descriptionEn)) descriptions.put(currentLocale.toString(), descriptionEn);
        if (!TextUtils.isEmpty(descriptionNl)) descriptions.put(altLocale.toString(), descriptionNl);

        ad.description = new ValuePair(descriptionEn, "Omschrijving", descriptions);
    }

    /**
     * Same construction as copyDescription, with titles.
     */
    private void copyTitle(Ad ad) {
        Locale currentLocale = MpApplication.getLocale();
        Locale altLocale = MpApplication.getAlternativeLocale();
        String titleEn = getTitle(currentLocale);
        String titleNl = getTitle(altLocale);

        Map<String, String> titles = new HashMap<>();
        if (!TextUtils.isEmpty(titleEn)) titles.put(currentLocale.toString(), titleEn);
        if (!TextUtils.isEmpty(titleNl)) titles.put(altLocale.toString(), titleNl);

        ad.title = new ValuePair(titleEn, "Titel", titles);
    }

    /**
     * Each level gets its own ValuePair when set, but the arc list adds a level only if all higher
     * levels are set. Example: afdeling and category set with rubriek null gives an arc holding
     * only the afdeling id.
     */
    private void copyArc(Ad ad) {
        if (afdeling != null) ad.afdeling = new ValuePair(afdeling.id, afdeling.title);
        if (rubriek != null) ad.rubriek = new ValuePair(rubriek.id, rubriek.title);
        if (category != null) ad.categorie = new ValuePair(category.id, category.title);
        if (ad.arc == null) ad.arc = new ArrayList<>(3);
        if (afdeling != null) ad.arc.add(afdeling.id);
        if (afdeling != null && rubriek != null) ad.arc.add(rubriek.id);
        if (afdeling != null && rubriek != null && category != null) ad.arc.add(category.id);
    }

    /**
     * A uri containing "/" is used as is; otherwise it is taken as a file name in the app's
     * private files directory and turned into a file URI. update_value holds the ids in the same
     * order as value.
     */
    private void copyImages(Ad ad) {
        ad.images = new Ad.AdImages();
        ad.images.value = new ArrayList<>();
        ad.images.update_value = new ArrayList<>();
        for (SyiImage image : images) {
            AdImage img = new AdImage();

            img.normal = new nl.brisabex.android.datamodel.ImageInfo();
            if (image.uri.contains("/")) img.normal.url = image.uri;
            else img.normal.url = MpApplication.getAppContext().getFileStreamPath(image.uri).toURI().toString();

            img.tiny = new nl.brisabex.android.datamodel.ImageInfo();
            img.tiny.url = img.normal.url;

            ad.images.value.add(img);
            ad.images.update_value.add(image.id);
        }
    }

    /**
     * The list thumbnail reuses the normal url of the first image; with no images firstImage
     * becomes null.
     */
    private void setFirstImage(Ad ad) {
        if (ad.images == null || ad.images.value == null || ad.images.value.isEmpty())
            ad.firstImage = null;
        else {
            AdImage firstImage = ad.images.value.get(0);
            ad.firstImage = new Ad.FirstImage();
            ad.firstImage.listthumb = new nl.brisabex.android.datamodel.ImageInfo();
            ad.firstImage.listthumb.url = firstImage.normal.url;
        }
    }

    /**
     * Skips ids in the preview exclusion set and properties with no API value;
     * valueAsValueArrayPair gives null for a null value, and those are skipped too.
     */
    private void copyProperties(Ad ad) {
        Ad.DynaBean props = new Ad.DynaBean();
        for (Property p : properties) {
            if (propertiesExcludeFromPreview.contains(p.getId())) continue;
            if (p.getValueForApi() == null) continue;

            ValueArrayPair value = valueAsValueArrayPair(p);
            if (value != null) props.set(p.getId(), value);
        }
        ad.setProperties(props);
    }

    /**
     * The display list holds the single user-facing value, and the update values fill both of the
     * next two slots.
     */
    private ValueArrayPair valueAsValueArrayPair(Property p) {
        if (p.getValue() == null) return null;

        List<String> value = new ArrayList<>();
        value.add(p.getValueForUser());

        List<String> updateValue = p.getValueForUpdateValues();
        return new ValueArrayPair(value, updateValue, updateValue, p.getTitle());
    }

    /**
     * Copies values kept in fields into the properties with the same ids; ids missing from the
     * list are ignored by setPropertyValue.
     */
    public void flushPropertiesFromFirstStep() {
        /**
         * we need to flush all fetched properties: titles and descriptions on CAPI format
         * and all others normally
         */
        this.setPropertyValue("title", getTitles());
        this.setPropertyValue("description", getDescriptions());
        this.setPropertyValue("allow_bieden", isBidsAllowed());
        this.setPropertyValue("minimumbod", getMinimumBidInCents());
    }

    /**
     * "fixed" gives the cents formatted for the API; any other type is sent as its own string.
     */
    private String getPriceAsStringForApi() {
        return "fixed".equals(getPriceType()) ? PriceUtils.centsToStringForApi(getPriceInCents()) : getPriceType();
    }

    /**
     * The flush must run first so title, description and bid values are in the properties before
     * they are written. The arc is included only when all three levels are set.
     */
    public JSONObject asJsonObject() throws JSONException {
        flushPropertiesFromFirstStep();
        JSONObject body = new JSONObject();

        if (this.getAfdeling() != null && this.getRubriek() != null && this.getCategory() != null) {
            JSONArray array = new JSONArray();
            array.put(this.getAfdeling().id);
            array.put(this.getRubriek().id);
            array.put(this.getCategory().id);
            body.put("arc", array);
        }

        JSONObject props = new JSONObject();
        putAllProperties(props);
        // Written after putAllProperties, so the computed price replaces any value the property
        // itself produced.
        if (this.isPropertyExists("bedragplaats")) {
            props.put("bedragplaats", getPriceAsStringForApi());
        }
        body.put("properties", props);
        return body;
    }

    public SyiDraft draft() {
        return new SyiDraft(this);
    }

    /**
     * Property objects from earlier lists, keyed by id; a later list overwrites an earlier one's
     * entry for the same id. Cleared only by reset.
     */
    private Map<String, Property> savedProperties;

    @VisibleForTesting
    public Object getSavedProperty(String id) {
        if (savedProperties == null) return null;
        Property p = savedProperties.get(id);
        return p == null ? null : p.getValue();
    }

    /**
     * Adds every current property by id, so values survive several list replacements.
     */
    private void savePropertyValues() {
        if (properties == null) return;

        if (savedProperties == null) savedProperties = new HashMap<>();

        for (Property p : properties) savedProperties.put(p.getId(), p);
    }

    /**
     * Does nothing before the first save, or while no list is set.
     */
    private void restorePropertyValues() {
        if (properties == null || savedProperties == null) return;

        for (Property p : properties) {
            Property saved = savedProperties.get(p.getId());
            // An UpdateValueHolder entry is restored through setValueFromUpdateValues; any other
            // saved property passes its value to setValue.
            if (saved instanceof Ad.UpdateValueHolder) {
                //noinspection unchecked
                p.setValueFromUpdateValues(((Ad.UpdateValueHolder) saved).getValue());
            } else if (saved != null) p.setValue(saved.getValue());
        }
    }

    private void putAllProperties(JSONObject jsonObject) throws JSONException {
        if (this.getProperties() != null) {
            for (Property p : this.getProperties()) {
                if (p.getValueForApi() == null) continue;
                if (propertiesToExcludeFromApi.contains(p.getId())) continue;
                jsonObject.put(p.getId(), p.getValueForApi());
            }
        }
    }


    /**
     * isError is false only for NOT_VISITED and VALID, and true for every INVALID_ value.
     */
    public enum Validation {
        NOT_VISITED(false), VALID(false), INVALID_MANDATORY_BUT_MISSING(true), INVALID_LONGER_THAN_ALLOWED(true),
        INVALID_PRICE_AMOUNT(true), INVALID_MIN_BID_AMOUNT(true), INVALID_MIN_BID_GREATER_THAN_PRICE(true),
        INVALID_MALFORMED_URL(true), INVALID_MALFORMED_INTEGER(true), INVALID_OUT_OF_RANGE(true), INVALID_OTHER(true);
        private final boolean isError;

        Validation(boolean isError) {
            this.isError = isError;
        }

        public boolean isError() {
            return isError;
        }

    }

    /**
     * Not touched by reset and not sent by asCapiAd or asJsonObject; setting it sends no
     * notification.
     */
    @Nullable
    private PostcodeInfo postcode;

    @Nullable
    public PostcodeInfo getPostcode() {
        return postcode;
    }

    public void setPostcode(@Nullable PostcodeInfo postcodeInfo) {
        this.postcode = postcodeInfo;
    }

    public Validation hasValidTitle() {
        return validateTitle(getTitle(MpApplication.getLocale()));
    }

    /**
     * The alternative-locale title is checked only when alternative properties are switched on;
     * otherwise it always counts as valid.
     */
    public Validation hasValidAlternativeTitle() {
        return !altPropertiesEnabled() ? Validation.VALID : validateTitle(getTitle(MpApplication.getAlternativeLocale()));
    }

    public Validation hasValidAlternativeDescription() {
        return !altPropertiesEnabled() ? Validation.VALID : validateDescription(getDescription(MpApplication.getAlternativeLocale()));
    }

    /**
     * Reads "alt_switcher" from the ad held by MpDataModel.getSyiAd(), not from this instance; a
     * missing or non-Boolean value counts as off.
     */
    private boolean altPropertiesEnabled() {
        Object value = MpDataModel.getSyiAd().getPropertyValue("alt_switcher");
        return !(value instanceof Boolean) ? false : (Boolean) value;
    }

    public Validation hasValidDescription() {
        return validateDescription(getDescription(MpApplication.getLocale()));
    }

    public static final int MAX_TITLE_LENGTH = 60;
    public static final int MAX_DESCRIPTION_LENGTH = 5000;

    /**
     * Null or empty gives MANDATORY_BUT_MISSING; 61 characters gives LONGER_THAN_ALLOWED, 60 is
     * valid.
     */
    @NonNull
    private Validation validateTitle(String title) {
        if (TextUtils.isEmpty(title)) return INVALID_MANDATORY_BUT_MISSING;
        if (title.length() > MAX_TITLE_LENGTH) return INVALID_LONGER_THAN_ALLOWED;
        return VALID;
    }

    /**
     * Same checks as validateTitle, with a 5000-character limit.
     */
    @NonNull
    private Validation validateDescription(String description) {
        if (TextUtils.isEmpty(description)) return INVALID_MANDATORY_BUT_MISSING;
        if (description.length() > MAX_DESCRIPTION_LENGTH) return INVALID_LONGER_THAN_ALLOWED;
        return VALID;
    }

    /**
     * Without a "bedragplaats" property the price is always valid. A fixed price below zero,
     * including the unset sentinel, is invalid; otherwise the minimum bid decides.
     */
    public Validation hasValidPrice() {
        Property property = findProperty("bedragplaats");
        if (property == null) return VALID;
        else if ("fixed".equals(getPriceType()) && getPriceInCents() < 0)
            return INVALID_PRICE_AMOUNT;
        else return hasValidMinBid();
    }

    /**
     * Checked only for fixed prices with bids allowed. Example: price 1000 with minimum bid 1500
     * gives INVALID_MIN_BID_GREATER_THAN_PRICE; equal amounts are valid.
     */
    public Validation hasValidMinBid() {
        if (!isBidsAllowed()) return VALID;
        if (!"fixed".equals(getPriceType())) return VALID;
        if (getMinimumBidInCents() < 0) return INVALID_MIN_BID_AMOUNT;
        if (getPriceInCents() < getMinimumBidInCents()) return INVALID_MIN_BID_GREATER_THAN_PRICE;
        return VALID;
    }

    /**
     * A missing list or id gives INVALID_OTHER. A non-empty URL value that is not valid is
     * malformed; INTEGER properties get the detailed integer checks. Any other invalid case is
     * reported as mandatory but missing.
     */
    public Validation hasValidAttribute(String id) {
        if (properties == null) return INVALID_OTHER;
        Property p = findProperty(id);
        if (p == null) return INVALID_OTHER;
        if (p.hasValidValue()) return VALID;

        if (p.getType() == Property.Type.URL && !Property.isEmptyValue(p.getValue()))
            return INVALID_MALFORMED_URL;

        if (p.getType() == Property.Type.INTEGER) {
            // The cast relies on every INTEGER-typed property being an IntegerProperty.
            IntegerProperty ip = (IntegerProperty) p;
            return validateIntegerProperty(ip);
        } else return INVALID_MANDATORY_BUT_MISSING;
    }

    /**
     * When the value is neither malformed nor out of range, the remaining cause is taken to be a
     * missing value.
     */
    private Validation validateIntegerProperty(IntegerProperty ip) {
        if (ip.isMalformed()) return INVALID_MALFORMED_INTEGER;
        if (!ip.isInRange()) return INVALID_OUT_OF_RANGE;
        return INVALID_MANDATORY_BUT_MISSING;
    }

    @Nullable
    public Property findProperty(@Nullable String id) {
        if (id == null) return null;

        if (properties != null) for (Property p : properties) {
            if (id.equals(p.getId())) return p;
        }
        return null;
    }
}
