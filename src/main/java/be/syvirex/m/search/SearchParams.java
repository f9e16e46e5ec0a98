/*
 * Holds one set of criteria for an ad search and moves it between screens and storage: free text,
 * category level, price bounds, refinements keyed by id, radius and city, sort order, countries,
 * languages, a user filter and a paging offset. Static factories build preset searches. Setters
 * edit the criteria, and most of them reset the offset to 0 when a criterion changes. getCopy
 * gives an independent copy for editing. The same state travels three ways: an Android Parcel
 * whose read order mirrors writeToParcel field by field, JSON through Jackson, and equals/hashCode
 * over one shared field set. getDescription turns the criteria into a short title and subtitle
 * using localized strings from the application context.
 */
package be.syvirex.m.search;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.R;

import com.ebay.ecg.mobile.common.android.util.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.capi.SearchParamsParser;
import nl.brisabex.android.datamodel.PriceType;
import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.datamodel.SearchRefineLanguage;
import nl.brisabex.android.utils.MpUiTextUtils;
import nl.brisabex.android.utils.PriceUtils;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
@JsonIgnoreProperties("selectedNode")
public class SearchParams implements Cloneable, Parcelable {

    /**
     * Sentinel for "no coordinates". Double.MIN_VALUE is the smallest positive double, not the
     * most negative one, and City and the current-location fields start at this same value.
     */
    public static final double NO_COORDINATES = Double.MIN_VALUE;

    // - Static accessors -

    public static SearchParams parse(Uri uri) {
        // Turning the URI into criteria is done entirely by SearchParamsParser.
        return new SearchParamsParser().parseSearchParams(uri);
    }

    public static SearchParams websearch(String url) {
        // Only websearchUrl is set, so isWebSearch() reports true for any non-empty url and every
        // other criterion keeps the constructor defaults.
        SearchParams params = new SearchParams();
        params.websearchUrl = url;
        return params;
    }

    public static SearchParams homepageFeaturedAds() {
        // Marks a search for the homepage featured ads. The flag is left out of JSON and travels
        // only through the parcel and equality.
        SearchParams params = new SearchParams();
        params.isHomepageFeaturedAds = true;
        return params;
    }

    public static SearchParams homepageFeaturedAdsPreview() {
        SearchParams params = new SearchParams();
        params.isHomepageFeaturedAdsPreview = true;
        return params;
    }

    @NotNull
    public static SearchParams autos() {
        // The category name is a localized resource, so this needs the application context to be
        // initialized first.
        String autos = MpApplication.getAppContext().getResources().getString(R.string.autos);

        SearchParams searchParams = new SearchParams();
        // A category chain is built from the root down: a root level with an empty node, then one
        // child level for cars. bmw() extends this same chain one level deeper.
        CategoryLevel root = new CategoryLevel(null, new ArcNode());
        CategoryLevel level = new CategoryLevel(root, new ArcNode(autos, "auto", "auto", null));
        searchParams.setCategoryLevel(level);
        return searchParams;
    }

    public static SearchParams bmw() {
        SearchParams autos = autos();
        // Appends a child level whose parent is the cars level from autos(), giving the chain
        // root, cars, BMW.
        CategoryLevel bmw = new CategoryLevel(autos.getCategoryLevel(), new ArcNode("BMW", "auto-bmw", "auto-bmw", null));
        autos.setCategoryLevel(bmw);
        return autos;
    }

    public static SearchParams forUser(int userId, String userName) {
        SearchParams params = new SearchParams();
        // The numeric id is stored as its decimal string, so 42 becomes "42". setUserId also
        // resets the offset.
        params.setUserId(String.valueOf(userId));
        params.setUserName(userName);

        // A user's ads are searched in all countries and languages
        ArrayList<SearchRefineCountry> allCountries = new ArrayList<SearchRefineCountry>();
        allCountries.add(SearchRefineCountry.BELGIUM);
        allCountries.add(SearchRefineCountry.FRANCE);
        allCountries.add(SearchRefineCountry.NETHERLANDS);
        params.setCountries(allCountries);

        ArrayList<SearchRefineLanguage> allLanguages = new ArrayList<SearchRefineLanguage>();
        allLanguages.add(SearchRefineLanguage.DUTCH);
        allLanguages.add(SearchRefineLanguage.FRENCH);
        params.setLanguages(allLanguages);
        return params;
    }

