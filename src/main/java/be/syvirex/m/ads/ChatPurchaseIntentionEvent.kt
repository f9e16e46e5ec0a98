package be.syvirex.m.ads

/**
 * Event dispatched when a user indicates that they are interested in buying
 * the item in the specified ad, by starting a chat session with the seller.
 */
class ChatPurchaseIntentionEvent(adId: String)
    : PurchaseIntentionEvent(adId) {
    /**
     * Identifies the chat channel among purchase-intention events.
     */
    override val key: String
        get() = "chat"
}
