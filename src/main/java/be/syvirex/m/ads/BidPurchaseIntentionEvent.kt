/*
 * Purchase intention event whose key is fixed to bid.
 */
package be.syvirex.m.ads

class BidPurchaseIntentionEvent(adId: String) : PurchaseIntentionEvent(adId) {

    override val key: String get() = "bid"

}
