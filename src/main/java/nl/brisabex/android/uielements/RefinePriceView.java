/*
 * Adds a price row that serves both as its own click handler and as the listener for a from/to
 * dialog. init sets the first label from lastSearchResult, while each tap builds a fresh dialog
 * from the session looked up by searchSessionId. When values are chosen, onValuesSelected rewrites
 * the label and forwards the range to the refine listener as priceRangeSelected.
 */
package nl.brisabex.android.uielements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.widget.FromToDialogBuilder;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.listener.RefineSelectionListener;

public class RefinePriceView implements View.OnClickListener, FromToDialogBuilder.OnValuesSelectedListener {
	private TextView valueView;
	private Resources resources;
	private RefineSelectionListener refineSelectionListener;
	private int searchSessionId;

	public void init(
			Activity context,
			ViewGroup container,
			SearchSession lastSearchResult,
			RefineSelectionListener refineSelectionListener,
			int searchSessionId) {

		this.refineSelectionListener = refineSelectionListener;
		this.searchSessionId = searchSessionId;
		resources = context.getResources();

		// With a null parent, layout attributes on the layout's root element are not applied.
		View rootView = context.getLayoutInflater().inflate(R.layout.refine_search_attribute_item, null);
		// The tag lets the row be located with findViewWithTag.
		rootView.setTag("price_widget");
		rootView.setOnClickListener(this);

		TextView itemName = (TextView) rootView.findViewById(R.id.itemName);
		itemName.setText(R.string.price);
		valueView = (TextView) rootView.findViewById(R.id.itemValue);
		setValueText(lastSearchResult.searchParams.getFromPrice(), lastSearchResult.searchParams.getToPrice());

		container.addView(rootView);
	}

	@Override
	public void onClick(View view) {
		createDialog(view).show();
	}

	private AlertDialog createDialog(View view) {
		final SearchParams currentSearch =
				MpApplication.getSearchController().getSearchSession(searchSessionId).searchParams;

		// Unset prices arrive as SearchParams.VALUE_NOT_SET and are passed into the dialog as they
		// are.
		int fromValue = currentSearch.getFromPrice();
		int toValue = currentSearch.getToPrice();

		FromToDialogBuilder builder = new FromToDialogBuilder(view.getContext());
		builder.setTitle(resources.getString(R.string.priceFromToText))
				.setFromHint(resources.getString(R.string.priceFrom))
				.setInitialFromValue(fromValue)
				.setToHint(resources.getString(R.string.priceTo))
				.setInitialToValue(toValue)
				.setOnValuesSelectedListener(this);

		return builder.create();
	}

	@Override
	public void onValuesSelected(int from, int to) {
		setValueText(from, to);
		// The ints are autoboxed to the listener's Integer parameters.
		refineSelectionListener.priceRangeSelected(from, to);
	}

	/**
	 * Order matters. The both-unset case comes first, and to == 0 is tested before either
	 * one-sided case, so from 10 with to 0 still reads as free. From unset with to 50 gives the
	 * up-to label with "€ 50", and from 10 with to 50 gives "€10 - € 50".
	 */
	private void setValueText(int from, int to) {

		// Nothing to display
		if (from == SearchParams.VALUE_NOT_SET && to == SearchParams.VALUE_NOT_SET) {

			valueView.setText(R.string.priceRefineLabelAll);

		// Free only
		} else if (to == 0) {

			valueView.setText(R.string.priceRefineLabelFree);

		// Up to a value
		} else if (from == SearchParams.VALUE_NOT_SET) {

			String valueText = resources.getString(R.string.range_refine_label_to);
			valueView.setText(String.format(valueText, "€ " + to));
		}

		// From a value
		else if (to == SearchParams.VALUE_NOT_SET) {

			String valueText = resources.getString(R.string.range_refine_label_from);
			valueView.setText(String.format(valueText, "€ " + from));
		}

		// From-To
		else {
			valueView.setText("€" + from + " - € " + to);
		}
	}

}
