/*
 * Lists analytics custom metrics, each holding a legacy slot, a current slot and a scope; for
 * example DISTANCE maps old slot 24 to slot 3.
 */
package nl.brisabex.android.utils.analytics;

public enum CustomMetric {
    RESULTS(21, 1, 3),
    ADMARKT_RESULTS(22, 2, 3),
    DISTANCE(24, 3, 3),
    ASKING_PRICE(26, 4, 3),
    AD_NUM_PHOTOS(30, 5, 3);

    public int index;
    public int scope;
    public int oldIndex;

    CustomMetric(int oldIndex, int index, int scope) {
        this.index = index;
        this.scope = scope;
        this.oldIndex = oldIndex;
    }
}