    // - Abstractions and helper classes -

    public static class InvalidatedEvent {
        /**
         * Identifies which search session was invalidated and is fixed at construction.
         */
        public final int searchSessionId;

        public InvalidatedEvent(int searchSessionId) {
            this.searchSessionId = searchSessionId;
        }
    }

    /**
     * Holds a display title and subtitle. The setters are private, yet SearchParams and the
     * anonymous subclass in latestAds can still call them, because nested classes share private
     * access within the top-level class.
     */
    public static class ParamsDescription {
        @Nullable
        private String title;
        @Nullable
        private String subtitle;

        @Nullable
        public String getTitle() { return title; }

        private void setTitle(@Nullable String title) {
            this.title = title;
        }

        @Nullable
        public String getSubtitle() { return subtitle; }

        private void setSubtitle(@Nullable String subtitle) {
            this.subtitle = subtitle;
        }


    }

    public enum SortOrder {
        /**
         * id is independent of the ordinal: DISTANCE_ASCENDING has id 4 but ordinal 3. Parcels
         * store the ordinal, so reordering these constants changes what parceled data decodes to.
         */
        PRICE_ASCENDING(0, R.string.sortorder_price_asc, "price", "asc"),
        PRICE_DESCENDING(1, R.string.sortorder_price_desc, "price", "desc"),
        DATE_DESCENDING(2, R.string.sortorder_date_desc, "date", "desc"),
        DISTANCE_ASCENDING(4, R.string.sortorder_distance_asc, "distance", "asc");

        private final int id;
        private final int displayStringId;
        private final String sortBy;
        private final String sortOrder;

        SortOrder(int value, int displayStringId, String sortByArgument, String sortOrderArgument) {
            this.displayStringId = displayStringId;
            id = value;
            this.sortBy = sortByArgument;
            this.sortOrder = sortOrderArgument;
        }

        public int getDisplayString() { return displayStringId; }

        public int getId() { return id; }

        /**
         * Matches both request values case-insensitively, so ("PRICE", "Desc") gives
         * PRICE_DESCENDING. A null or unknown pair never matches and falls back to
         * DATE_DESCENDING.
         */
        public static SortOrder byValues(String sortByValue, String sortOrderValue) {
            for (SortOrder order : values()) {
                if (order.sortBy.equalsIgnoreCase(sortByValue) && order.sortOrder.equalsIgnoreCase(sortOrderValue)) {
                    return order;
                }
            }
            // default
            return DATE_DESCENDING;
        }

        public String asRequestParams() {
            // Produces a query fragment with a leading ampersand, to be appended after existing
            // parameters; PRICE_ASCENDING gives "&sort_by=price&sort_order=asc".
            return String.format("&sort_by=%s&sort_order=%s", sortBy, sortOrder);
        }
    }

    /**
     * A place used as the centre of a radius search. Equality and hashing use only the
     * description, so two cities with the same text but different coordinates or terms count as
     * equal.
     */
    public static class City implements Parcelable {

        @JsonProperty("description") @NotNull
        private String description = "";
        @JsonProperty("terms") @NotNull
        private List<String> terms;
        /**
         * Both coordinates default to Double.MIN_VALUE, the same no-coordinates sentinel as
         * NO_COORDINATES.
         */
        @JsonProperty("lat")
        public double lat = Double.MIN_VALUE;
        @JsonProperty("lng")
        public double lng = Double.MIN_VALUE;

        public City() { this(null, null, Double.MIN_VALUE, Double.MIN_VALUE); }

        public City(String description) { this(description, null, Double.MIN_VALUE, Double.MIN_VALUE); }

        public City(@Nullable String description, @Nullable List<String> terms) { this(description, terms, Double.MIN_VALUE, Double.MIN_VALUE); }

