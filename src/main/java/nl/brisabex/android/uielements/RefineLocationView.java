/*
 * Adds a location-and-distance row to a refine container and opens RefineLocationDialogFragment
 * when it is tapped. init stores the activity, session id and listener in fields, and the click
 * listener reads them later, so init must run before any tap. The row's label is computed once in
 * init from the session's radius and city settings.
 */
package nl.brisabex.android.uielements;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.ShBaseActivity;
import be.syvirex.m.fragments.dialogs.RefineLocationDialogFragment;
import be.syvirex.m.search.SearchParams;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.listener.RefineSelectionListener;

public class RefineLocationView {
	private ShBaseActivity activity;
	private Resources resources;
	private TextView refineCountriesItemLabelTextView;
	private int searchSessionId;
	private RefineSelectionListener refineSelectionListener;

	public void init(final ShBaseActivity activity, final ViewGroup refineAttributeContainer, final int searchSessionId,
	                 final RefineSelectionListener refineSelectionListener) {

		this.activity = activity;
		this.searchSessionId = searchSessionId;
		this.refineSelectionListener = refineSelectionListener;
		this.resources = activity.getResources();

		final View refineSearchAttributeItem = activity.getLayoutInflater()
				.inflate(R.layout.refine_search_attribute_item, refineAttributeContainer, false);
		refineSearchAttributeItem.setId(R.id.refine_location_view);

		TextView itemName = (TextView) refineSearchAttributeItem.findViewById(R.id.itemName);
		itemName.setText(R.string.locationAndDistance);

		refineSearchAttributeItem.setOnClickListener(onLocationClickListener);

		refineCountriesItemLabelTextView = (TextView) refineSearchAttributeItem.findViewById(R.id.itemValue);

		refineAttributeContainer.addView(refineSearchAttributeItem);

		// Set value
		SearchParams currentSearch = MpApplication.getSearchController().getSearchSession(searchSessionId).searchParams;
		refineCountriesItemLabelTextView.setText(getLocationString(currentSearch));
	}

	/**
	 * Created when the object is constructed, before init, but it reads searchSessionId and
	 * activity only when clicked.
	 */
	View.OnClickListener onLocationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Read at click time so the dialog starts from the latest search parameters, not those
			// at init.
			final SearchParams currentSearch = MpApplication.getSearchController().getSearchSession(searchSessionId).searchParams;
			RefineLocationDialogFragment refineLocationDialogFragment = RefineLocationDialogFragment
					.newInstance(searchSessionId, currentSearch);
			// The fragment is shown through the support fragment manager under the tag
			// "location_fragment".
			refineLocationDialogFragment.show(activity.getSupportFragmentManager(), "location_fragment");
		}
	};

	private String getLocationString(SearchParams searchParams) {
		String stringValue;
		// Radius 0 to 100 inclusive shows a distance. For example, 25 around a city gives the city
		// text followed by "25 km". A negative radius or one above 100, such as 150, shows the
		// unlimited string.
		if (searchParams.getRadius() >= 0 && searchParams.getRadius() < 101) {
			String newLocationDescription = searchParams.isRadiusAroundCity() ?
					resources.getString(R.string.distance_from_city, searchParams.getCity().getDescription()) :
					resources.getString(R.string.distanceFromYou);
			String radius = searchParams.getRadius() + " km";
			// No separator is inserted between the description and the radius text.
			stringValue = newLocationDescription + radius;
		} else {
			stringValue = resources.getString(R.string.unlimited);
		}

		return stringValue;
	}
}
