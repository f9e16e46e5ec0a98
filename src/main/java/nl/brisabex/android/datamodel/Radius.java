/*
 * Lists the selectable search radii, each with a position index, a distance value and a label.
 * getRadiusForIndex turns a stored index back into its constant.
 */
package nl.brisabex.android.datamodel;

public enum Radius {
    KM3(0, 3000, "3 km"),
    KM5(1, 5000, "5 km"),
    KM10(2, 10000, "10 km"),
    KM15(3, 15000, "15 km"),
    KM25(4, 25000, "25 km"),
    KM50(5, 50000, "50 km"),
    KM75(6, 75000, "75 km"),
    UNLIMITED(7, -1, "Onbeperkt");

    private final int index;
    private final int radius;
    private final String text;

    Radius(int index, int radius, String text) {
        this.index = index;
        this.radius = radius;
        this.text = text;
    }

    /**
     * Scans all constants for a matching index and falls back to UNLIMITED, so index 9 or -1
     * yields UNLIMITED.
     */
    public static Radius getRadiusForIndex (int index) {
        for (Radius r : Radius.values()) {
            if (r.getIndex() == index) {
                return r;
            }
        }
        return UNLIMITED;
    }

    public int getRadius() {
        return radius;
    }

    public String getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }
}