        public City(@Nullable String description, @Nullable List<String> terms, double lat, double lng) {
            // Null inputs become an empty list and an empty string, which keeps the @NotNull
            // fields non-null. A non-null terms list is kept as the given instance.
            this.terms = terms == null ? new ArrayList<String>(0) : terms;
            this.description = description == null ? "" : description;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public boolean equals(Object o) {
            // Any object that is not a City, including null, is unequal.
            if (!(o instanceof City)) {
                return false;
            }
            City other = (City) o;
            // Cities are equal when their descriptions match exactly
            return description.equals(other.description);
        }

        @Override
        public int hashCode() {
            return description.hashCode();
        }

        public @NotNull String getDescription() { return description; }

        public void setDescription(@NotNull String description) { this.description = description; }

        public @NotNull List<String> getTerms() { return terms; }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order must match the parcel constructor: description, lat, lng, then terms.
            dest.writeString(description);
            dest.writeDouble(lat);
            dest.writeDouble(lng);
            dest.writeStringList(terms);
        }

        private City(Parcel source) {
            // Java evaluates arguments left to right, so the reads follow write order:
            // description, lat, then lng. The terms are then filled into the empty list the
            // delegated constructor created.
            this(source.readString(), null, source.readDouble(), source.readDouble());
            source.readStringList(terms);
        }

        public static final Creator<City> CREATOR = new Creator<City>() {
            @Override
            public City createFromParcel(Parcel source) {
                return new City(source);
            }

            @Override
            public City[] newArray(int size) {
                return new City[size];
            }
        };

        @Override
        public String toString() {
            return "City{" +
                   "description='" + description + '\'' +
                   ", terms=" + terms +
                   ", lat=" + lat +
                   ", lng=" + lng +
                   '}';
        }
    }

    // - Initializers -

    /**
     * Preset by {@link #websearch(String)}; when not empty, this is a web search.
     */
    @JsonIgnore private String websearchUrl;

    /**
     * Price bounds use VALUE_NOT_SET (-1) to mean no bound, and getPriceRefinement checks each
     * bound on its own.
     */
    @JsonProperty("fromPrice") private int fromPrice = VALUE_NOT_SET;
    @JsonProperty("toPrice") private int toPrice = VALUE_NOT_SET;
    /**
     * Reset to 0 by most criterion setters and by fromJson, so a changed query starts from the
     * beginning again.
     */
    @JsonProperty("offset") private int offset = 0;
    @JsonProperty("searchTerm") @NotNull protected String searchTerm = "";
    @JsonProperty("userId") private String userId = "";
    @JsonProperty("userName")private String userName = "";

    /**
     * Integer.MAX_VALUE is also what reset() restores, together with isRadiusAroundCity false and
     * no city.
     */
    @JsonProperty("radius") private int radius = Integer.MAX_VALUE;
    @JsonProperty("radiusAroundCity") private boolean isRadiusAroundCity = false;
    @JsonProperty("city") @Nullable
    private City city;
    @JsonProperty("sortOrder") private SortOrder sortOrder = SortOrder.DATE_DESCENDING;
    /**
     * Starts as a default CategoryLevel rather than null. getMostDetailedCategory and getCopy
     * still check for null before using it.
     */
    @JsonProperty("selectedNode") private CategoryLevel selectedNode = new CategoryLevel();
    /**
     * Maps a refinement id to its selected values. addRefinement stores a fresh copy of each list,
     * and getCopy copies each list again.
     */
    @JsonProperty("refinements") private Map<String, ArrayList<String>> refinements = new HashMap<String, ArrayList<String>>();
    @JsonProperty("languages") protected ArrayList<SearchRefineLanguage> languages;
    @JsonProperty("countries") private ArrayList<SearchRefineCountry> countries;

    @SuppressWarnings("PointlessBooleanExpression")
    @JsonIgnore private boolean isHomepageFeaturedAds = false == true;
    @JsonIgnore private boolean isHomepageFeaturedAdsPreview = false == true;

    /**
     * The current location starts at the no-coordinates sentinel. It is kept in JSON but plays no
     * part in the parcel, equals or hashCode.
     */
    @JsonProperty("currentLatitude")private double currentLatitude = Double.MIN_VALUE;
    @JsonProperty("currentLongitude")private double currentLongitude = Double.MIN_VALUE;

    public SearchParams() {
        // Delegates with an empty term, so every construction path runs the country and language
        // defaults.
        this(""); // text search
    }

    public SearchParams(String searchTerm) {
        // The defaults depend on the application config and locale. The parcel and JSON paths
        // later overwrite them with the values they carry.
        initCountries();
        initLanguages();
        this.setSearchTerm(searchTerm);
    }


