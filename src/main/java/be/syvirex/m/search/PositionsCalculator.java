package be.syvirex.m.search;

import java.util.List;

import nl.brisabex.android.datamodel.Ad;

public abstract class PositionsCalculator {

    public abstract List<LrpListItem> calculatePositions(List<Ad> ads);

    protected int checkInterval(int interval) {
        // zero would cause a divide by zero and one would match every position
        if (interval <= 1) {
            return Integer.MAX_VALUE;
        } else {
            return interval;
        }
    }

    /**
     * Integer.MAX_VALUE is never reached as a 1-based list position, so a non-positive position
     * turns the slot off.
     */
    protected int checkPosition(int position) {
        if (position <= 0) {
            return Integer.MAX_VALUE;
        }
        return position;
    }
}
