/*
 * Variant of the location dialog that also records a sort order. The order travels as its enum
 * ordinal in the arguments and is restored in onCreate. It is written into the search session's
 * params just before the inherited confirm logic runs.
 */
package be.syvirex.m.fragments.dialogs;

import android.os.Bundle;

import be.syvirex.m.R;
import be.syvirex.m.search.SearchParams;

import nl.brisabex.android.MpApplication;

public class SelectLocationForSortingDialogFragment extends RefineLocationDialogFragment {
	public static final String TRANSACTION_TAG = "sort_location_fragment";

	public static final String EXTRA_SORT_ORDER = "sort_order";

	private SearchParams.SortOrder sortOrder;

	/**
	 * Always throws, so instances come from the overload that takes a sort order.
	 */
	public static SelectLocationForSortingDialogFragment newInstance(int searchSessionId,
			SearchParams searchParams) {
		throw new UnsupportedOperationException();
	}

	public static SelectLocationForSortingDialogFragment newInstance(int searchSessionId,
			SearchParams searchParams, SearchParams.SortOrder sortOrder) {
		final SelectLocationForSortingDialogFragment fragment = new SelectLocationForSortingDialogFragment();
		Bundle arguments = buildArguments(searchSessionId, searchParams);
		arguments.putInt(EXTRA_SORT_ORDER, sortOrder.ordinal());
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra reads as -1 and fails fast; any other value is used as an index into the
		// enum's values.
		final int sortOrderId = getArguments().getInt(EXTRA_SORT_ORDER, -1);
		if (sortOrderId == -1) {
			throw new IllegalArgumentException("No sort order in arguments");
		}

		sortOrder = SearchParams.SortOrder.values()[sortOrderId];
	}

	@Override
	protected void onPositiveButtonClick() {
		// Set before super, so the order is stored even when super only requests permission and
		// keeps the dialog open.
		final SearchParams searchParams = MpApplication.getSearchController().getSearchSession(searchSessionId).searchParams;
		searchParams.setSortOrder(sortOrder);

		super.onPositiveButtonClick();
	}

	@Override
	protected int getOkButtonText() {
		return R.string.sort;
	}
}
