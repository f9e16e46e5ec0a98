/*
 * Wraps another positions calculator and reorders its output for a grid of numberOfColumns
 * columns, so that full-span items are not left after a partly filled row. It walks the remaining
 * items in windows of numberOfColumns. A full-span item found in the window is emitted at once;
 * otherwise the whole window is emitted as one row.
 */
package be.syvirex.m.search

import java.util.LinkedList

import nl.brisabex.android.datamodel.Ad

class NoGapsGridPositionsCalculator(
	private val numberOfColumns: Int,
	private val spanPolicy: SpanPolicy,
	private val positionsCalculator: PositionsCalculator
) : PositionsCalculator() {

	override fun calculatePositions(ads: List<Ad>?): List<LrpListItem> {
		val initialOrder = positionsCalculator.calculatePositions(ads)
		return reorderItems(initialOrder)
	}

	/**
	 * With 2 columns and [A, F, B, C], where only F is full-span, F is emitted first, then window
	 * [A, B], then [C], giving [F, A, B, C]. Non-full-span items keep their relative order.
	 */
	private fun reorderItems(items: List<LrpListItem>): List<LrpListItem> {
		val itemsToReorder = LinkedList<LrpListItem>(items)
		val result = LinkedList<LrpListItem>()
		while (itemsToReorder.isNotEmpty()) {
			val nextFullSpanItemInWindowIndex = nextFullSpanItemInWindowIndex(itemsToReorder)
			if (nextFullSpanItemInWindowIndex == null) {
				moveWindow(itemsToReorder, result)
				continue
			}
			val removedItem = itemsToReorder.removeAt(nextFullSpanItemInWindowIndex)
			result.add(removedItem)
		}
		return result
	}

	private fun nextFullSpanItemInWindowIndex(items: List<LrpListItem>): Int? {
		val lastIndex = Math.min(numberOfColumns, items.size)
		return items.subList(0, lastIndex)
			.withIndex()
			.firstOrNull { spanPolicy.isFullSpan(it.value) }
			?.index
	}

	private fun moveWindow(items: MutableList<LrpListItem>, destination: MutableList<LrpListItem>) {
		repeat(Math.min(numberOfColumns, items.size)) {
			destination.add(items.removeAt(0))
		}
	}
}