    //for parcelable
    private SearchParams(Parcel source) {
        // Runs the normal defaults first. Every read below replaces one of them, and the reads
        // must stay in exactly the order writeToParcel writes.
        this();
        ClassLoader classLoader = this.getClass().getClassLoader();

        this.fromPrice = source.readInt();
        this.toPrice = source.readInt();
        this.offset = source.readInt();
        this.searchTerm = source.readString();
        this.userId = source.readString();
        this.userName = source.readString();

        this.radius = source.readInt();
        // Each boolean travels as one byte, 1 for true and 0 for false, in the same order as
        // written.
        this.isRadiusAroundCity = source.readByte() != 0;
        this.isHomepageFeaturedAds = source.readByte() != 0;
        this.isHomepageFeaturedAdsPreview = source.readByte() != 0;

        // City is written with writeParcelable, so the class loader is needed to resolve its
        // CREATOR. A null city comes back as null.
        this.city = source.readParcelable(classLoader);

        // Decodes the ordinal written by writeToParcel. An out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        this.sortOrder = SortOrder.values()[source.readInt()];
        // The category level travels as a Serializable, so CategoryLevel must be serializable for
        // the parcel to work.
        this.selectedNode = (CategoryLevel) source.readSerializable();

        // The map and lists come back as raw collections built by Parcel, so their element types
        // depend on what writeMap and writeList stored.
        this.refinements = source.readHashMap(classLoader);
        this.languages =source.readArrayList(classLoader);
        this.countries = source.readArrayList(classLoader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with the parcel constructor: prices, offset, three strings,
        // radius, three flag bytes, city, sort ordinal, category, then refinements, languages and
        // countries.
        dest.writeInt(this.fromPrice);
        dest.writeInt(this.toPrice);
        dest.writeInt(this.offset);
        dest.writeString(this.searchTerm);
        dest.writeString(this.userId);
        dest.writeString(this.userName);

        dest.writeInt(this.radius);
        dest.writeByte((byte) (isRadiusAroundCity ? 1 : 0));
        dest.writeByte((byte) (isHomepageFeaturedAds ? 1 : 0));
        dest.writeByte((byte) (isHomepageFeaturedAdsPreview ? 1 : 0));

        dest.writeParcelable(this.city, 0);

        dest.writeInt(this.sortOrder.ordinal());
        dest.writeSerializable(this.selectedNode);

        dest.writeMap(this.refinements);
        dest.writeList(this.languages);
        dest.writeList(this.countries);

    }

    public static final Creator<SearchParams> CREATOR = new Creator<SearchParams>() {

        @Override
        public SearchParams createFromParcel(Parcel source) {
            return new SearchParams(source);
        }

        @Override
        public SearchParams[] newArray(int size) {
            return new SearchParams[size];
        }
    };

    // - Accessors -

    @JsonIgnore @NotNull
    public ParamsDescription getDescription() {
        // The non-empty criteria come as an ordered list. The first becomes the title and the rest
        // are joined with ", " into the subtitle. For example, term "bike", a category and a
        // from-price give the title "bike" and the subtitle "category, price label". A single
        // element leaves the subtitle null, and no elements leave both null.
        ParamsDescription description = new ParamsDescription();
        List<String> elements = getMeaningfulRefinements();
        if (!elements.isEmpty()) {
            description.setTitle(elements.get(0));
        }
        if (elements.size() >= 2) {
            // Removing from the list changes no state, because getMeaningfulRefinements builds a
            // new list on each call.
            elements.remove(0);
            description.setSubtitle(Joiner.on(", ").join(elements));
        }
        return description;
    }

    @JsonIgnore @NotNull
    private List<String> getMeaningfulRefinements() {
        // The order decides what becomes title and what becomes subtitle: search term, user name,
        // category name, price label, then condition label, each added only when non-empty.
        ArrayList<String> refinements = new ArrayList<String>();

        if (!TextUtils.isEmpty(searchTerm)) {
            refinements.add(searchTerm);
        }
        if (!TextUtils.isEmpty(userName)) {
            refinements.add(userName);
        }
        String categoryName = selectedNode.getDisplayName();
        // A category whose display name is "-" counts as no category and is left out.
        boolean defaultNameIsUsed = "-".equals(categoryName);
        if (!TextUtils.isEmpty(categoryName) && !defaultNameIsUsed) {
            refinements.add(categoryName);
        }
        String priceRefinement = getPriceRefinement();
        if (!TextUtils.isEmpty(priceRefinement)) {
            refinements.add(priceRefinement);
        }
        String conditionRefinement = getConditionRefinement();
        if (!TextUtils.isEmpty(conditionRefinement)) {
            refinements.add(conditionRefinement);
        }
        return refinements;
    }

    @Nullable
    public String getFirstRefinementValue(String key){
        // Returns null when refinements is null, the key is absent, or its list is empty.
        List<String> values = getRefinementValue(key);
        if (values == null || values.isEmpty())
            return null;
        return values.get(0);
    }

    public int getFirstRefinementValueAsInt(String refinementId){
        // Falls back to VALUE_NOT_SET (-1) when the value is missing, empty or not a whole number,
        // so "12" gives 12 but "12a" gives -1.
        int value = VALUE_NOT_SET;
        String firstRefinementValue = getFirstRefinementValue(refinementId);
        if (!TextUtils.isEmpty(firstRefinementValue)) {
            try {
                value  = Integer.parseInt(firstRefinementValue);
            } catch (NumberFormatException ignore) {

            }
        }
        return value;
    }

    @Nullable
    public ArrayList<String> getRefinementValue(String key){
        if (refinements == null)
            return null;
        return refinements.get(key);
    }

    /**
     * Shared marker for an unset price or integer refinement. The instance field initializers
     * above read it, which works because statics are set before any instance exists.
     */
    public static int VALUE_NOT_SET = -1;

    private String getConditionRefinement() {
        // Only the exact values "nieuw" and "gebruikt" of the "conditie" refinement map to labels.
        // Any other value, or none, adds nothing to the description.
        String conditionId = getFirstRefinementValue("conditie");
        if ("nieuw".equals(conditionId)) {
            return MpApplication.getAppContext().getString(R.string.condition_new);
        }
        if ("gebruikt".equals(conditionId)) {
            return MpApplication.getAppContext().getString(R.string.condition_used);
        }
        return null;
    }

    private String getPriceRefinement() {
        String priceRefinement = getFirstRefinementValue("price_option");
        PriceType priceType = null;
        // Only a non-empty price_option is converted. When the resulting type is neither FREE nor
        // EXCHANGE, the numeric bounds decide.
        if (!TextUtils.isEmpty(priceRefinement)) {
            priceType = PriceType.from2dehandsApiString(priceRefinement);
        }
        String title;
        // FREE and EXCHANGE take precedence over any numeric bounds. With both bounds set, such as
        // 10 and 50, each is multiplied by 100 before formatting and the two are joined as "from -
        // to". With one bound a localized from-label or to-label is used, and with none the result
        // is null.
        if (priceType == PriceType.FREE) {
            title = MpApplication.getAppContext().getString(R.string.price_gratis);
        } else if (priceType == PriceType.EXCHANGE) {
            title = MpApplication.getAppContext().getString(R.string.price_ruilen);
        } else if (fromPrice != VALUE_NOT_SET && toPrice != VALUE_NOT_SET) {
            String fromPriceString = PriceUtils.centsToEuroString(fromPrice * 100);
            String toPriceString = PriceUtils.centsToEuroString(toPrice * 100);
            title = fromPriceString + " - " + toPriceString;
        } else if (fromPrice != VALUE_NOT_SET) {
            title = MpApplication.getAppContext().getString(R.string.priceRefineLabelFrom, PriceUtils.centsToEuroString(fromPrice * 100));
        } else if (toPrice != VALUE_NOT_SET) {
            title = MpApplication.getAppContext().getString(R.string.priceRefineLabelTo, PriceUtils.centsToEuroString(toPrice * 100));
        } else {
            title = null;
        }
        return title;
    }

    protected void initLanguages() {
        // Uses the country part of the app locale, compared case-insensitively: "nl" picks Dutch
        // and "fr" picks French. Any other country replaces the fresh list with the list stored in
        // settings.
        languages = new ArrayList<SearchRefineLanguage>();
        String country = MpApplication.getLocale().getCountry();

        if("nl".equalsIgnoreCase(country)) {
            languages.add(SearchRefineLanguage.DUTCH);
        }else if ("fr".equalsIgnoreCase(country)) {
            languages.add(SearchRefineLanguage.FRENCH);
        }else {
            languages = MpApplication.getSettings().getRefineSearchLanguages();
        }
    }

    public void reset() {
        // Restores the filter defaults but keeps the search term, category level, sort order and
        // user. The offset ends at 0.
        clearAttributes();
        setRadius(Integer.MAX_VALUE, false, null);
        setPriceRange(null, null);
        initCountries();
        initLanguages();
    }

    protected void initCountries() {
        // Countries start as a mutable one-element list holding the configured default, so later
        // code can add to it.
        SearchRefineCountry defaultCountry = MpApplication.config().defaultCountryToRefineSearch();
        countries = new ArrayList<SearchRefineCountry>(Arrays.asList(defaultCountry));
    }

    @JsonIgnore public String getMostDetailedCategory() {
        String result = "";
        // Returns "" when no category is chosen or only the root level is selected; otherwise it
        // returns that level's display name.
        if (selectedNode != null && selectedNode.getLevel() != CategoryLevel.Level.ROOT) {
            result = selectedNode.getDisplayName();
        }
        return result;
    }

    public @NotNull String  getSearchTerm() {
        return searchTerm;
    }

    @SuppressWarnings("SameParameterValue")  public void setSearchTerm(@Nullable String value) {
        // Changing the term restarts paging. The value is trimmed, so "  bike " is stored as
        // "bike", and null becomes "".
        this.setOffset(0);
        searchTerm = value == null ? "" : value.trim();
    }


    public int getRadius() {
        return radius;
    }

    public void setRadius(int radiusKm, boolean isRadiusAroundCity, @Nullable City cityOrNull) {
        // Radius, its city mode and the city are set together, and passing null clears the city.
        this.setOffset(0);
        radius = radiusKm;
        this.isRadiusAroundCity = isRadiusAroundCity;
        city = cityOrNull;
    }


    public int getOffset() { return offset; }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public Map<String, ArrayList<String>> getRefinements() {
        return this.refinements;
    }

    public void setRefinements(Map<String, ArrayList<String>> map) {
        // Rebuilds the map from scratch through addRefinement, so each list is copied and any key
        // whose value is null is dropped rather than stored.
        this.setOffset(0);
        this.refinements.clear();
        for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
            this.addRefinement(entry.getKey(), entry.getValue());
        }
    }

