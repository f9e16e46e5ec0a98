/*
 * Builds refinement rows for a search session into a container. Year and range refinements get
 * their own views driven by a Presenter, while every other titled refinement gets an inflated
 * label and value row that opens an attribute selection dialog when clicked. Nothing is added when
 * the category level is ROOT or the session has no refinements. A row's value text comes from the
 * values selected for that refinement id, falling back to the "all" string.
 */
package nl.brisabex.android.uielements;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.api.model.SearchRefinement;
import be.syvirex.m.fragments.dialogs.AttributeSelectionDialogFragment;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchSession;

import java.util.ArrayList;
import java.util.Map;

import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.uielements.refinerange.Presenter;
import nl.brisabex.android.uielements.refinerange.RefineRangeView;
import nl.brisabex.android.utils.SearchAttributeCache;

public class RefineAttributesView {

    /**
     * Overwritten for each generic row, so after init it points at the value view of the last such
     * row.
     */
    private TextView valueView;

    /**
     * Method to init all the attributes from a given search session. Uses the container to place the views.
     *
     * @param activity
     * @param container
     * @param searchSession
     */
    public void init(final FragmentActivity activity, final ViewGroup container, final SearchSession searchSession)  {

        final LayoutInflater inflater = activity.getLayoutInflater();

        final CategoryLevel currentCategoryLevel = searchSession.searchParams.getCategoryLevel();
        // At the root level, or with no refinements, the container is left untouched.
        if (currentCategoryLevel.getLevel() == CategoryLevel.Level.ROOT || searchSession.getRefinements().isEmpty()) {
            //dont show anything.
            return;
        }

        final SearchParams params = searchSession.searchParams;
        // Selected values keyed by refinement id; ids with nothing selected have no entry and get
        // null.
        final Map<String, ArrayList<String>> attributes = params.getRefinements();
        for (final SearchRefinement refinement : searchSession.getRefinements()) {

            final String name = refinement.title;
            // Refinements without a title are skipped whatever their type.
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            //calculate year dropdown
            if ("year".equals(refinement.getType())) {
                final RefineYearView refineYearView = new RefineYearView();
                // The Presenter gets the application context and the year view gets the session
                // id, so the view and the session stay linked through that id.
                refineYearView.init(activity, container, new Presenter(refineYearView, activity.getApplicationContext()));
                //set the refinement data
                refineYearView.setRefinement(searchSession.getId(), refinement);
            } else if ("range".equals(refinement.getType())) {
                final RefineRangeView refineRangeView = new RefineRangeView();
                refineRangeView.init(activity, container, new Presenter(refineRangeView, activity.getApplicationContext()));
                refineRangeView.setRefinement(searchSession.getId(), refinement);
            } else {

                // Inflated without a parent; the row receives layout params only when it is added
                // to the container at the end of this branch.
                final View refineAttributesView = inflater.inflate(R.layout.refine_search_attribute_item, null);
                valueView = (TextView) refineAttributesView.findViewById(R.id.itemValue);
                // The refinement id in the tag lets other code match this value view to its
                // refinement.
                valueView.setTag(refinement.id);
                final TextView labelView = (TextView) refineAttributesView.findViewById(R.id.itemName);
                labelView.setText(name);

                final ArrayList<String> selectedAttributes = attributes.get(refinement.id);
                final CharSequence selectedAttributesText = SearchAttributeCache.getAttributeValueDisplayString(refinement,
                        selectedAttributes);
                // An empty display string means nothing is selected, so the row reads "all".
                if (TextUtils.isEmpty(selectedAttributesText)) {
                    valueView.setText(activity.getString(R.string.all));
                } else {
                    valueView.setText(selectedAttributesText);
                }
                refineAttributesView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        // The dialog receives the session and refinement id, so any choice made
                        // there is tied to this exact refinement.
                        final AttributeSelectionDialogFragment attributesDialog = AttributeSelectionDialogFragment
                                .newInstance(searchSession, refinement.id);
                        attributesDialog.show(activity.getSupportFragmentManager(), "attribute_selection_fragment");
                    }
                });
                container.addView(refineAttributesView);
            }
        }
    }
}
