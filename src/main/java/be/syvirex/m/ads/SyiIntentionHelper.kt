/*
 * Declares putting a sell intention and a Boolean get-and-remove read.
 */
package be.syvirex.m.ads

interface SyiIntentionHelper {
    fun putSellIntention()
    fun getAndRemove(): Boolean
}
