/*
 * Builds the inline filter row, which binds no data and has a single button that reports each
 * click to the adapter's listener as a refine-search request.
 */
package be.syvirex.m.search

import android.view.View

import be.syvirex.m.R
import be.syvirex.m.core.lists.TwhBaseAdapter

open class InlineFilterViewsHolder(itemView: View, private val clickListener: SearchResultsAdapter2.SearchResultsClickListener) : TwhBaseAdapter.TwhViewHolder<Any>(itemView) {

	private val filterView: View = itemView.findViewById(R.id.button)

	init {
		filterView.setOnClickListener { clickListener.onRefineSearchClick() }
	}

	/**
	 * Returns a throwaway placeholder, because the row shows nothing that depends on its position.
	 */
	override fun getItem(position: Int) = Any()

	override fun onBindViews(position: Int) {
	}
}