    public void addRefinement(String id, @Nullable List<String> values) {
        this.setOffset(0);
        // A null list means the refinement is removed. Otherwise a copy is stored, so later edits
        // to the caller's list do not reach this map.
        if (values == null) {
            this.refinements.remove(id);
        } else {
            this.refinements.put(id, new ArrayList<String>(values));
        }
    }

    public void clearAttributes() {
        this.setOffset(0);
        this.refinements.clear();
    }

    public void removeAttribute(String type) {
        this.setOffset(0);
        this.refinements.remove(type);
    }

    public void setCategoryLevel(CategoryLevel selectedLevel) {
        // Unlike most setters, this one leaves the offset unchanged.
        this.selectedNode = selectedLevel;
    }

    public CategoryLevel getCategoryLevel() {
        return this.selectedNode;
    }

    public void setPriceRange(Integer fromPrice, Integer toPrice) {
        // Either bound may be null, which stores VALUE_NOT_SET. Both setters zero the offset.
        setFromPrice(fromPrice);
        setToPrice(toPrice);
    }

    @SuppressWarnings("SameParameterValue")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JsonIgnore
    public SearchParams getCopy() {
        SearchParams clone;
        try {
            // Object.clone makes a shallow copy of the same runtime class, so a latestAds instance
            // stays that subclass. The mutable parts are replaced below so that edits to the copy
            // do not reach this instance.
            clone = (SearchParams) this.clone();
            clone.refinements = new HashMap<String, ArrayList<String>>();
            for (Map.Entry<String, ArrayList<String>> entry : this.refinements.entrySet()) {
                ArrayList<String> nextValues = new ArrayList<String>(entry.getValue());
                clone.refinements.put(entry.getKey(), nextValues);
            }

            // Languages and countries get new lists holding the same enum elements.
            clone.languages = new ArrayList<SearchRefineLanguage>();
            for (SearchRefineLanguage language : this.languages) {
                clone.languages.add(language);
            }

            clone.countries = new ArrayList<SearchRefineCountry>();
            for (SearchRefineCountry country : this.countries) {
                clone.countries.add(country);
            }

            if (city != null) {
                // The city is rebuilt from its description, terms and coordinates, so the copy
                // holds its own City instance.
                clone.city = new City(city.getDescription(), city.terms, city.lat, city.lng);
            }

            if (selectedNode != null) {
                clone.selectedNode = selectedNode.getCopy();
            }

        } catch (CloneNotSupportedException e) {
            // Logs the exception and falls back to a fresh default search.
            Logger.e("TWH", "", e);
            clone = new SearchParams();
        }

        return clone;
    }


