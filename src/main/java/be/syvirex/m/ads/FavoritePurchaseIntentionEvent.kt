package be.syvirex.m.ads

/**
 * Event dispatched when a user indicates that they are interested in buying
 * the item in the specified ad, by "favoriting" it.
 */
class FavoritePurchaseIntentionEvent(adId: String)
    : PurchaseIntentionEvent(adId) {
    /**
     * Identifies the favorite channel among purchase-intention events.
     */
    override val key: String
        get() = "fav"
}
