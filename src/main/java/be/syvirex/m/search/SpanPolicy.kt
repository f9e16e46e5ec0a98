/*
 * Decides whether a list item fills a whole grid row instead of one column.
 */
package be.syvirex.m.search

interface SpanPolicy {
	fun isFullSpan(lrpItem: LrpListItem): Boolean
}