    public boolean isRadiusAroundCity() {
        return isRadiusAroundCity;
    }

    public @Nullable City getCity() {
        return this.city;
    }

    public void setCity(@Nullable City city) {
        // Changing the city alone keeps the radius and isRadiusAroundCity as they were.
        this.setOffset(0);
        this.city = city;
    }

    public int getFromPrice() {
        return fromPrice;
    }

    public void setFromPrice(Integer price) {
        this.setOffset(0);
        // Null means no lower bound and is stored as VALUE_NOT_SET.
        this.fromPrice = price == null ? VALUE_NOT_SET : price;
    }



    public int getToPrice() {
        return toPrice;
    }

    public void setToPrice(Integer price) {
        this.setOffset(0);
        this.toPrice = price == null ? VALUE_NOT_SET : price;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.setOffset(0);
        // A null id is stored as "".
        this.userId =  userId == null ? "" : userId;
    }

    public String getUserName() {
        return userName;
    }

    public SortOrder getSortOrder() {
        return this.sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        // A new sort order restarts paging.
        this.setOffset(0);
        this.sortOrder = sortOrder;
    }

    public List<SearchRefineLanguage> getLanguages() {
        return this.languages;
    }

    public void setLanguages(ArrayList<SearchRefineLanguage> languages) {
        setOffset(0);
        // A null list becomes an empty list. A non-null list is kept as the given instance, so
        // later edits by the caller show up here.
        if (languages == null) {
            this.languages = new ArrayList<SearchRefineLanguage>(0);
        } else {
            this.languages = languages;
        }
    }

