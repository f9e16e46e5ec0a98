/*
 * Models one paid ad promotion. A Feature pairs a Group with the BuyableOption list a user can buy
 * and a remaining lifetime in seconds. The Group maps an API id to the title, description, picture
 * and badge resources shown for it. Jackson fills these objects through the no-argument
 * constructors and setters: setId turns the API id into a Group, and "expires_in" and "price" map
 * to the seconds and cents fields. Options point back at their Feature, a link that
 * setBuyableOptions sets and that updateFeatureExpirationTime follows to set the owner's expiry.
 * Both classes are Serializable, so a Feature with its options can be passed in a Bundle.
 */
package be.syvirex.m.features;

import be.syvirex.m.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class Feature implements Serializable {

    /**
     * Each constant holds the API id the server uses plus four Android resource ids. UNKNOWN is
     * the fallback for any unmatched id and reuses a generic error string for its title,
     * description and badge.
     */
    public enum Group {
        TOP_AD("top_advertentie",
               R.string.ad_feature_top_ad_title,
               R.string.ad_feature_top_ad_description,
               R.drawable.ad_feature_topzoekertje,
               R.string.ad_feature_top_ad_badge_title),
        OMHOOG("omhoogplaatsen",
               R.string.ad_feature_omhoog_plaatsen_title,
               R.string.ad_feature_omhoog_plaatsen_description,
               R.drawable.ad_feature_omhoog,
               R.string.ad_feature_omhoog_plaatsen_bagde_title),
        HOMEPAGE_AD("homepage_advertentie",
               R.string.ad_feature_homepage_ad_title,
               R.string.ad_feature_homepage_ad_description,
               R.drawable.ad_feature_homepage,
               R.string.ad_feature_homepage_ad_badge_title),
        UNKNOWN("unknown",
                R.string.unknownError,
                R.string.unknownError,
                R.drawable.branded_shape,
                R.string.unknownError);

        private String apiId;
        private int descriptionResId;
        private int titleResId;
        private int pictureResId;
        private int badgeResId;

        Group(String apiId, int titleResId, int descriptionResId, int pictureResId, int badgeResId) {
            this.apiId = apiId;
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
            this.pictureResId = pictureResId;
            this.badgeResId = badgeResId;
        }

        /**
         * Linear search over all constants by exact, case-sensitive match. Anything else,
         * including null (equals on a non-null apiId returns false), yields UNKNOWN rather than an
         * exception. For example, "omhoogplaatsen" gives OMHOOG, while "Omhoogplaatsen" gives
         * UNKNOWN.
         */
        public static Group fromApiId(String apiId) {
            for (Group group : Group.values()) {
                if (group.apiId.equals(apiId)) {
                    return group;
                }
            }
            return UNKNOWN;
        }

        public String getApiId() {
            return apiId;
        }
    }

    /**
     * Starts as UNKNOWN so that a Feature built by Jackson before setId runs still has valid
     * resource ids.
     */
    private Group group = Group.UNKNOWN;
    @NotNull
    private List<BuyableOption> buyableOptions = new ArrayList<BuyableOption>(0);

    /**
     * Remaining lifetime; zero or less means inactive, and it stays 0 for every constructor except
     * the three-argument one.
     */
    private long expiresInSeconds;

    public Feature(Group group, @Nullable List<BuyableOption> options, long expiresInSeconds) {
        this.group = group;
        this.expiresInSeconds = expiresInSeconds;
        setBuyableOptions(options);
    }

    /**
     * Needed by Jackson, which creates the object empty and then fills it through the setters.
     */
    @SuppressWarnings("UnusedDeclaration")
    public Feature() {
        this(Group.UNKNOWN);
    }

    public Feature(Group title) {
        this(title, new ArrayList<BuyableOption>(0));
    }

    public Feature(Group title, @Nullable List<BuyableOption> options) {
        this(title, options, 0);
    }

    /**
     * A <code>null</code> list is replaced by an empty one. Every option gets this feature as its owner.
     */
    public void setBuyableOptions(@Nullable List<BuyableOption> options) {
        this.buyableOptions = options == null ? new ArrayList<BuyableOption>(0) : options;
        // The list is kept as given, not copied, so later changes made by the caller show through.
        // The loop only links the options present at this moment.
        for (BuyableOption option : this.buyableOptions) {
            option.feature = this;
        }
    }

    @NotNull
    public List<BuyableOption> getBuyableOptions() {
        return buyableOptions;
    }

    /**
     * The JSON id selects the Group; unknown ids fall back to UNKNOWN, and equals and hashCode
     * then follow the new Group.
     */
    public void setId(String id) {
        this.group = Group.fromApiId(id);
    }

    public boolean isActive() {
        return expiresInSeconds > 0;
    }

    public Group getGroup() {
        return group;
    }

    public int getTitleResId() {
        return group.titleResId;
    }

    public int getDescriptionResId() {
        return this.group.descriptionResId;
    }

    public int getBadgeTitleResId() {
        return this.group.badgeResId;
    }

    /**
     * Use {@link #getGroup()} instead; it can be used in switch/case and doesn't depend on strings.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Deprecated
    public String getApiId() {
        return this.group.getApiId();
    }

    public int getPictureResId() {
        return this.group.pictureResId;
    }

    @JsonProperty("expires_in")
    public void setExpiresInSeconds(long expiresInSeconds) {
        this.expiresInSeconds = expiresInSeconds;
    }

    /**
     * Integer division rounds down before the extra day is added, so any partial day counts as a
     * full one. For 86340 seconds: 86340/3600 = 23, 23/24 = 0, plus 1 = 1 day. 0 seconds also
     * gives 1.
     */
    public int getExpiresInDays() {
        return Long.valueOf((expiresInSeconds / 3600 / 24) + 1).intValue();
    }

    @JsonProperty("expires_in")
    @SuppressWarnings("UnusedDeclaration")
    public long getExpiresInSeconds() {
        return expiresInSeconds;
    }

    /**
     * Two Features are equal when they share a Group, whatever their options or expiry, so a
     * hash-based collection keeps at most one Feature per Group; hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Feature)) {
            return false;
        }

        Feature feature = (Feature) o;

        return group == feature.group;
    }

    @Override
    public int hashCode() {
        return group.hashCode();
    }

    @Override
    public String toString() {
        return "Feature{" +
                "group=" + group +
                ", options=" + buyableOptions +
                "}";
    }

    public static class BuyableOption implements Serializable {

        /**
         * Owning Feature, set by Feature.setBuyableOptions or setFeature. It is left out of equals
         * and toString, so printing a Feature, which prints its options, does not loop back
         * through this link.
         */
        private Feature feature;
        private String id;
        private int priceInCents;
        private int count;

        public BuyableOption() {
            this("", 0, 0);
        }

        public BuyableOption(String id, int priceInCents, int count) {
            this.id = id;
            this.priceInCents = priceInCents;
            this.count = count;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @JsonProperty("price")
        public int getPriceInCents() {
            return this.priceInCents;
        }

        @JsonProperty("price")
        public void setPriceInCents(int priceInCents) {
            this.priceInCents = priceInCents;
        }

        public int getCount() {
            return this.count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public Feature getFeature() {
            return feature;
        }

        public void setFeature(Feature feature) {
            this.feature = feature;
        }

        /**
         * Requires the feature link to be set. Subtracting the minute keeps a whole number of days
         * from rounding up in getExpiresInDays: count 1 gives 86340 seconds, reported as 1 day,
         * whereas a full 86400 would give 86400/3600/24 + 1 = 2.
         */
        void updateFeatureExpirationTime() {
            // count days, minus one minute
            long seconds = count * 86400 - 60;
            feature.setExpiresInSeconds(seconds);
        }

        @Override
        public boolean equals(Object obj) {
            // Options are equal by id alone. The no-argument constructor sets id to an empty
            // string, so equals and hashCode have a non-null id to work with.
            if (!(obj instanceof BuyableOption)) {
                return false;
            }

            BuyableOption other = (BuyableOption) obj;

            return id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "BuyableOption{" +
                    "id='" + id + '\'' +
                    ", priceInCents=" + priceInCents +
                    ", count=" + count +
                    '}';
        }

        /**
         * Builds a free (price 0), single-count option whose id is the OMHOOG API id and links it
         * to a new OMHOOG Feature. That Feature's own option list stays empty, because setFeature
         * does not add the option to it.
         */
        static BuyableOption omhoog1x() {
            String omhoog1xbuyableOptionId = Group.OMHOOG.getApiId();
            BuyableOption buyableOmhoog1 = new BuyableOption(omhoog1xbuyableOptionId, 0, 1);
            buyableOmhoog1.setFeature(new Feature(Group.OMHOOG));
            return buyableOmhoog1;
        }
    }

}
