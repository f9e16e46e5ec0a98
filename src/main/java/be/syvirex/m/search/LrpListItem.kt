/*
 * Lists each kind of row in the search results list. A listing ad is equal to another only when
 * both point at the same position in the search session. Every other kind is equal to any instance
 * of the same class.
 */
package be.syvirex.m.search

sealed class LrpListItem {
	class AdItem(val positionInSearchSession: Int) : LrpListItem() {
		override fun equals(other: Any?) = (other as? AdItem)?.positionInSearchSession == positionInSearchSession
		/**
		 * Hashes by session position so the hash agrees with the position-based equals above.
		 */
		override fun hashCode() = positionInSearchSession
	}
	class AdSenseWithFallbackItem : LrpListItem()
	class AdSenseItem : LrpListItem()
	class DfpItem : LrpListItem()
	class SaveSearchItem : LrpListItem()
	class InlineFilterItem : LrpListItem()

	override fun equals(other: Any?): Boolean {
		other ?: return false
		/**
		 * Comparing runtime classes makes, for example, any two SaveSearchItem instances equal.
		 */
		return this::class.java == other::class.java
	}
	override fun hashCode(): Int {
		return this::class.java.hashCode()
	}
}
