/*
 * Backs the search results list. It maps the session's items through a positions calculator into
 * LrpListItem rows, then chooses a view type and view holder for each row. Listing-ad rows find
 * their Ad through the AdItem's session position. Clicks on those rows are turned back into that
 * session position before they reach the click listener. The row list is built at construction and
 * rebuilt on each onDataSetChanged before the base class is notified.
 */
package be.syvirex.m.search

import android.content.Context
import android.view.ViewGroup

import be.syvirex.m.R
import be.syvirex.m.core.lists.AdViewsHolder2
import be.syvirex.m.core.lists.BaseAdapterWithHeavyViews
import be.syvirex.m.core.lists.TwhBaseAdapter
import be.syvirex.m.util.AdViewsHolder

import nl.brisabex.android.MpApplication
import nl.brisabex.android.datamodel.Ad

open class SearchResultsAdapter2(
	context: Context,
	searchSessionId: Int,
	private val positionsCalculator: PositionsCalculator,
	val clickListener: SearchResultsAdapter2.SearchResultsClickListener
) : BaseAdapterWithHeavyViews(context) {

	/**
	 * Each LrpListItem subclass has its own view type id. getRealItemViewType and
	 * onCreateRealViewHolder must use the same mapping.
	 */
	companion object {
		private const val ITEM_TYPE_AD = 2
		private const val ITEM_TYPE_ADSENSE = 3
		private const val ITEM_TYPE_ADSENSE_WITH_FALLBACK = 4
		private const val ITEM_TYPE_DFP = 5
		private const val ITEM_TYPE_SAVE_SEARCH = 6
		private const val ITEM_TYPE_INLINE_FILTER = 7
	}

	/**
	 * Looked up once by id from the application's search controller, so later session changes are
	 * seen only through this same object.
	 */
	protected val searchSession: SearchSession = MpApplication.getSearchController().getSearchSession(searchSessionId)

	/**
	 * Computed during construction from the open searchSession property. A subclass that overrode
	 * that property would not have initialized it yet at this point.
	 */
	@Suppress("LeakingThis")
	protected var items: List<LrpListItem> = positionsCalculator.calculatePositions(searchSession.items)

	/**
	 * Maps an adapter position to its AdItem and passes the session position on. Any other row
	 * type at that position throws IllegalStateException.
	 */
	private val adClickListener = object : AdViewsHolder2.OnAdClickListener {
		override fun onAdClick(position: Int) {
			val lrpListItem = items[position]
			val adItem = lrpListItem as? LrpListItem.AdItem ?: throw IllegalStateException()
			this@SearchResultsAdapter2.clickListener.onAdClick(adItem.positionInSearchSession)
		}
	}

	interface SearchResultsClickListener {
		fun onAdClick(position: Int)
		fun onSaveSearchClick(startedFrom: String)
		fun onRefineSearchClick()
	}

	/**
	 * Inner, so it always reads the adapter's current items list and searchSession when it
	 * resolves a row's Ad.
	 */
	protected open inner class SearchResultsAdViewsHolder(adViewsHolder: AdViewsHolder) : AdViewsHolder2(adViewsHolder) {
		override fun getItem(position: Int): Ad {
			val lrpListItem = items[position]
			val adItem = lrpListItem as? LrpListItem.AdItem ?: throw IllegalStateException()
			return searchSession.getItem(adItem.positionInSearchSession) as Ad
		}

		override fun getOnAdClickListener(): AdViewsHolder2.OnAdClickListener {
			return adClickListener
		}
	}

	override fun getRealItemViewType(position: Int): Int {
		// The when is exhaustive over the sealed class, so adding an LrpListItem subclass forces a
		// new branch here.
		return when (items[position]) {
			is LrpListItem.AdItem -> ITEM_TYPE_AD
			is LrpListItem.AdSenseItem -> ITEM_TYPE_ADSENSE
			is LrpListItem.AdSenseWithFallbackItem -> ITEM_TYPE_ADSENSE_WITH_FALLBACK
			is LrpListItem.DfpItem -> ITEM_TYPE_DFP
			is LrpListItem.SaveSearchItem -> ITEM_TYPE_SAVE_SEARCH
			is LrpListItem.InlineFilterItem -> ITEM_TYPE_INLINE_FILTER
		}
	}

	override fun <T : TwhBaseAdapter.TwhViewHolder<out Any>> onCreateRealViewHolder(parent: ViewGroup, viewType: Int): T {
		// An unknown viewType throws. The unchecked cast to T depends on the caller expecting the
		// holder type for that view type.
		return when (viewType) {
			ITEM_TYPE_AD -> newAdViewsHolder(parent)
			ITEM_TYPE_ADSENSE -> newAdSenseViewsHolder(parent)
			ITEM_TYPE_ADSENSE_WITH_FALLBACK -> newAdSenseWithFallbackViewsHolder(parent)
			ITEM_TYPE_DFP -> newDfpViewsHolder(parent)
			ITEM_TYPE_SAVE_SEARCH -> newSaveSearchViewsHolder(parent)
			ITEM_TYPE_INLINE_FILTER -> newInlineFilterViewsHolder(parent)
			else -> throw RuntimeException()
		} as T
	}

	override fun onDataSetChanged() {
		// Must run before super.onDataSetChanged, so that counts and view types read from the base
		// class already see the new rows.
		items = positionsCalculator.calculatePositions(searchSession.items)
		super.onDataSetChanged()
	}

	// Pagination is not handled by this adapter.
	override fun hasNextPage(): Boolean = false

	override fun loadNextPage() {}

	/**
	 * Counts computed rows, including filter, save-search and ad-slot rows, not the session's
	 * listing count.
	 */
	override fun getRealCount(): Int = items.size

	/**
	 * The holder factories are open so that subclasses can swap layouts or holder classes per row
	 * type.
	 */
	protected open fun newInlineFilterViewsHolder(parent: ViewGroup): TwhBaseAdapter.TwhViewHolder<Any> {
		val view = layoutInflater.inflate(R.layout.inline_filter_list_item, parent, false)
		return InlineFilterViewsHolder(view, clickListener)
	}

	protected open fun newAdViewsHolder(parent: ViewGroup): TwhBaseAdapter.TwhViewHolder<Ad> {
		val view = layoutInflater.inflate(R.layout.ad_list_item, parent, false)
		return SearchResultsAdViewsHolder(AdViewsHolder(view))
	}

	protected open fun newSaveSearchViewsHolder(parent: ViewGroup): TwhBaseAdapter.TwhViewHolder<Any> {
		val view = layoutInflater.inflate(R.layout.save_search_list_item, parent, false)
		return SaveSearchViewsHolder(view, clickListener)
	}

	protected open fun newAdSenseWithFallbackViewsHolder(parent: ViewGroup): TwhBaseAdapter.TwhViewHolder<Any> {
		val view = layoutInflater.inflate(R.layout.adsense_with_fallback_list_item, parent, false)
		return AdSenseWithFallbackViewsHolder(view, searchSession)
	}

	protected open fun newDfpViewsHolder(parent: ViewGroup): TwhBaseAdapter.TwhViewHolder<Any> {
		val view = layoutInflater.inflate(R.layout.dfp_list_item, parent, false)
		return DfpViewsHolder(view, searchSession)
	}

	protected open fun newAdSenseViewsHolder(parent: ViewGroup): TwhBaseAdapter.TwhViewHolder<Any> {
		val view = layoutInflater.inflate(R.layout.adsense_list_item, parent, false)
		return AdSenseViewsHolder2(view, searchSession)
	}
}
