/*
 * Shows a dialog where the user picks whether search results are limited by distance from their
 * current position or from a typed city, and how far. The choice lives in fields that onCreate
 * loads from arguments or saved state, that onSaveInstanceState writes back, and that updateUi
 * pushes into the views once the dialog is shown. Typing in the city field is debounced through a
 * Handler that queues a city-name request. Results come back as an event on the application event
 * bus and fill a dropdown adapter. Confirming hands radius, mode and city to the search
 * controller, first asking for fine location permission when the current position is used.
 */
package be.syvirex.m.fragments.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import be.syvirex.m.Logger;
import be.syvirex.m.PermissionsUtils;
import be.syvirex.m.R;
import be.syvirex.m.network.requests.AutoCompleteCityNameRequest;
import be.syvirex.m.network.requests.AutoCompleteCityNameRequest.Prediction;
import be.syvirex.m.search.SearchParams;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.utils.LocationProvider;

public class RefineLocationDialogFragment extends DialogFragment implements
		SeekBar.OnSeekBarChangeListener, TextWatcher,
		AdapterView.OnItemClickListener {

	public static final String TRANSACTION_TAG = "location_fragment";
    public static final String SEARCH_SESSION_ID = "search_session_id";
	public static final String IS_RADIUS_AROUND_CITY = "is_radius_around_city";
	public static final String CITY_NAME = "city_name";
    public static final String COUNTRIES = "countries";
	public static final String RADIUS = "radius";
	public static final String LOCATION_TERMS = "location_terms";
	/**
	 * Minimum number of typed characters before the field counts as enough to filter and a request
	 * is scheduled.
	 */
	private static final int AUTOCOMPLETION_THRESHOLD = 3;
	private static final int DELAY_BEFORE_START_AUTOCOMPLETION_MS = 500;

	/**
	 * Message code for the debounced request, also used to remove a pending one before it fires.
	 */
	private static int WHAT_START_AUTOCOMPLETION = 1;

    protected int searchSessionId;

	private boolean isRadiusAroundCity = false;
	private String cityName = "";
	/**
	 * Terms of the prediction the user picked. They are reset to null whenever the city text
	 * changes, so they never describe a different name than cityName.
	 */
	private ArrayList<String> locationTerms;
	/**
	 * Kilometres from 1 to 100. Any value above 100 means no limit, and onCreate maps out-of-range
	 * input to 101.
	 */
	private int radius;
    private ArrayList<SearchRefineCountry.ParcelableCountry> countries;
	private PermissionsUtils permissionsUtils;

	/**
	 * When a message arrives after the debounce delay, any autocomplete request still in the queue
	 * is cancelled and replaced with one for the latest input.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_START_AUTOCOMPLETION) {
				MpApplication.getRequestQueue().cancelAll("autocomplete");
				AutoCompleteCityNameRequest request = getRequest(msg.getData().getString("input"));

				MpApplication.getRequestQueue().add(request);
			}
		}

        // Scopes the request by the search's countries. Null sends an empty code and exactly one
        // country sends its code. Any other count, zero included, sends the localized names
        // resolved from each country's string resource.
        private AutoCompleteCityNameRequest getRequest(String input) {
            AutoCompleteCityNameRequest request;
            if (countries == null) {
                request = new AutoCompleteCityNameRequest(input, "");
            } else if (countries.size() == 1) {
                request = new AutoCompleteCityNameRequest(input, countries.get(0).getCode());
            } else {
                ArrayList<String> countryNames = new ArrayList<>();
                for (SearchRefineCountry.ParcelableCountry country : countries) {
                    countryNames.add(getString(country.getName()));
                }
                request = new AutoCompleteCityNameRequest(input, countryNames);
            }
            return request;
        }
    };

	public static RefineLocationDialogFragment newInstance(int searchSessionId,
			SearchParams searchParams) {
		final RefineLocationDialogFragment fragment = new RefineLocationDialogFragment();
		fragment.setArguments(buildArguments(searchSessionId, searchParams));
		return fragment;
	}

	/**
	 * CITY_NAME and COUNTRIES are only put when the search has them, and LOCATION_TERMS is never
	 * written here, so a fresh dialog starts with null terms. Subclasses call this to add their
	 * own extras.
	 */
	public static Bundle buildArguments(int searchSessionId,
			SearchParams searchParams) {
		final Bundle arguments = new Bundle();
		arguments.putInt(SEARCH_SESSION_ID, searchSessionId);
		arguments.putInt(RADIUS, searchParams.getRadius());
		arguments.putBoolean(IS_RADIUS_AROUND_CITY,
				searchParams.isRadiusAroundCity());
		if (searchParams.getCity() != null) {
			arguments.putString(CITY_NAME, searchParams.getCity()
					.getDescription());
		}
		if (searchParams.getCountries() != null) {
			ArrayList<SearchRefineCountry.ParcelableCountry> countries = new ArrayList<>();
			for (SearchRefineCountry country : searchParams.getCountries()) {
                countries.add(country.asParcelableCountry());
			}

			arguments.putParcelableArrayList(COUNTRIES, countries);
		}

		return arguments;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state, when present, wins over arguments so edits made before a configuration
		// change survive; both bundles use the same keys.
		final Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;
		searchSessionId = arguments.getInt(SEARCH_SESSION_ID);
		isRadiusAroundCity = arguments.getBoolean(IS_RADIUS_AROUND_CITY);
		cityName = arguments.getString(CITY_NAME);
		locationTerms = arguments.getStringArrayList(LOCATION_TERMS);
		// A missing radius defaults to 101, the unlimited value; for example 150 or -5 are also
		// turned into 101 below.
		radius = arguments.getInt(RADIUS, 101);
        countries = arguments.getParcelableArrayList(COUNTRIES);
		if (radius < 0 || radius > 100)
			radius = 101;

		this.permissionsUtils = MpApplication.getPermissionsUtils();
		// Pairs with unregister in onDestroy; until then the onEvent methods receive autocomplete
		// results and location updates.
		MpApplication.getEventBus().register(this);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = inflater.inflate(R.layout.location_dialog, null);

        final SeekBar seekBarRadius = (SeekBar) rootView.findViewById(R.id.radiusBar);
		// Progress 0 to 101 maps to radius 1 to 102 through progress + 1, so the top two positions
		// both read as unlimited. For example, progress 24 gives 25 km and progress 100 gives 101.
		seekBarRadius.setMax(101);
		final AutoCompleteTextView cityNameView = (AutoCompleteTextView) rootView.findViewById(R.id.city_name);
		cityNameView.setThreshold(AUTOCOMPLETION_THRESHOLD);

		cityNameView.setOnItemClickListener(this);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(R.string.locationAndDistance)
            .setView(rootView)
            .setInverseBackgroundForced(true)
            .setCancelable(true)
            .setPositiveButton(getOkButtonText(), null)
            .setNegativeButton(R.string.back, null);

        // Create the AlertDialog object and return it
        final AlertDialog alertDialog = builder.create();

        // Buttons only exist once the dialog is shown, so state is applied and listeners attached
        // here. Attaching the text watcher after updateUi keeps the first setText from touching
        // the terms or scheduling a request.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                updateUi(alertDialog);
                attachListeners(alertDialog, rootView);
            }
        });

		// Any editor action, Enter included, confirms just like the positive button, and returning
		// true consumes it.
		cityNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onPositiveButtonClick();
				return true;
			}
		});

		return alertDialog;
    }

	/**
	 * Subclasses override this to relabel the confirm button.
	 */
	@StringRes
	protected int getOkButtonText() {
		return R.string.ok;
	}

	private void attachListeners(final AlertDialog alertDialog, final View rootView) {
        // Replacing the button's own click listener stops AlertDialog from dismissing by itself,
        // so onPositiveButtonClick can keep the dialog open while permission is asked and dismiss
        // it otherwise.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveButtonClick();
            } });

        final SeekBar seekBarRadius = (SeekBar) rootView.findViewById(R.id.radiusBar);
        seekBarRadius.setOnSeekBarChangeListener(this);
        final RadioButton radioButtonCity = (RadioButton) rootView.findViewById(R.id.radio_button_city);
        radioButtonCity.setOnCheckedChangeListener(new OnCityCheckedListener(rootView));
        final RadioButton radioButtonCurrentLocation = (RadioButton) rootView.findViewById(R.id.radio_button_current_location);
        radioButtonCurrentLocation.setOnCheckedChangeListener(new OnCurrentLocationCheckedListener(rootView));
        final AutoCompleteTextView cityNameView = (AutoCompleteTextView) rootView.findViewById(R.id.city_name);
        cityNameView.addTextChangedListener(this);
        // Tapping the city field or the current-location label checks the matching radio button,
        // which runs the checked listeners below.
        cityNameView.setOnClickListener(new CheckRadioButtonListener(radioButtonCity));
        final View currentLocationView = rootView.findViewById(R.id.current_location_label);
        currentLocationView.setOnClickListener(new CheckRadioButtonListener(radioButtonCurrentLocation));
    }

	/**
	 * Builds the caption as a mode prefix plus a distance. The distance is "25 km" for radius 25,
	 * or the unlimited string for any radius above 100. A null dialog does nothing.
	 */
	public void updateRadiusText(Dialog dialog) {
        if (dialog != null) {
            String atDistance;
            if (isRadiusAroundCity) {
                atDistance = dialog.getContext().getString(R.string.distance_from_city, cityName == null ? "" : cityName);
            } else {
                atDistance = dialog.getContext().getString(R.string.distanceFromYou);
            }

            String distance;
            if (radius > 100) {
                distance = getActivity().getString(R.string.unlimited);
            } else {
                distance = radius + " km";
            }

            final TextView radiusTextView = (TextView) dialog.findViewById(R.id.radiusText);
            radiusTextView.setText(atDistance + distance);
        }
	}

    private void updateUi(Dialog dialog) {
        if (dialog != null) {
            // Asks the provider for a position if none is cached; the later LocationReceivedEvent
            // calls updateUi again.
            boolean hasLastKnownLocation = MpApplication.getLocationProvider().hasLastKnownLocation();
            if (!hasLastKnownLocation) {
                MpApplication.getLocationProvider().requestLastKnownLocation();
            }

            final RadioButton locationButton = (RadioButton) dialog.findViewById(R.id.radio_button_current_location);
            locationButton.setChecked(!isRadiusAroundCity);
            final RadioButton cityButton = (RadioButton) dialog.findViewById(R.id.radio_button_city);
            cityButton.setChecked(isRadiusAroundCity);
            final AutoCompleteTextView cityNameView = (AutoCompleteTextView) dialog.findViewById(R.id.city_name);
            cityNameView.setEnabled(isRadiusAroundCity);
            // Setting the text must not trigger autocompletion
            cityNameView.setThreshold(Integer.MAX_VALUE);
            final ArrayList<String> terms = locationTerms;
            cityNameView.setText(cityName);
            locationTerms = terms;
            cityNameView.setThreshold(AUTOCOMPLETION_THRESHOLD);
            final SeekBar seekBarRadius = (SeekBar) dialog.findViewById(R.id.radiusBar);
            // radius - 1 inverts the progress + 1 mapping in onProgressChanged, which refreshes
            // the caption when the value changes.
            seekBarRadius.setProgress(radius - 1);
            updateRadiusText(dialog);
        }
    }

	/**
	 * In current-location mode without fine location permission, it requests the permission with
	 * code 1 and leaves the dialog open, and onRequestPermissionsResult retries. City mode does
	 * not depend on the permission. Otherwise radius, mode and a City built from cityName and
	 * locationTerms go to the controller in either mode, and the dialog closes.
	 */
	protected void onPositiveButtonClick() {
		final boolean locationPermissionGranted = permissionsUtils.permissionAlreadyGranted(
				getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		if (!isRadiusAroundCity && !locationPermissionGranted) {
			permissionsUtils.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 1);
		} else {
            MpApplication.getSearchController().locationSelected(searchSessionId, radius, isRadiusAroundCity,
                    new SearchParams.City(cityName, locationTerms));
			dismiss();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only a grant retries the confirm step, 250 ms later on the UI thread; a denial leaves
		// the dialog as it is.
		if (permissionsUtils.isPermissionGrantedOnRuntime(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
			MpApplication.runInUiThread(new Runnable() {
				@Override public void run() {
					onPositiveButtonClick();
				}
			}, 250L);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		radius = progress + 1;
		updateRadiusText(getDialog());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every text change updates cityName and drops picked terms. When a suggestion is chosen,
		// its text is inserted first and onItemClick runs afterwards, restoring the terms.
		cityName = s.toString();
		locationTerms = null;

		updateRadiusText(getDialog());

		final AutoCompleteTextView cityNameView = getCityNameView();
		// isPerformingCompletion is true while a chosen suggestion's text is inserted, so picking
		// an item starts no new request. Otherwise the pending message and any queued request are
		// dropped, for example when the text falls below three characters.
		if (cityNameView.enoughToFilter() && !cityNameView.isPerformingCompletion()) {
			startAutoCompletion(s, cityNameView);
		} else {
			MpApplication.getRequestQueue().cancelAll("autocomplete");
			handler.removeMessages(WHAT_START_AUTOCOMPLETION);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Copies the chosen prediction's terms. The logo row would return null from getItem, but
		// it is disabled and cannot be clicked.
		Prediction prediction = (Prediction) parent.getAdapter().getItem(position);
		if (prediction.terms != null)
			locationTerms = new ArrayList<>(prediction.terms);
		else
			locationTerms = null;
	}

	private void startAutoCompletion(CharSequence s, AutoCompleteTextView cityNameView) {
		// Clearing the adapter and the dropdown hides stale suggestions while the new request
		// waits.
		cityNameView.setAdapter((ArrayAdapter<Prediction>)null);
		cityNameView.dismissDropDown();

		Message message = handler.obtainMessage(WHAT_START_AUTOCOMPLETION);
		Bundle data = new Bundle();
		data.putString("input", s.toString());
		message.setData(data);
		// Removing the pending message before sending restarts the 500 ms wait, so only input
		// followed by a pause is requested. Typing "abc" then "abcd" quickly sends only "abcd".
		handler.removeMessages(WHAT_START_AUTOCOMPLETION);
		handler.sendMessageDelayed(message, DELAY_BEFORE_START_AUTOCOMPLETION_MS);
	}

	@Nullable
	private AutoCompleteTextView getCityNameView() {
		final Dialog dialog = getDialog();
		return dialog == null ? null : (AutoCompleteTextView) dialog.findViewById(R.id.city_name);
	}

	/**
	 * Delivered by the event bus. An empty list leaves the current dropdown as it is, and the
	 * event is ignored when no dialog exists.
	 */
	public void onEvent(AutoCompleteCityNameRequest.AutoCompletionCompletedEvent autoCompletionCompletedEvent) {
		final AutoCompleteTextView cityNameView = getCityNameView();
		if (cityNameView != null && !autoCompletionCompletedEvent.getAutoCompletions().isEmpty()) {
			cityNameView.setAdapter(new AutoCompletionsAdapter(getActivity(), autoCompletionCompletedEvent.getAutoCompletions()));
			cityNameView.showDropDown();
		}
	}

	/**
	 * Redraws with the state currently held in the fields once a non-null position arrives.
	 */
	public void onEvent(LocationProvider.LocationReceivedEvent locationReceivedEvent) {
		if (locationReceivedEvent.location != null) {
			updateUi(getDialog());
		}
	}

	/**
	 * Writes under the same keys onCreate reads, including the terms that arguments never carry.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putInt(SEARCH_SESSION_ID, searchSessionId);
		outState.putBoolean(IS_RADIUS_AROUND_CITY, isRadiusAroundCity);
		outState.putString(CITY_NAME, cityName);
		outState.putStringArrayList(LOCATION_TERMS, locationTerms);
		outState.putInt(RADIUS, radius);
        outState.putParcelableArrayList(COUNTRIES, countries);
	}

	@Override
	public void onDestroy() {
		// Drops the pending message so no request is sent after the fragment is gone.
		handler.removeMessages(WHAT_START_AUTOCOMPLETION);
		MpApplication.getEventBus().unregister(this);
		super.onDestroy();
	}

	/**
	 * Any failure starting the location settings screen is logged rather than thrown.
	 */
	private void launchSettingsActivitySilently() {
		try {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} catch (Exception e) {
			Logger.e("TWH", "Cannot launch Android's settings activity", e);
		}
	}

	/**
	 * Lists predictions followed by one extra row using a logo layout. Three predictions give a
	 * count of 4: positions 0 to 2 are text rows and position 3 is the logo. An empty list gives a
	 * count of 0, with no logo row.
	 */
	private static class AutoCompletionsAdapter extends BaseAdapter
			implements Filterable {
		private final static int ITEM_TYPE_AUTOCOMPLETION = 0;
		private static final int ITEM_TYPE_GOOGLE_LOGO = 1;

		private final List<Prediction> autoCompletions;
		private final LayoutInflater inflater;
		/**
		 * Passes the whole list through unchanged, so every prediction is shown whatever is typed;
		 * publishing only refreshes the views. convertResultToString supplies the text put into
		 * the field when a prediction is picked.
		 */
		private Filter filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				filterResults.count = autoCompletions.size();
				filterResults.values = autoCompletions;
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				if (!(resultValue instanceof Prediction)) {
					return "";
				}

				return getCityName((Prediction) resultValue);
			}
		};

		public AutoCompletionsAdapter(Context context, List<Prediction> autoCompletions) {
			this.autoCompletions = autoCompletions;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return autoCompletions.isEmpty() ? 0 : autoCompletions.size() + 1;
		}

		@Override
		public Prediction getItem(int position) {
			return getItemViewType(position) == ITEM_TYPE_GOOGLE_LOGO ? null : autoCompletions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;

			if (getItemViewType(position) == ITEM_TYPE_GOOGLE_LOGO) {
				view = newGoogleLogoView(convertView, parent);
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.suggestion_dropdown_item, parent, false);
				}
				final Prediction item = getItem(position);

				final TextView cityNameView = (TextView) convertView.findViewById(R.id.text_1);
				cityNameView.setText(getCityName(item));

				final TextView countryNameView = (TextView) convertView.findViewById(R.id.text_2);
				countryNameView.setText(getCountryName(item));

				view = convertView;
			}

			return view;
		}

		private View newGoogleLogoView(View convertView, ViewGroup parent) {
			return convertView == null ? inflater.inflate(R.layout.list_item_google_logo, parent, false) : convertView;
		}

		/**
		 * City is the first term. For example, terms [a, b, c] give a; null or empty terms give
		 * "".
		 */
		private String getCityName(Prediction item) {
			return item.terms == null || item.terms.isEmpty() ? "" : item.terms.get(0);
		}

		/**
		 * Country is the last term, but only with at least two terms. For example, [a, b, c] gives
		 * c, while [a] gives "".
		 */
		private String getCountryName(Prediction item) {
			return item.terms == null || item.terms.size() < 2 ? "" :
					item.terms.get(item.terms.size() - 1);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The index just past the predictions is the logo row; every smaller index is a
			// prediction.
			return position == autoCompletions.size() ? ITEM_TYPE_GOOGLE_LOGO : ITEM_TYPE_AUTOCOMPLETION;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == ITEM_TYPE_AUTOCOMPLETION;
		}

		@Override
		public Filter getFilter() {
			return filter;
		}
	}

	/**
	 * Checking city unchecks the other button, switches to city mode, redraws and shows the
	 * keyboard. Uncheck events are ignored.
	 */
	private class OnCityCheckedListener implements CompoundButton.OnCheckedChangeListener {
		private final RadioButton otherButton;
		private final View cityNameView;

		private OnCityCheckedListener(View rootView) {
			this.otherButton = (RadioButton) rootView.findViewById(R.id.radio_button_current_location);
			this.cityNameView = rootView.findViewById(R.id.city_name);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				otherButton.setChecked(false);
				isRadiusAroundCity = true;
				updateUi(getDialog());
				MpApplication.showKeyboard(cityNameView);
			}
		}
	}

	/**
	 * Mirror of the city listener: switches to current-location mode and hides the keyboard.
	 */
	private class OnCurrentLocationCheckedListener implements CompoundButton.OnCheckedChangeListener {
		private final RadioButton otherButton;

		private OnCurrentLocationCheckedListener(View rootView) {
			otherButton = (RadioButton) rootView.findViewById(R.id.radio_button_city);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				otherButton.setChecked(false);
				isRadiusAroundCity = false;
				updateUi(getDialog());
				MpApplication.hideKeyboard(getActivity().getWindow());
			}
		}
	}

	private class CheckRadioButtonListener implements View.OnClickListener {
		protected final RadioButton radioButton;

		private CheckRadioButtonListener(RadioButton radioButton) {
			this.radioButton = radioButton;
		}

		@Override
		public void onClick(View v) {
			radioButton.setChecked(true);
		}
	}
}
