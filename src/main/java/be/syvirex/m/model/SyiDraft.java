/*
 * Wraps a single SyiAd and copies draft data into and out of it: images, properties, prices and
 * the minimum bid in cents, per-locale titles and descriptions, and three ArcNode levels. save
 * serializes this whole wrapper to JSON with the shared ShObjectMapper and stores it in the
 * application settings under "syi_draft". restore reads that key, deserializes a new SyiDraft and
 * returns only its ad, while exists and delete check and clear the same key. Write and parse
 * failures are logged and reported as false or null rather than thrown.
 */
package be.syvirex.m.model;

import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.api.json.ShObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.datamodel.Ad;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;

/**
 * Manages SYI draft
 */
public class SyiDraft {

    /**
     * Every getter and setter delegates to this ad. restore returns the ad of a freshly
     * deserialized draft, never this one.
     */
    private final SyiAd ad;

    public SyiDraft() {
        this(new SyiAd());
    }

    /**
     * Package-private, so code in this package can wrap an existing ad instead of a new empty one.
     */
    SyiDraft(SyiAd ad) {
        this.ad = ad;
    }

    /**
     * Images are appended through addImage and nothing is cleared first, so two calls leave both
     * lists in the ad; a null list is ignored.
     */
    public void setImages(List<SyiAd.SyiImage> images) {
        if (images != null) {
            for (SyiAd.SyiImage image : images) {
                ad.addImage(image);
            }
        }
    }

    public List<SyiAd.SyiImage> getImages() {
        return ad.getImages();
    }

    /**
     * Each entry becomes an Ad.UpdateValueHolder whose id is the map key and whose value is the
     * string list. A null or empty map sets the ad's properties to null rather than to an empty
     * list.
     */
    public void setProperties(Map<String, List<String>> ps) {
        if (ps != null && !ps.isEmpty()) {
            List<Property> properties = new ArrayList<Property>();
            for (Map.Entry<String, List<String>> entry : ps.entrySet()) {
                Ad.UpdateValueHolder property = new Ad.UpdateValueHolder(entry.getKey());
                property.setValue(entry.getValue());
                properties.add(property);
            }
            ad.setProperties(properties);
        } else {
            ad.setProperties(null);
        }
    }

    public Map<String, List<String>> getProperties() {
        Map<String, List<String>> properties;
        // A null property list gives a null map, so callers can tell "no properties" apart from an
        // empty result.
        if (ad.getProperties() == null) {
            properties = null;
        } else {
            properties = new HashMap<String, List<String>>();
            for (Property property : ad.getProperties()) {
                // Properties without a value are skipped, so the map holds no nulls
                if (property.getValue() != null) {
                    properties.put(property.getId(), property.getValueForUpdateValues());
                }
            }
        }
        return properties;
    }

    /**
     * The minimum bid is in cents, as the SyiAd setter name shows; setPrice works the same way.
     */
    public void setMinBid(int minBid) {
        ad.setMinimumBidInCents(minBid);
    }

    public int getMinBid() {
        return ad.getMinimumBidInCents();
    }

    public void setPriceType(String priceType) {
        ad.setPriceType(priceType);
    }

    public String getPriceType() {
        return ad.getPriceType();
    }

    public void setPrice(int price) {
        ad.setPriceInCents(price);
    }

    public int getPrice() {
        return ad.getPriceInCents();
    }

    public void setBidsAllowed(boolean bidsAllowed) {
        ad.setBidsAllowed(bidsAllowed);
    }

    public boolean getBidsAllowed() {
        return ad.isBidsAllowed();
    }

    /**
     * Only keys in the language_country form are applied, and other keys are dropped silently.
     * Locales not in the map keep whatever description the ad already had.
     */
    public void setDescriptions(Map<String, String> descr) {
        if (descr != null) {
            for (Map.Entry<String, String> description : descr.entrySet()) {
                Locale locale = locale(description.getKey());
                if (locale != null) {
                    ad.setDescription(locale, description.getValue());
                }
            }
        }
    }

    public Map<String, String> getDescriptions() {
        return ad.getDescriptions();
    }

    public void setTitles(Map<String, String> titles) {
        if (titles != null) {
            for (Map.Entry<String, String> entry : titles.entrySet()) {
                Locale locale = locale(entry.getKey());
                if (locale != null) {
                    ad.setTitle(locale, entry.getValue());
                }
            }
        }
    }

    @Nullable
    private Locale locale(String entry) {
        // Splits on the underscore: "nl_NL" gives two parts and Locale("nl", "NL"), while "nl" or
        // "a_b_c" give a part count other than 2 and therefore null.
        String[] restoredLocale = entry.split("_");
        Locale locale;
        if (restoredLocale.length != 2) {
            locale = null;
        } else {
            locale = new Locale(restoredLocale[0], restoredLocale[1]);
        }
        return locale;
    }

    public Map<String, String> getTitles() {
        return ad.getTitles();
    }

    public ArcNode getAfdeling() {
        return ad.getAfdeling();
    }

    public ArcNode getRubriek() {
        return ad.getRubriek();
    }

    public ArcNode getCategory() {
        return ad.getCategory();
    }

    public void setAfdeling(ArcNode afd) {
        ad.setAfdeling(afd);
    }

    public void setRubriek(ArcNode rub) {
        ad.setRubriek(rub);
    }

    public void setCategory(ArcNode cat) {
        ad.setCategory(cat);
    }

    public boolean save() {
        ObjectMapper objectMapper = ShObjectMapper.getInstance();
        boolean isSaved;
        try {
            // Serializes this wrapper rather than the ad directly, which is why restore reads the
            // JSON back as a SyiDraft.
            String adAsJson = objectMapper.writeValueAsString(this);
            // Writing the same key replaces any earlier draft.
            MpApplication.getSettings().putString("syi_draft", adAsJson);
            isSaved = true;
        } catch (IOException e) {
            MpApplication.getCrashlytics().logException(e);
            Logger.e("TWH", "Cannot save SYI draft", e);
            isSaved = false;
        }
        return isSaved;
    }

    @Nullable
    public SyiAd restore() {
        // A missing key yields the null default, which TextUtils.isEmpty treats as empty, so
        // restore then returns null.
        String adAsJson = MpApplication.getSettings().getString("syi_draft", null);
        SyiAd result;
        if (TextUtils.isEmpty(adAsJson)) {
            result = null;
        } else {
            ObjectMapper objectMapper = ShObjectMapper.getInstance();
            try {
                // The parsed draft is a separate instance, and this object's ad is left unchanged.
                SyiDraft ad = objectMapper.readValue(adAsJson, SyiDraft.class);
                result = ad.ad;
            } catch (IOException e) {
                MpApplication.getCrashlytics().logException(e);
                Logger.e("TWH", "Cannot restore SYI draft", e);
                result = null;
            }
        }
        return result;
    }

    public void delete() {
        MpApplication.getSettings().remove("syi_draft");
    }

    public boolean exists() {
        // The empty-string default makes a missing key and a stored empty string both report
        // false.
        String draft = MpApplication.getSettings().getString("syi_draft", "");
        return !TextUtils.isEmpty(draft);
    }
}
