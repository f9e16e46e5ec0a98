/*
 * Builds the list order by walking 1-based list positions and filling each one with a banner when
 * a configured position or interval matches, and otherwise with the next ad. EMPTY uses
 * Integer.MAX_VALUE for every setting, so in practice it yields only ad items.
 */
package be.syvirex.m.search;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.datamodel.Ad;

public class BannerInjector extends PositionsCalculator {

    private final int adSenseForShoppingPosition;
    private final int adSenseInterval;
    private final int dfpInterval;

    static PositionsCalculator EMPTY = new BannerInjector(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);

    public BannerInjector(int adSenseForShoppingPosition, int adSenseInterval, int dfpInterval) {
        // Out-of-range values (a position below 1, an interval below 2) become Integer.MAX_VALUE
        // through the checks, which in practice disables that banner type.
        this.adSenseForShoppingPosition = checkPosition(adSenseForShoppingPosition);
        this.adSenseInterval = checkInterval(adSenseInterval);
        this.dfpInterval = checkInterval(dfpInterval);
    }

    @Override
    public List<LrpListItem> calculatePositions(List<Ad> ads) {
        ArrayList<LrpListItem> positions = new ArrayList<>();
        if (ads != null && !ads.isEmpty()) {
            int adPos = 0;
            // Banners never consume an ad, and the loop stops once the last ad is placed, so no
            // banner trails the list. With shopping position 3, AdSense interval 5, DFP interval 7
            // and four ads the result is ad0, ad1, shopping banner, ad2, AdSense, ad3.
            while (adPos < ads.size()) {
                int nextPosition = positions.size() + 1; // index starts at zero, but here we start with 1 to be useful: feels more natural to start with 1 when we want to add Ad7 at position 7 in the list
                // The checks run in this order, so a slot gets only the first match; with
                // intervals 5 and 7, position 35 gets an AdSense item and no DFP item.
                if (isAdSenseForShoppingPosition(nextPosition)) { // configured
                    positions.add(new LrpListItem.AdSenseWithFallbackItem());
                } else if (isAdSensePosition(nextPosition)) {
                    positions.add(new LrpListItem.AdSenseItem());
                } else if (isDfpPosition(nextPosition)) {
                    positions.add(new LrpListItem.DfpItem());
                } else {
                    positions.add(new LrpListItem.AdItem(adPos));
                    adPos++; // increase the actual position
                }
            }
        }
        return positions;
    }

    protected boolean isAdSenseForShoppingPosition(int position) {
        return position == adSenseForShoppingPosition;
    }

    protected boolean isAdSensePosition(int position) {
        return position % adSenseInterval == 0;
    }

    protected boolean isDfpPosition(int position) {
        return position % dfpInterval == 0;
    }
}
