/*
 * Builds AdSense query terms and a channel name for a single ad's detail page, and adds nothing to
 * the base request settings.
 */
package be.syvirex.m.ads.request;

import android.content.res.Resources;

import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

/**
 * Creates AdSense request for use on VIP.
 */
public class AdSenseOnVipRequestBuilder extends BaseAdSenseRequestBuilder {

    private final Ad ad;

    public AdSenseOnVipRequestBuilder(Ad ad, int adWidthPx, Resources resources) {
        super(adWidthPx, resources);
        this.ad = ad;
    }

    @Override
    @NotNull
    protected List<String> getQueryTerms() {
        // The terms are the section titles that are present, followed by each space-separated word
        // of the ad title. The base getQuery then lowercases and deduplicates them.
        List<String> queryTerms = new ArrayList<>();
        if (ad.afdeling != null) {
            queryTerms.add(ad.afdeling.title);
        }
        if (ad.rubriek != null) {
            queryTerms.add(ad.rubriek.title);
        }
        if (ad.categorie != null) {
            queryTerms.add(ad.categorie.title);
        }

        String[] titleParts = ad.title.value.split(" ");
        Collections.addAll(queryTerms, titleParts);

        return queryTerms;
    }

    @Override
    protected void build(DynamicHeightSearchAdRequest.Builder builder) {
    }

    @Override
    public String getChannel() {
        // The first arc entry becomes the channel prefix; with no arc, the bare "vip_android" is
        // used.
        if (ad.arc != null && ad.arc.size() > 0) {
            return ad.arc.get(0) + "_vip_android";
        } else {
            return "vip_android";
        }
    }
}
