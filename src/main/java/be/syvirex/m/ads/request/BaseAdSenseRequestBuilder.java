/*
 * Base for AdSense request builders, with subclasses supplying query terms, a channel and a final
 * hook. build applies shared styling for a single ad and the host language, then calls the
 * subclass hook last before producing the request. getQuery turns the subclass's terms into one
 * normalized, deduplicated string.
 */
package be.syvirex.m.ads.request;

import android.content.res.Resources;

import be.syvirex.m.R;

import com.ebay.ecg.mobile.common.android.util.Joiner;
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for creating AdSense requests.
 */
abstract class BaseAdSenseRequestBuilder {

    private final int adWidthPx;
    protected final Resources resources;

    BaseAdSenseRequestBuilder(int adWidthPx, Resources resources) {
        this.adWidthPx = adWidthPx;
        this.resources = resources;
    }

    public DynamicHeightSearchAdRequest build() {
        DynamicHeightSearchAdRequest.Builder builder = new DynamicHeightSearchAdRequest.Builder();

        String query = getQuery();
        builder.setQuery(query);
        String channel = getChannel();
        builder.setChannel(channel);

        builder.setAdTest(false);
        // The width is sent in CSS form; for example, 320 becomes "320px".
        builder.setAdvancedOptionValue("width", adWidthPx + "px");
        builder.setNumber(1);
        builder.setColorTitleLink("#537eaf");
        builder.setColorText("#c8cad2");
        builder.setIsTitleBold(false);
        builder.setFontSizeDescription(12);
        builder.setFontSizeDomainLink(12);
        builder.setFontSizeTitle(16);
        builder.setAdvancedOptionValue("csa_noTitleUnderline", "true");
        builder.setAdvancedOptionValue("csa_location", "false");
        builder.setAdvancedOptionValue("csa_plusOnes", "false");
        builder.setAdvancedOptionValue("csa_sellerRatings", "false");
        builder.setAdvancedOptionValue("csa_detailedAttribution", "false");
        builder.setAdvancedOptionValue("csa_siteLinks", "false");

        String language = MpApplication.getAppContext().getString(R.string.locale_language);
        builder.setHostLanguage(language);

        // The subclass hook runs after every shared setting, just before the request is built.
        build(builder);
        return builder.build();
    }

    public String getQuery() {
        List<String> queryTerms = getQueryTerms();

        // LinkedHashSet removes terms that become equal after normalization and keeps the order in
        // which they first appear. For example, "Fiets", "fiets." and "A&B" give "fiets ab".
        Set<String> normalizedTerms = new LinkedHashSet<>();
        for (String queryTerm : queryTerms) {
            normalizedTerms.add(normalizeSearchTerm(queryTerm));
        }

        // The default query is used only when the term list is empty. A null term becomes "" and
        // still counts as a term.
        if (normalizedTerms.isEmpty()) {
            return resources.getString(R.string.adsense_default_query);
        } else {
            return Joiner.on(" ").join(normalizedTerms);
        }
    }

    private String normalizeSearchTerm(String searchTerm) {
        if (searchTerm == null) {
            return "";
        }

        // Lowercases the term, then removes every period, comma and ampersand; for example, "A.B,
        // C&D" becomes "ab cd".
        return searchTerm
                .toLowerCase()
                .replaceAll("\\.", "")
                .replaceAll("\\,", "")
                .replaceAll("\\&", "");
    }

    @NotNull
    protected abstract List<String> getQueryTerms();

    protected abstract void build(DynamicHeightSearchAdRequest.Builder builder);

    public abstract String getChannel();
}
