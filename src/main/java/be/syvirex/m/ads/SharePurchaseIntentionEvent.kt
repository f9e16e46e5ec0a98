/*
 * A purchase-intention event for sharing an ad, with the constant key "share".
 */
package be.syvirex.m.ads

class SharePurchaseIntentionEvent(adId: String) : PurchaseIntentionEvent(adId) {

    override val key: String
        get() = "share"
}
