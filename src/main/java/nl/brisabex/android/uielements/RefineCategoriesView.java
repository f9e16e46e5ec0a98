package nl.brisabex.android.uielements;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.search.SearchSession;

import nl.brisabex.android.listener.RefineSelectionListener;

/**
 * A single row showing the most detailed selected category. A tap is passed to the listener.
 */
public class RefineCategoriesView {

    private TextView valueView;
    private Activity activity;
    private RefineSelectionListener refineSelectionListener;

    /**
     * Method to init the categories from a given search session. Uses the container to place the views.
     *
     * @param activity
     * @param container
     * @param searchSession
     * @param refineSelectionListener
     */
    public void init(final Activity activity, final ViewGroup container, final SearchSession searchSession,
                     final RefineSelectionListener refineSelectionListener) {
        // The activity is kept because refreshUi needs it for the fallback string. init must run
        // before any refreshUi call.
        this.activity = activity;
        this.refineSelectionListener = refineSelectionListener;
        final LayoutInflater inflater = activity.getLayoutInflater();

        final View refineAttributesView = inflater.inflate(R.layout.refine_search_attribute_item, null);

        final TextView labelView = (TextView) refineAttributesView.findViewById(R.id.itemName);
        valueView = (TextView) refineAttributesView.findViewById(R.id.itemValue);

        labelView.setText(R.string.refine_by_arc_label);

        // valueView must already be assigned here, or refreshUi fails on a null view.
        refreshUi(searchSession);

        refineAttributesView.setOnClickListener(moreCategoriesSelectionListener);

        container.addView(refineAttributesView);
    }

    /**
     * Method to update the ui based on search result data. Shows the most detailed selected category.
     *
     * @param lastSearchResult
     */
    public void refreshUi(final SearchSession lastSearchResult) {

        final String mostDetailedCategory = lastSearchResult.searchParams.getMostDetailedCategory();
        // A null or empty category shows the browse-all text.
        final String valueText = TextUtils.isEmpty(mostDetailedCategory) ? activity.getString(R.string.browseAllAfdelingen) : mostDetailedCategory;
        valueView.setText(valueText);
    }

    /**
     * Listener to handle a click on the more categories button
     */
    private final View.OnClickListener moreCategoriesSelectionListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // With no listener, a tap does nothing.
            if (refineSelectionListener != null) {
                refineSelectionListener.moreCategoriesSelected();
            }
        }
    };

}
