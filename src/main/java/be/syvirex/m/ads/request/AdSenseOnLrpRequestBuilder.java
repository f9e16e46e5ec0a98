/*
 * Supplies the query terms, channel name, page number and icon options for an AdSense request on
 * the results list. All of these come from a SearchSession's parameters and items and the ad's
 * position in the list. The base class's build and getQuery call these overrides to assemble the
 * request.
 */
package be.syvirex.m.ads.request;

import android.content.res.Resources;

import be.syvirex.m.R;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchSession;

import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.PriceType;
import nl.brisabex.android.utils.Utils;

import org.jetbrains.annotations.NotNull;

/**
 * Creates AdSense request for use on LRP.
 */
public class AdSenseOnLrpRequestBuilder extends BaseAdSenseRequestBuilder {
    private final SearchSession searchSession;
    private final int position;

    public AdSenseOnLrpRequestBuilder(SearchSession searchSession, int position,
                                      Resources resources, int adWidthPx) {
        super(adWidthPx, resources);
        this.searchSession = searchSession;
        this.position = position;
    }

    @Override
    @NotNull
    protected List<String> getQueryTerms() {
        // Terms are added in a fixed order: the search term, then the free-price word, then the
        // category names.
        ArrayList<String> queryTerms = new ArrayList<>();

        SearchParams params = searchSession.searchParams;
        String searchTerm = params.getSearchTerm();
        boolean hasSearchTerm = !"".equals(searchTerm);

        if (hasSearchTerm) {
            queryTerms.add(searchTerm);
        }

        String priceType = params.getFirstRefinementValue("price_option");
        boolean isGratisSearch = PriceType.from2dehandsApiString(priceType) == PriceType.FREE;
        boolean hasPriceToFilter = params.getToPrice() == 0;
        // The free-price word is added when the price option maps to FREE or the upper price bound
        // equals 0.
        if (isGratisSearch || hasPriceToFilter) {
            queryTerms.add(resources.getString(R.string.price_gratis));
        }

        CategoryLevel level = params.getCategoryLevel();
        // With a search term, only the current category is added. Without one, the whole chain
        // from the current category up to just below the root is added. For example, level C under
        // B under the root gives "C", "B".
        if (hasSearchTerm) {
            addLastArcLevel(queryTerms, level);
        } else {
            addArc(queryTerms, level);
        }

        return queryTerms;
    }

    private void addLastArcLevel(List<String> queryTerms, CategoryLevel level) {
        if (level != null && level.getLevel() != CategoryLevel.Level.ROOT) {
            queryTerms.add(level.getDisplayName());
        }
    }

    private void addArc(List<String> queryTerms, CategoryLevel level) {
        // Walks parent links from the leaf upward and stops at the root or at a null parent, so
        // the root name is never added.
        while (level != null && level.getLevel() != CategoryLevel.Level.ROOT) {
            String displayName = level.getDisplayName();
            queryTerms.add(displayName);
            level = level.getParentLevel();
        }
    }

    @Override
    protected void build(DynamicHeightSearchAdRequest.Builder builder) {
        int interval = MpApplication.getRemoteConfig().adsenseIntervalOnLrp();
        // Groups positions into pages one interval long, counting from 1; for example, interval 10
        // and position 25 give 25 / 10 + 1 = 3.
        int page = (position / interval) + 1;
        builder.setPage(page);

        int size = iconSize();
        // The icon is square, with width and height from the same dp size, and sits left of the ad
        // text with 8 spacing after it.
        builder.setAdvancedOptionValue("csa_adIconUrl",
                        MpApplication.getAppContext().getString(R.string.adsense_icon_url))
                .setAdvancedOptionValue("csa_adIconWidth", String.valueOf(size))
                .setAdvancedOptionValue("csa_adIconHeight", String.valueOf(size))
                .setAdvancedOptionValue("csa_adIconLocation", "ad-left")
                .setAdvancedOptionValue("csa_adIconSpacingBefore", "0")
                .setAdvancedOptionValue("csa_adIconSpacingAfter", "8")
                .setAdvancedOptionValue("csa_adIconSpacingAbove", "0");
    }

    @Override
    @NotNull
    public String getChannel() {
        SearchParams params = searchSession.searchParams;

        StringBuilder sb = new StringBuilder();

        // The result has the form "<arc>_<type>_android+<group>"; for example, a root category
        // with results and no search term, and an AFSh position of 0, gives
        // "alle-afdelingen_lrp_android+group_nonafsh_android".
        sb.append(arc(params.getCategoryLevel()))
                .append("_")
                .append(searchType(params, searchSession.getItems()))
                .append("_android");

        int adPositionOnSfs =
                MpApplication.getRemoteConfig().adsenseForShoppingPositionOnLrp();
        // Any non-zero AFSh position from remote config selects the afsh group.
        String groupName = adPositionOnSfs != 0 ? "group_afsh_android" : "group_nonafsh_android";
        sb.append("+").append(groupName);

        return sb.toString();
    }

    private String searchType(SearchParams params, List<Ad> result) {
        String searchType;
        // "zrp" is chosen for null or empty results, whatever the search term. Otherwise a search
        // term chooses "srp" and its absence chooses "lrp".
        if (result == null || result.isEmpty()) {
            searchType = "zrp";
        } else {
            String searchTerm = params.getSearchTerm();
            boolean hasSearchTerm = !"".equals(searchTerm);
            searchType = hasSearchTerm ? "srp" : "lrp";
        }

        return searchType;
    }

    /**
     * @param categoryLevel The category level.
     * @return The ARC name.
     */
    private static String arc(CategoryLevel categoryLevel) {
        // Without a category below the root, use the 'alle-afdelingen' afdeling
        if (categoryLevel == null || categoryLevel.getLevel() == CategoryLevel.Level.ROOT) {
            return "alle-afdelingen";
        } else {
            // Any category below the root is named by its L1 id, so deeper categories share their
            // top-level channel.
            return categoryLevel.getL1Id();
        }
    }

    private int iconSize() {
        float iconDimen =
                MpApplication.getInstance().getResources().getDimension(R.dimen.thumb_width_height_2dehands);
        // The dimension resource is in pixels and is converted to dp before being sent as the icon
        // size.
        int iconSize = Math.round(Utils.convertPixelsToDp(iconDimen));
        return iconSize;
    }
}
