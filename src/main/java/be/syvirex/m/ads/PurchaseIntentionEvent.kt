/*
 * Sealed base for ad-linked purchase-intention events, each with a key.
 */
package be.syvirex.m.ads

sealed class PurchaseIntentionEvent(val adId: String) {
    abstract val key: String
}
