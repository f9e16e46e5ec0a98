package be.syvirex.m.ads

/**
 * Event dispatched when a user indicates that they are interested in buying
 * the item in the specified ad, by sending an e-mail to the seller.
 */
class EmailPurchaseIntentionEvent(adId: String)
    : PurchaseIntentionEvent(adId) {
    /**
     * Identifies the e-mail channel among purchase-intention events.
     */
    override val key: String
        get() = "email"
}
