/*
 * Lays ads out row by row for a grid of columnCount columns, and for each row places the banners
 * triggered by that row's ads before the row's ads. Banner checks use the 1-based ad number i + 1
 * rather than the list position. Unlike BannerInjector, several banner types can fire for the same
 * ad.
 */
package be.syvirex.m.search;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.datamodel.Ad;

public class GridBannerInjector extends BannerInjector {

    /**
     * One instance is reused and cleared for every row, which is why calculatePositions copies its
     * lists before the next iteration.
     */
    private IterationResult iterationResult = new IterationResult();
    private final int columnCount;

    public GridBannerInjector(int columnCount, int adSenseForShoppingPosition, int adSenseInterval, int dfpInterval) {
        super(adSenseForShoppingPosition, adSenseInterval, dfpInterval);
        this.columnCount = columnCount;
    }

    @Override
    public List<LrpListItem> calculatePositions(List<Ad> ads) {
        ArrayList<LrpListItem> positions = new ArrayList<>();
        if (ads != null && !ads.isEmpty()) {
            IterationResult result;
            int startIndex = 0;
            while (startIndex < ads.size()) {
                result = iteration(startIndex, ads);
                positions.addAll(result.banners);
                positions.addAll(result.ads);

                startIndex = result.lastIndex + 1;
            }
        }
        return positions;
    }

    private IterationResult iteration(int start, List<Ad> ads) {
        iterationResult.banners.clear();
        iterationResult.ads.clear();

        // lastIndex advances even past the last ad, so the next row starts columnCount later. With
        // two columns, shopping position 3, AdSense interval 4 and five ads the result is ad0,
        // ad1, shopping banner, AdSense, ad2, ad3, ad4.
        for (int i = start; i < columnCount + start; i++) {
            iterationResult.lastIndex = i;

            if (i > ads.size()-1) continue;
            iterationResult.ads.add(new LrpListItem.AdItem(i));

            int bannerPosition = i + 1;

            if (isAdSenseForShoppingPosition(bannerPosition)) {
                iterationResult.banners.add(new LrpListItem.AdSenseWithFallbackItem());
            }
            if (isAdSensePosition(bannerPosition)) {
                iterationResult.banners.add(new LrpListItem.AdSenseItem());
            }
            if (isDfpPosition(bannerPosition)) {
                iterationResult.banners.add(new LrpListItem.DfpItem());
            }

        }
        return iterationResult;
    }

    private class IterationResult {
        int lastIndex;
        List<LrpListItem> banners = new ArrayList<>();
        List<LrpListItem> ads = new ArrayList<>();
    }
}
