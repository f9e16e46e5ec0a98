/*
 * Enumerates analytics custom dimensions, each holding a legacy slot number, a current slot number
 * and a scope code.
 */
package nl.brisabex.android.utils.analytics;

@Deprecated
public enum CustomDimension {
    PAGE_TYPE(1, 1, 3),
    L1(2, 2, 3),
    L2(3, 3, 3),
    MEMBER_ID(12, 4, 1),
    LOGGED_IN(13, 5, 2),
    APP_INFO(14, 6, 2),
    OS_VERSION(15, 7, 2),
    CONNECTION_TYPE(16, 8, 2),
    DEVICE_INFO(17, 9, 2),
    PAGE_VIEW_TYPE(25, 10, 3),
    AD_PRICE_TYPE(27, 12, 3),
    AD_IS_ADMARKT(28, 12, 3),
    AD_ZIPCODE(29, 12, 3);

    public int oldIndex;
    public int index;
    public int scope;

    /**
     * Argument order is oldIndex, index, scope; for example MEMBER_ID stores oldIndex 12, index 4
     * and scope 1.
     */
    CustomDimension(int oldIndex, int index, int scope) {
        this.oldIndex = oldIndex;
        this.index = index;
        this.scope = scope;
    }
}
