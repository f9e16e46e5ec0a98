/*
 * Adds one save-search item to the wrapped calculator's list at a 1-based position, unless that
 * position is 0 or the list is empty.
 */
package be.syvirex.m.search;

import android.support.annotation.NonNull;

import java.util.List;

import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

public class SaveMySearchInjector extends PositionsCalculator {

    private final int saveSearchPosition;

    @NotNull
    private final PositionsCalculator calculator;
    private final boolean isDisabled;

    public SaveMySearchInjector(int saveSearchPosition, @NonNull PositionsCalculator calculator) {
        // Only exactly 0 disables the item; a negative position becomes Integer.MAX_VALUE and so
        // ends up appended.
        this.isDisabled = saveSearchPosition == 0;
        this.saveSearchPosition = checkPosition(saveSearchPosition); // will be guaranteed to be at least 1 at this point
        this.calculator = calculator;
    }

    @Override
    public List<LrpListItem> calculatePositions(List<Ad> ads) {
        List<LrpListItem> positions = calculator.calculatePositions(ads);
        if (!positions.isEmpty()) {
            if (!isDisabled) {

                int wantedPositionInList = saveSearchPosition - 1;
                int size = positions.size();
                // Position 3 inserts at index 2 of a five-item list, while on a one-item list the
                // item is appended at index 1.
                if (wantedPositionInList < size) {
                    positions.add(wantedPositionInList, new LrpListItem.SaveSearchItem());
                } else { // don't get an outOfBounds, but append to list. Let's be a bit more lenient :-)
                    positions.add(new LrpListItem.SaveSearchItem());
                }
            }
        }
        return positions;
    }
}
