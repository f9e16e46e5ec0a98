/*
 * Adds a languages row to a refine container and lets the user pick languages in a multi-choice
 * dialog. init inflates the row, labels it from the search session's current languages and opens a
 * dialog from createDialog on each tap. The dialog edits a copy of the session's language list and
 * passes that copy to the listener only when OK is pressed. LanguagesSelectedListener wraps the
 * caller's listener so the row label is refreshed before the selection is forwarded, and its other
 * callbacks do nothing.
 */
package nl.brisabex.android.uielements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.search.SearchParams;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.datamodel.SearchRefineLanguage;
import nl.brisabex.android.listener.RefineSelectionListener;

import org.jetbrains.annotations.NotNull;

public class RefineLanguagesView {

    private TextView refineLanguagesItemLabelTextView;

	public void init(final Activity activity, final ViewGroup refineAttributeContainer, final int searchSessionId,
				final RefineSelectionListener refineSelectionListener) {

		// Passing the container with attachToRoot false applies its layout params without
		// attaching, so the row is added explicitly further down.
		final View refineSearchAttributeItem = activity.getLayoutInflater()
			.inflate(R.layout.refine_search_attribute_item, refineAttributeContainer, false);
		refineSearchAttributeItem.setId(R.id.refine_language_view);

		TextView itemName = (TextView)refineSearchAttributeItem.findViewById(R.id.itemName);
		itemName.setText(R.string.search_refine_languages);

		refineSearchAttributeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The builder is rebuilt on every tap, so each dialog starts from the session's
				// languages at that moment rather than those seen at init.
				AlertDialog.Builder dialog = createDialog(v.getContext(), searchSessionId,
					new LanguagesSelectedListener(refineSelectionListener));
				dialog.create().show();
			}
		});

		refineLanguagesItemLabelTextView = (TextView)refineSearchAttributeItem.findViewById(R.id.itemValue);

		refineAttributeContainer.addView(refineSearchAttributeItem);

		SearchParams currentSearch = MpApplication.getSearchController().getSearchSession(searchSessionId).searchParams;
		setItemLabelTextInContainer(currentSearch.getLanguages());
	}

	@NotNull
	public static AlertDialog.Builder createDialog(Context context, int searchSessionId, RefineSelectionListener listener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.search_refine_languages);

		dialog.setCancelable(true);

		SearchParams searchParams = MpApplication.getSearchController().getSearchSession(searchSessionId).searchParams;
		// A copy, so ticking boxes leaves the session's list untouched. Cancel simply drops the
		// copy, and OK hands it over.
		ArrayList<SearchRefineLanguage> languages = new ArrayList<SearchRefineLanguage>(searchParams.getLanguages());


		// There is one entry per enum constant in declaration order. Index i in items and
		// checkedItems matches values()[i], which the click handler relies on to map which back to
		// a language.
		String[] items = new String[SearchRefineLanguage.values().length];

		boolean checkedItems[] = new boolean[items.length];

		int i = 0;
		for (SearchRefineLanguage l : SearchRefineLanguage.values()) {
			items[i] = context.getString(l.getDisplayStringId());
			checkedItems[i] = languages.contains(l);
			i++;
		}

		dialog.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {

				SearchRefineLanguage language = SearchRefineLanguage.values()[which];

				if (isChecked) {
					languages.add(language);
				}
				else {
					// remove(Object) drops the first equal element. Each box only toggles, so a
					// language is never in the list twice.
					languages.remove(language);
				}
			}
		});

		dialog.setNegativeButton(R.string.cancel, null);

		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener receives the same list instance the checkbox handler kept editing.
				listener.languagesSelected(languages);
			}
		});


		return dialog;
	}


	private void setItemLabelTextInContainer(List<SearchRefineLanguage> selectedCountries){

		refineLanguagesItemLabelTextView.setText(findTextLabelFrom(selectedCountries));
	}

	private int findTextLabelFrom(List<SearchRefineLanguage> selectedCountries){

		// Only exactly one selection shows that language's name. An empty list, or two or more
		// such as [A, B], falls back to the all-languages string.
		return selectedCountries.size() == 1 ? selectedCountries.get(0).getDisplayStringId()
				: R.string.search_refine_all_languages;
	}

	/**
	 * A non-static inner class, so it can reach the outer row's label TextView.
	 */
	private class LanguagesSelectedListener implements RefineSelectionListener {

		private final RefineSelectionListener delegate;

		private LanguagesSelectedListener(RefineSelectionListener listener) {
			super();

			delegate = listener;
		}


		@Override
		public void moreCategoriesSelected() {
			// ignore
		}

		@Override
		public void priceRangeSelected(Integer fromInt, Integer toInt) {
			// ignore
		}

		@Override
		public void languagesSelected(ArrayList<SearchRefineLanguage> languages) {
			// The label is updated before delegating, so the row already shows the new choice when
			// the caller reacts.
			setItemLabelTextInContainer(languages);

			delegate.languagesSelected(languages);
		}

		@Override
		public void countriesSelected(ArrayList<SearchRefineCountry> countries) {
			// ignore
		}

		@Override
		public void onAttributeValuesSelected(String refineCategoryName, String attributeId, List<String> refineValues) {
			// ignore
		}

		@Override
		public void onLocationRefinementChanged(int newRadius, boolean isAroundCity, String newLocation, List<String> ignoredLocationTerms) {
			// ignore
		}
	}
}
