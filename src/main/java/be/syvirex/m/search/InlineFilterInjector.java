/*
 * Takes the list built by the wrapped calculator and inserts an inline filter item every
 * inlineFilterInterval indices.
 */
package be.syvirex.m.search;

import java.util.List;

import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

public class InlineFilterInjector extends PositionsCalculator {

    private final int inlineFilterInterval;
    @NotNull
    private final PositionsCalculator calculator;

    public InlineFilterInjector(int inlineFilterInterval, @NotNull PositionsCalculator calculator) {
        this.inlineFilterInterval = checkInterval(inlineFilterInterval);
        this.calculator = calculator;
    }

    @Override
    public List<LrpListItem> calculatePositions(List<Ad> ads) {
        List<LrpListItem> positions = calculator.calculatePositions(ads);
        if (!positions.isEmpty()) {
            // Each insertion grows the list and counts toward the next index, so interval 3 on
            // seven items puts filters at indices 3 and 6. A filter never ends the list, and a
            // disabled interval of Integer.MAX_VALUE inserts none.
            for (int nextFilterPosition = inlineFilterInterval;     // first time is equal to the interval
                 nextFilterPosition < positions.size();
                 nextFilterPosition += inlineFilterInterval // increment by interval
                    ) {

                positions.add(nextFilterPosition, new LrpListItem.InlineFilterItem());
            }
        }
        return positions;
    }
}
