/*
 * Treats every list item except a plain listing ad as full-span, so only ads share a grid row.
 */
package be.syvirex.m.search

internal class GridSpanPolicy : SpanPolicy {
	override fun isFullSpan(lrpItem: LrpListItem): Boolean {
		return lrpItem !is LrpListItem.AdItem
	}
}
