/*
 * Builds the save-search row, which binds no data and has a single button that reports each click
 * to the adapter's listener with the origin "list".
 */
package be.syvirex.m.search

import android.view.View

import be.syvirex.m.R
import be.syvirex.m.core.lists.TwhBaseAdapter

open class SaveSearchViewsHolder(itemView: View, private val clickListener: SearchResultsAdapter2.SearchResultsClickListener) : TwhBaseAdapter.TwhViewHolder<Any>(itemView) {

	private val saveSearchView: View = itemView.findViewById(R.id.button)

	init {
		saveSearchView.setOnClickListener { clickListener.onSaveSearchClick("list") }
	}

	/**
	 * Returns a throwaway placeholder, because the row needs no item data.
	 */
	override fun getItem(position: Int) = Any()

	override fun onBindViews(position: Int) {
	}
}
