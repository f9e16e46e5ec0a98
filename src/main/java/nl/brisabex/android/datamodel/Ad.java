/*
 * Holds one classified ad as Jackson reads it from the API. Public snake_case fields and annotated
 * accessors fill it, and the getters supply fallbacks such as ID_NOT_SET, DISTANCE_NOT_SET,
 * Integer.MIN_VALUE for a missing price and 0 for missing coordinates. A State value and a string
 * resource id track how far the ad has loaded. setState clears that message for every state except
 * ERROR. edit() turns the ad into an SyiAd by copying category path, price, bidding, per-locale
 * texts, alternate-language fields, properties and images. equals and hashCode both rest on
 * getAdId(), so ads with the same id count as one in sets and maps.
 */
package nl.brisabex.android.datamodel;

import android.net.Uri;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import be.syvirex.m.R;
import be.syvirex.m.api.model.Bid;
import be.syvirex.m.api.model.Seller;
import be.syvirex.m.controllers.BidsController;
import be.syvirex.m.features.Feature;
import be.syvirex.m.model.BooleanProperty;
import be.syvirex.m.model.Property;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.model.TextProperty;
import be.syvirex.m.model.chat.ChatInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.utils.MpUiTextUtils;
import nl.brisabex.android.utils.PriceUtils;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Ad implements Serializable {

    /**
     * Returned by getDistanceInMeters when distance is absent, empty or not a whole number.
     */
    public static final int DISTANCE_NOT_SET = -1;

    public enum State {
        COMPLETE, INCOMPLETE, INCOMPLETE_ID_ONLY, SYNCING, ERROR, AWAITING_PAYMENT
    }

    /**
     * Sentinel meaning no string resource is set; setState restores it on any state other than
     * ERROR.
     */
    public static final int ERROR_MESSAGE_NO_ERROR = -1;
    /**
     * Returned by getAdId when adv_id is null, so all ads without an id are equal to each other
     * and share one hash.
     */
    public static final String ID_NOT_SET = "-1";

    /**
     * Bound through getExtraInfo and setExtraInfo under the JSON name extra_info.
     */
    public static class ExtraInfo {
        public String seller_name;
        public ExtraAttributes attributes;

        public static class ExtraAttributes {
            public SimpleValuePair auto_bj;
            public SimpleValuePair auto_brandstof;
            public SimpleValuePair auto_km;
            public SimpleValuePair auto_transmissie;
            public SimpleValuePair huis_energie_label;
            public SimpleValuePair km_stand;
        }
    }

    /**
     * The no-arg constructor leaves INCOMPLETE; the id-only constructor switches to
     * INCOMPLETE_ID_ONLY.
     */
    private State state = State.INCOMPLETE;

    /**
     * Android string resource id; nullAd sets R.string.unknownError here.
     */
    private int userFriendlyErrorMessage = ERROR_MESSAGE_NO_ERROR;

    public int buy_it_now = 0;

    public StringIntPair views;

    private ExtraInfo extraInfo;

    @JsonProperty("extra_info")
    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(ExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Names the id of an ad and which Part of it changed; the one-argument constructor reports
     * Part.OTHER.
     */
    public static class AdInvalidatedEvent {
        private final String adId;
        private final Part part;

        public AdInvalidatedEvent(String adId, Part part) {
            this.adId = adId;
            this.part = part;
        }

        public AdInvalidatedEvent(String adId) {
            this(adId, Part.OTHER);
        }

        public String getAdId() {
            return adId;
        }

        public Part getPart() {
            return part;
        }
    }

    public enum Part {
        FLAG_FAVORITE, ACTIVE_FEATURES, OTHER;
    }

    /**
     * Property built by copyProperties to carry an existing property's values into the SyiAd; it
     * holds only an id under the type name unknown and returns null for both API and user values.
     */
    public static class UpdateValueHolder extends Property<List<String>> {

        public UpdateValueHolder(String id) {
            super(new be.syvirex.m.api.model.JsonProperty("unknown", id));
        }

        @Override
        public Object getValueForApi() {
            return null;
        }

        @Override
        public String getValueForUser() {
            return null;
        }

        @Override
        public void setValueFromUpdateValues(List<String> updateValue) {

        }
    }

    public boolean isComplete() {
        return getState() == State.COMPLETE;
    }

    /**
     * Both outcomes go through setState, and neither is ERROR, so any error message is cleared
     * either way.
     */
    public void setComplete(boolean complete) {
        Ad.State newState = complete ? State.COMPLETE : State.INCOMPLETE;
        setState(newState);
    }

    /**
     * isTelevie counts only the value 1 as true.
     */
    public int televie = 0;

    /**
     * May be null; getFeatures substitutes Features.EMPTY.
     */
    @Nullable
    private Features features;

    /**
     * isTopAd counts only the value 1 as true.
     */
    public int is_top_ad = 0;

    /**
     * isIcasAd counts only the value 1 as true.
     */
    public int icas = 0;

    /**
     * Separate from state: isComplete and setComplete read and write state, not this field.
     */
    public boolean complete = true;

    public String origin_url;

    public Seller user;

    public Bid my_bid;

    public List<Bid> highest_bids;

    public StringIntPair minimum_bid_in_cents;

    public StringIntPair allow_bieden;

    public Bids bids;

    public String link;

    /**
     * Kept non-null: setConversations replaces a null argument with a new empty list.
     */
    @NotNull
    private List<ChatInfo> chats = new ArrayList<>();

    public boolean is_favorite = false;

    public ValuePair adv_id;

    public ValuePair title;

    @Nullable
    public ValuePair short_description;

    public ValuePair description;

    public ValuePair rubriek;

    public ValuePair categorie;

    public ValuePair afdeling;

    public ValuePairRaw price;

    public ValuePair distance;

    public DateTime datetime;

    /**
     * Created on the first getBidsController call and reused afterwards.
     */
    private BidsController bidsController;

    public String url;

    public String native_locale;

    /**
     * setProperties sorts this bean's attribute list before storing it; getAttributes returns an
     * empty list while it is null.
     */
    private DynaBean properties;

    public FirstImage firstImage;

    public AdImages images;

    /**
     * copyArc pairs index 0 with afdeling, 1 with rubriek and 2 with categorie.
     */
    public List<String> arc;

    public List<String> static_ids;

    public ValuePair city;

    public ValuePair bulkUser;

    public LocationInfo location;

    public Date auction_end_time;

    public static class FirstImage implements Serializable {
        public ImageInfo listthumb;
        public ImageInfo normal;
        public ImageInfo preview;
        public ImageInfo tiny;
    }

    public AdPicture picture;

    public static class AdImages {
        public String title;
        public List<AdImage> value;
        public List<String> update_value;
    }

    /**
     * Collects arbitrary JSON keys through the any-setter. Each key goes into the
     * insertion-ordered map, where a repeated key replaces the earlier value. Each key is also
     * appended to attributeList, so a key seen twice leaves one map entry but two list entries.
     */
    public static class DynaBean {
        private LinkedHashMap<String, ValueArrayPair> props = new LinkedHashMap<String, ValueArrayPair>();
        private List<AttributeWithId> attributeList = new ArrayList<AttributeWithId>();

        public DynaBean() {

        }

        public Object get(String name) {
            return props.get(name);
        }

        public LinkedHashMap<String, ValueArrayPair> getValues() {
            return props;
        }

        public List<AttributeWithId> getAttributeList() {
            // Read-only view; Ad.setProperties sorts the backing list in place, and this view
            // shows that order.
            return Collections.unmodifiableList(attributeList);
        }

        @JsonAnyGetter
        public Map<String, ValueArrayPair> any() {
            return props;
        }

        @JsonAnySetter
        public void set(String name, ValueArrayPair value) {
            props.put(name, value);
            attributeList.add(new AttributeWithId(name, value));
        }
    }

    public static class AttributeWithId {

        /**
         * Orders by ValueArrayPair.COMPARATOR and places null entries after all non-null ones.
         */
        public static final Comparator<AttributeWithId> COMPARATOR = new Comparator<AttributeWithId>() {
            @Override
            public int compare(AttributeWithId a1, AttributeWithId a2) {
                if (a1 == null) {
                    return (a2 == null) ? 0 : 1;
                }

                if (a2 == null) {
                    return -1;
                }

                return ValueArrayPair.COMPARATOR.compare(a1.getAttribute(), a2.getAttribute());
            }
        };

        private final String attributeId;
        private final ValueArrayPair attributeValue;

        /**
         * Private, so only DynaBean.set creates instances.
         */
        private AttributeWithId(@Nullable String attributeId, @Nullable ValueArrayPair attributeValue) {
            this.attributeId = attributeId;
            this.attributeValue = attributeValue;
        }

        public String getAttributeId() {
            return attributeId;
        }

        public ValueArrayPair getAttribute() {
            return attributeValue;
        }
    }

    public Ad() {
    }

    /**
     * Creates an Ad that contains only an id.
     */
    public Ad(@NotNull String adId) {
        this.adv_id = new ValuePair(adId, "ad_id");
        // Only the id is known, so isComplete stays false until the state changes.
        state = State.INCOMPLETE_ID_ONLY;
    }

    public static Ad empty() {
        final Ad ad = new Ad();
        return ad;
    }

    /**
     * Builds an empty ad in ERROR state carrying the generic unknownError resource; getAdId on it
     * returns ID_NOT_SET.
     */
    public static Ad nullAd() {
        final Ad ad = empty();
        ad.setState(State.ERROR);
        ad.setUserFriendlyErrorMessage(R.string.unknownError);
        return ad;
    }

    public void setConversations(@Nullable List<ChatInfo> chats) {
        if (chats == null) {
            this.chats = new ArrayList<ChatInfo>();
        } else {
            this.chats = chats;
        }
    }

    @NotNull
    public List<ChatInfo> getConversations() {
        return chats;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public DynaBean getProperties() {
        return properties;
    }

    /**
     * Sorts the attribute list in place with AttributeWithId.COMPARATOR before storing it, so
     * getAttributes returns sorted order; the argument must be non-null because its list is read
     * first.
     */
    public void setProperties(DynaBean properties) {
        Collections.sort(properties.attributeList, AttributeWithId.COMPARATOR);
        this.properties = properties;
    }

    public boolean isTelevie() {
        return televie == 1 ? true : false;
    }

    public Date getAuctionEndTime() {
        return auction_end_time;
    }

    /**
     * Parses distance.value as an int: "1500" gives 1500, while null, empty or "1.5" gives
     * DISTANCE_NOT_SET.
     */
    public int getDistanceInMeters() {
        int distance = DISTANCE_NOT_SET;
        if (this.distance != null && !TextUtils.isEmpty(this.distance.value)) {
            try {
                distance = Integer.parseInt(this.distance.value);
            } catch (NumberFormatException e) {

            }
        }
        return distance;
    }

    /**
     * Stores the number as text with an empty title, so getDistanceInMeters reads it back
     * unchanged.
     */
    public void setDistanceInMeters(int distanceInMeters) {
        this.distance = new ValuePair(String.valueOf(distanceInMeters), "");
    }

    public String getNativeLocale() {
        return native_locale;
    }

    /**
     * Jackson binds the features JSON array here and wraps it in a Features object; setFeatures is
     * hidden from Jackson.
     */
    @JsonProperty("features")
    public void setFeaturesList(@Nullable List<Feature> features) {
        this.features = new Features(features);
    }

    @JsonIgnore
    public void setFeatures(@Nullable Features activeFeatures) {
        this.features = activeFeatures;
    }

    /**
     * @return Never null
     */
    @NotNull
    public Features getFeatures() {
        return features == null ? Features.EMPTY : features;
    }

    /**
     * Copies the expiration times of the given features into this ad's features.
     *
     * Also resets the start date to now if the OMHOOG feature is among them.
     *
     * @param featuresToActivate set of features to activate
     */
    public void activateFeatures(@NotNull Set<Feature> featuresToActivate) {
        getFeatures().copyExpirationTimes(featuresToActivate);
        if (featuresToActivate.contains(new Feature(Feature.Group.OMHOOG))) {
            setStartDate(new Date());
        }
    }

    /**
     * True only for a complete ad whose title has an update_value, the editable form that edit()
     * reads.
     */
    public boolean hasUpdateValues() {
        return isComplete() && title != null && title.update_value != null;
    }

    /**
     * Builds the editable SyiAd for this ad, and the order of steps matters.
     * copyAltTileAndDescription runs after the locale titles and descriptions are set, because it
     * reads them back from syiAd. copyProperties runs after that and appends any
     * alternate-language properties already on syiAd behind the ad's own properties.
     */
    @SuppressWarnings("unchecked")
    public SyiAd edit() {
        SyiAd syiAd = new SyiAd(this);
        copyArc(syiAd);

        // Only a String update_value is used as price input.
        if (price != null && price.update_value instanceof String) {
            copyPrice(syiAd);
        }

        syiAd.setBidsAllowed(isAllowBids());

        syiAd.setMinimumBidInCents(getMinimumBid());

        // update_value maps locale codes such as nl_BE to text. Each of the four locales is
        // copied, and a missing key passes null.
        if (title != null && title.update_value instanceof Map) {
            Map<String, String> titles = (Map<String, String>) title.update_value;

            syiAd.setTitle(new Locale("nl", "BE"), titles.get("nl_BE"));
            syiAd.setTitle(new Locale("fr", "BE"), titles.get("fr_BE"));
            syiAd.setTitle(new Locale("fr", "FR"), titles.get("fr_FR"));
            syiAd.setTitle(new Locale("nl", "NL"), titles.get("nl_NL"));
        }

        if (description != null && description.update_value instanceof Map) {
            final Map<String, String> descriptions = (Map<String, String>) description.update_value;
            syiAd.setDescription(new Locale("nl", "BE"), descriptions.get("nl_BE"));
            syiAd.setDescription(new Locale("fr", "BE"), descriptions.get("fr_BE"));
            syiAd.setDescription(new Locale("fr", "FR"), descriptions.get("fr_FR"));
            syiAd.setDescription(new Locale("nl", "NL"), descriptions.get("nl_NL"));
        }

        copyAltTileAndDescription(syiAd);

        copyProperties(syiAd);

        copyImages(syiAd);

        return syiAd;
    }

    /**
     * Copies images only when value and update_value have equal sizes: with 3 images and 2 ids,
     * nothing is copied. Each image is given its normal url and the id at the same index.
     */
    private void copyImages(SyiAd syiAd) {
        if (images != null && images.value != null && images.update_value != null) {
            // Images are paired with the ids in update_value by position
            if (images.value.size() == images.update_value.size()) {
                for (int i = 0; i < images.value.size(); i++) {
                    AdImage adImage = images.value.get(i);
                    String imageId = images.update_value.get(i);
                    SyiAd.SyiImage syiImage = new SyiAd.SyiImage(adImage.normal.url, imageId);
                    syiAd.addImage(syiImage);
                }
            }
        }
    }

    /**
     * Each property key becomes an UpdateValueHolder with that key as id, valued with its
     * update_value or, when that is null, its plain value.
     */
    private void copyProperties(SyiAd syiAd) {
        if (properties != null && properties.props != null) {
            // Collect properties
            final List<Property> syiAdProperties = new ArrayList<Property>();

            for (final String key : properties.props.keySet()) {
                Property<List<String>> property = new UpdateValueHolder(key);
                List<String> updateValue = properties.props.get(key).update_value;

                if (updateValue == null) {
                    updateValue = properties.props.get(key).value;
                }

                property.setValue(updateValue);
                syiAdProperties.add(property);
            }

            // Copy to syi ad
            if (syiAd.getProperties() != null) {
                syiAdProperties.addAll(syiAd.getProperties());
            }
            syiAd.setProperties(syiAdProperties);
        }
    }

    /**
     * Reads back what syiAd already holds for the app's alternative locale. If a title or
     * description exists, it adds an alt_switcher flag, which is always true when added, plus a
     * text property for each one present. When neither exists, syiAd's properties are left
     * untouched.
     */
    private void copyAltTileAndDescription(SyiAd syiAd) {
        String altTitle = syiAd.getTitle(MpApplication.getAlternativeLocale());
        boolean hasTitle = altTitle != null;
        String altDescription = syiAd.getDescription(MpApplication.getAlternativeLocale());
        boolean hasDescription = altDescription != null;
        boolean shouldHaveFlag = hasTitle || hasDescription;

        final List<Property> newProperties = new ArrayList<Property>();

        if (shouldHaveFlag) {
            BooleanProperty flagProperty = new BooleanProperty(
                    new be.syvirex.m.api.model.JsonProperty("boolean", "alt_switcher"));
            flagProperty.setValue(hasTitle || hasDescription);
            newProperties.add(flagProperty);
        }

        if (hasTitle) {
            TextProperty altLangProp = Property
                    .newAlternativeLanguageTitleProperty(MpApplication.getAppContext());
            altLangProp.setValue(altTitle);

            newProperties.add(altLangProp);
        }

        if (hasDescription) {
            TextProperty altLangProp = Property
                    .newAlternativeLanguageDescriptionProperty(MpApplication.getAppContext());
            altLangProp.setValue(altDescription);

            newProperties.add(altLangProp);
        }

        if (!newProperties.isEmpty()) {
            syiAd.setProperties(newProperties);
        }
    }

    /**
     * The update_value string serves as the type code and, for FIXED, as the user input that is
     * converted to cents; any other type keeps the raw string as its price type.
     */
    private void copyPrice(SyiAd syiAd) {
        String priceTypeString = price.update_value.toString();
        PriceType priceType = PriceType.from2dehandsApiString(priceTypeString);

        if (priceType == PriceType.FIXED) {
            syiAd.setPriceType("fixed");
            syiAd.setPriceInCents(PriceUtils.userInputToCents(priceTypeString));
        } else {
            syiAd.setPriceType(priceTypeString);
        }
    }

    /**
     * Each ArcNode combines the field's title and value with the arc id for its level. A level is
     * skipped when its field is null or arc is too short, so an arc of size 2 yields afdeling and
     * rubriek only.
     */
    private void copyArc(SyiAd syiAd) {
        if (afdeling != null && arc.size() > 0) {
            final ArcNode afdeling = new ArcNode(this.afdeling.title, arc.get(0), this.afdeling.value);
            syiAd.setAfdeling(afdeling);
        }

        if (rubriek != null && arc.size() > 1) {
            final ArcNode rubriek = new ArcNode(this.rubriek.title, arc.get(1), this.rubriek.value);
            syiAd.setRubriek(rubriek);
        }

        if (categorie != null && arc.size() > 2) {
            final ArcNode categorie = new ArcNode(this.categorie.title, arc.get(2), this.categorie.value);
            syiAd.setCategory(categorie);
        }
    }

    /**
     * Any state other than ERROR resets the message, so a message set before moving to another
     * state is lost.
     */
    public void setState(State state) {
        if (state != State.ERROR) {
            userFriendlyErrorMessage = ERROR_MESSAGE_NO_ERROR;
        }

        this.state = state;
    }

    public State getState() {
        return state;
    }

    public int getUserFriendlyErrorMessage() {
        return userFriendlyErrorMessage;
    }

    public void setUserFriendlyErrorMessage(int userFriendlyErrorMessage) {
        this.userFriendlyErrorMessage = userFriendlyErrorMessage;
    }

    public String getOriginUrl() {
        return origin_url;
    }

    public Bid getMyBid() {
        return my_bid;
    }

    public void setMyBid(Bid bid) {
        this.my_bid = bid;
    }

    public List<Bid> getHighestBids() {
        return highest_bids;
    }

    public void setHighestBids(List<Bid> bids) {
        this.highest_bids = bids;
    }

    /**
     * @return {@link Uri#EMPTY} if origin url is not set, otherwise a link to this ad on the origin site.
     */
    @NotNull
    public Uri buildUniversalLink() {
        // Keeps the origin's scheme and host and replaces only the path. An origin with path /x
        // and id 123 gets the path /link/123.html.
        return MpUiTextUtils.isEmpty(origin_url) ? Uri.EMPTY : Uri.parse(origin_url).buildUpon().path("/link/" + getAdId() + ".html").build();
    }

    public boolean isFavorited() {
        return is_favorite;
    }

    public void setFavorited(boolean isFavorite) {
        this.is_favorite = isFavorite;
    }

    /**
     * When there is no title, creates the pair with the label Titel; otherwise changes only its
     * value and keeps update_value.
     */
    public void setAdTitle(String title) {
        if (this.title == null) {
            this.title = new ValuePair(title, "Titel");
        } else {
            this.title.value = title;
        }
    }

    public String getAdTitle() {
        return title == null ? null : title.value;
    }

    /**
     * Replaces the whole pair, dropping any earlier title or update_value on adv_id.
     */
    public void setAdId(String adId) {
        this.adv_id = new ValuePair(adId, "Zoekertjenummer");
    }

    public String getAdId() {
        return adv_id == null ? ID_NOT_SET : adv_id.value;
    }

    public String getAdDescription() {
        return description == null ? null : description.value;
    }

    @Nullable
    public String getAdShortDescription() {
        return short_description == null ? null : short_description.value;
    }

    public String getDescriptionForWebView() {
        return description.value;
    }

    /**
     * Null counts as false; only the int value 1 counts as true.
     */
    public boolean isBooleanValueTrue(StringIntPair valuePair) {
        return valuePair == null ? false : valuePair.value == 1;
    }

    public int getAdViews() {
        return views == null ? 0 : views.value;
    }

    public int getMinimumBid() {
        return minimum_bid_in_cents == null ? 0 : minimum_bid_in_cents.value;
    }

    /**
     * The first call creates the controller for the current ad id and registers its weak holder on
     * the app event bus. Later calls return that same instance even if the id has changed since.
     */
    @NotNull
    public BidsController getBidsController() {
        if (bidsController == null) {
            bidsController = new BidsController(getAdId());
            MpApplication.getEventBus().register(bidsController.getWeakHolder());
        }
        return bidsController;
    }

    public void setUser(Seller user) {
        this.user = user;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Matches equals: both use getAdId, so all ads lacking an id hash alike.
     */
    @Override
    public int hashCode() {
        return getAdId().hashCode();
    }

    @Override
    public boolean equals(Object adBean) {
        boolean result = false;

        if (!(adBean instanceof Ad)) {
            result = false;
        } else {
            result = this.getAdId().equals(((Ad) adBean).getAdId());
        }

        return result;
    }

    public static class Bids {
        public int count;

        public List<Bid> highest_bids;
    }

    public static class DateTime {

        public Date value;
        public String title;

        public DateTime() {
        }

        public DateTime(Date date, String title) {
            this.value = date;
            this.title = title;
        }
    }

    public Date getStartDate() {
        return datetime.value;
    }

    /**
     * Creates the holder with an empty title when none exists, so activateFeatures can set a start
     * date on an ad without a datetime.
     */
    public void setStartDate(Date date) {
        if (datetime == null) {
            datetime = new DateTime(date, "");
        } else {
            datetime.value = date;
        }
    }

    public void setPictures(List<AdPicture> list) {
        // no-op
    }

    /**
     * Returns a new empty list when there are no images; otherwise returns the live list, not a
     * copy.
     */
    public List<AdImage> getImages() {
        if (images == null || images.value.isEmpty()) {
            return new ArrayList<>();
        } else {
            return images.value;
        }
    }

    /**
     * Keeps firstImage in step with the list: cleared when there are no images, rebuilt from the
     * first image otherwise.
     */
    public void setImages(AdImages images) {
        this.images = images;

        if (this.images == null || this.images.value.isEmpty()) {
            firstImage = null;
        } else {
            updateFirstImage();
        }
    }

    /**
     * Copies only the normal and tiny sizes field by field; listthumb and preview stay null, so
     * requests for those sizes fall through to normal.
     */
    private void updateFirstImage() {
        AdImage firstAdImage = images.value.get(0);
        firstImage = new FirstImage();

        if (firstAdImage.normal != null) {
            firstImage.normal = new ImageInfo();
            firstImage.normal.url = firstAdImage.normal.url;
            firstImage.normal.height = firstAdImage.normal.height;
            firstImage.normal.width = firstAdImage.normal.width;
        }

        if (firstAdImage.tiny != null) {
            firstImage.tiny = new ImageInfo();
            firstImage.tiny.url = firstAdImage.tiny.url;
            firstImage.tiny.height = firstAdImage.tiny.height;
            firstImage.tiny.width = firstAdImage.tiny.width;
        }
    }

    public FirstImage getFirstImage() {
        return firstImage;
    }

    public void setFirstImage(FirstImage firstImage) {
        this.firstImage = firstImage;
    }

    /**
     * Falls back to larger sizes by recursion, TINY to LIST_THUMB to PREVIEW to NORMAL. On a first
     * image built by updateFirstImage without a tiny size, a TINY request passes the empty
     * listthumb and preview and returns the normal url. Null comes back only when no size along
     * the chain has a url.
     */
    @Nullable
    public String getFirstImageUrl(ImageSize size) {
        String imageUrl = null;

        switch (size) {
            case TINY:
                imageUrl = getTinyUrlFromFirstImage();
                if (imageUrl == null) {
                    imageUrl = getFirstImageUrl(ImageSize.LIST_THUMB);
                }
                break;

            case LIST_THUMB:
                imageUrl = getListThumbUrlFromFirstImage();
                if (imageUrl == null) {
                    imageUrl = getFirstImageUrl(ImageSize.PREVIEW);
                }
                break;

            case PREVIEW:
                imageUrl = getPreviewUrlFromFirstImage();
                if (imageUrl == null) {
                    imageUrl = getFirstImageUrl(ImageSize.NORMAL);
                }
                break;

            case NORMAL:
                imageUrl = getNormalUrlFromFirstImage();
                break;
        }

        return imageUrl;
    }

    @Nullable
    private String getTinyUrlFromFirstImage() {
        return (firstImage != null && firstImage.tiny != null) ? firstImage.tiny.url : null;
    }

    @Nullable
    private String getListThumbUrlFromFirstImage() {
        return (firstImage != null && firstImage.listthumb != null) ? firstImage.listthumb.url : null;
    }

    @Nullable
    private String getPreviewUrlFromFirstImage() {
        return (firstImage != null && firstImage.preview != null) ? firstImage.preview.url : null;
    }

    @Nullable
    private String getNormalUrlFromFirstImage() {
        return (firstImage != null && firstImage.normal != null) ? firstImage.normal.url : null;
    }

    public void setBids(Bids bids) {
        this.bids = bids;
    }

    public Bids getBids() {
        return bids;
    }

    public List<Ad.AttributeWithId> getAttributes() {
        return properties == null ? Collections.<AttributeWithId>emptyList() : properties.attributeList;
    }

    public boolean isAllowBids() {
        return isBooleanValueTrue(allow_bieden);
    }

    public boolean isTopAd() {
        return is_top_ad == 1;
    }

    public boolean isIcasAd() {
        return icas == 1;
    }

    public String getIcasUrl() {
        return link;
    }

    public String getPhone() {
        return user == null ? null : user.getPhoneNumber();
    }

    public boolean isEmailEnabled() {
        return user == null ? false : user.isEmailEnabled();
    }

    public boolean isChatEnabled() {
        return user == null ? false : user.isChatEnabled();
    }

    public Seller getUser() {
        return user;
    }

    public enum ImageSize {
        TINY,
        LIST_THUMB,
        PREVIEW,
        NORMAL;
    }

    /**
     * Always false here.
     */
    public boolean isReserved() {
        return false;
    }

    /**
     * Integer.MIN_VALUE marks a missing price or raw value, apart from any real amount such as 0
     * cents.
     */
    public int getPriceInCents() {
        if (price == null || price.value == null || price.getRawValue() == null) {
            return Integer.MIN_VALUE;
        }

        return PriceUtils.getPriceInCents(price);
    }

    @Nullable
    public String getPriceString() {
        return price == null ? null : price.value;
    }

    /**
     * A missing location, geolocation or latitude all give 0.
     */
    public Double getLatitude() {
        if (location != null && location.geolocation != null) {
            return location.geolocation.lat == null ? 0d : location.geolocation.lat;
        } else {
            return 0d;
        }
    }

    /**
     * A missing location, geolocation or longitude all give 0.
     */
    public Double getLongitude() {
        if (location != null && location.geolocation != null) {
            return location.geolocation.lon == null ? 0d : location.geolocation.lon;
        } else {
            return 0d;
        }
    }

    /**
     * Never null: a missing city or value gives an empty string.
     */
    public String getCityName() {
        return city == null ? "" : city.value == null ? "" : city.value;
    }

    public String getFullLocation() {
        return location == null ? "" : location.getFullLocationText();
    }
}