    public List<SearchRefineCountry> getCountries() {
        return this.countries;
    }

    public void setCountries(ArrayList<SearchRefineCountry> countries) {
        setOffset(0);
        if (countries == null) {
            this.countries = new ArrayList<SearchRefineCountry>(0);
        } else {

            this.countries = countries;
        }
    }

    @JsonIgnore public boolean isHomepageFeaturedAds() {
        return isHomepageFeaturedAds;
    }

    @SuppressWarnings("SameParameterValue")
    @JsonIgnore public void setHomepageFeaturedAds(boolean isHomepageFeaturedAds) {
        this.isHomepageFeaturedAds = isHomepageFeaturedAds;
    }

    @JsonIgnore public boolean isHomepageFeaturedAdsPreview() {
        return isHomepageFeaturedAdsPreview;
    }

    @SuppressWarnings("SameParameterValue")
    @JsonIgnore public void setHomepageFeaturedAdsPreview(boolean isHomepageFeaturedAdsPreview) {
        this.isHomepageFeaturedAdsPreview = isHomepageFeaturedAdsPreview;
    }

    @JsonIgnore public String getWebsearchUrl() {
        return this.websearchUrl;
    }

    boolean isWebSearch() {
        // True for any websearchUrl that MpUiTextUtils.isEmpty does not treat as empty.
        return !MpUiTextUtils.isEmpty(websearchUrl);
    }

    // - Utils -


    @Override
    public boolean equals(Object thatObj) {
        // Compares every criterion and both homepage flags; websearchUrl and the current
        // coordinates play no part. Cities are compared by description only.
        if (thatObj instanceof SearchParams) {
            SearchParams that = (SearchParams) thatObj;
            return this.isRadiusAroundCity == that.isRadiusAroundCity
                    && this.offset == that.offset
                    && this.radius == that.radius
                    && (this.refinements != null ? this.refinements.equals(that.refinements) : that.refinements == null)
                    && (this.city != null ? this.city.equals(that.city) : that.city == null)
                    && (this.countries != null ? this.countries.equals(that.countries) : that.countries == null)
                    && this.fromPrice == that.fromPrice
                    && (this.languages != null ? this.languages.equals(that.languages) : that.languages == null)
                    && (this.searchTerm != null ? this.searchTerm.equals(that.searchTerm) : that.searchTerm == null)
                    && (this.selectedNode != null ? this.selectedNode.equals(that.selectedNode) : that.selectedNode == null)
                    && this.sortOrder == that.sortOrder
                    && (this.toPrice == that.toPrice)
                    && (this.userId != null ? this.userId.equals(that.userId) : that.userId == null)
                    && (this.userName != null ? this.userName.equals(that.userName) : that.userName == null)
                    && this.isHomepageFeaturedAdsPreview == that.isHomepageFeaturedAdsPreview
                    && this.isHomepageFeaturedAds == that.isHomepageFeaturedAds;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields that equals compares, using the usual multiplier of 31, so
        // equal objects hash alike. The booleans add distinct constants, 11 or 13 and 17 or 19,
        // rather than 1 or 0.
        int result = searchTerm != null ? searchTerm.hashCode() : 0;
        result = 31 * result + (selectedNode != null ? selectedNode.hashCode() : 0);
        result = 31 * result + (refinements != null ? refinements.hashCode() : 0);
        result = 31 * result + fromPrice;
        result = 31 * result + toPrice;
        result = 31 * result + offset;

        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (sortOrder != null ? sortOrder.hashCode() : 0);
        result = 31 * result + radius;

        result = 31 * result + (isRadiusAroundCity ? 1 : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (languages != null ? languages.hashCode() : 0);
        result = 31 * result + (countries != null ? countries.hashCode() : 0);


        result = 31 * result + (isHomepageFeaturedAdsPreview ? 11 : 13);
        result = 31 * result + (isHomepageFeaturedAds ? 17 : 19);


        return result;
    }

    @Override
    public String toString() {
        // The text includes the criteria but not the homepage flags, websearchUrl or the current
        // coordinates.
        return "SearchParams{" + "searchTerm='" + searchTerm + '\'' + ", fromPrice=" + fromPrice + ", toPrice=" + toPrice + ", offset=" + offset +
               ", userId='" + userId + '\'' + ", userName='" + userName + '\'' + ", radius=" + radius + ", isRadiusAroundCity="
               + isRadiusAroundCity + ", sortOrder=" + sortOrder + ", selectedNode=" + selectedNode + ", attributes=" + refinements +
               ", city=" + city + ", languages=" + languages +  ", countries=" + countries +'}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    public double getCurrentLongitude() {
        return currentLongitude;
    }

    public void setCurrentLatitude(double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    public void setCurrentLongitude(double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    // Anonymous subclass overrides getDescription()
    public static SearchParams latestAds(final Context context) {
        // The anonymous subclass ignores the criteria in its description: the title is the
        // localized latest-ads text and the subtitle is null. getCopy keeps this override, while
        // the JSON and parcel paths rebuild a plain SearchParams.
        return new SearchParams() {
            @Override
            @NotNull public ParamsDescription getDescription() {
                ParamsDescription description = new ParamsDescription();
                description.setTitle(context.getString(R.string.latest_ads));
                description.setSubtitle(null);
                return description;
            }
        };
    }



    // JSON
    public String toJson() {
        // Serializes through the Jackson field annotations. On failure the error is logged and
        // "{}" is returned, so the result is never null.
        ObjectMapper mapper = new ObjectMapper();
        String result = "{}";
        try {
            result = mapper.writeValueAsString(this);
        } catch (IOException e) {
            Logger.e("TWH", "", e);
        }
        return result;
    }

    @Nullable public static SearchParams fromJson(String json) {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are skipped, so stored JSON with extra fields still loads.
        mapper.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);

        SearchParams result;
        try {
            result = mapper.readValue(json, SearchParams.class);
            // A restored search always starts at offset 0, whatever offset was stored.
            result.setOffset(0);
        } catch (IOException e) {
            // Malformed input is logged and yields null, so callers must handle a missing result.
            Logger.e("TWH", "", e);
            result = null;
        }
        return result;
    }
}
