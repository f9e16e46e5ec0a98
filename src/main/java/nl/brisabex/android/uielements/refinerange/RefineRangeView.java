/*
 * Inflates a single row showing a refinement's title and value and adds it to a container. It
 * forwards clicks, the refinement and the number formatter to the presenter, which writes text
 * back through setTitle and setValueText. init must run before any other call, as the root and
 * text views are null until it inflates them.
 */
package nl.brisabex.android.uielements.refinerange;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.api.model.SearchRefinement;
import be.syvirex.m.model.IntegerProperty;

import java.text.NumberFormat;

public class RefineRangeView implements RefineRangeContract.View {
    private RefineRangeContract.Presenter presenter;
    private TextView nameView;
    private TextView valueView;
    private View rootView;

    public void init(Activity activity, ViewGroup container, RefineRangeContract.Presenter presenter) {
        // Assigned before setFormatter runs, because setFormatter passes the integer format
        // straight to the presenter.
        this.presenter = presenter;
        setFormatter(IntegerProperty.INTEGER_FORMAT);
        inflateViews(activity);

        container.addView(rootView);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter field is read when the click happens, so one set later through
                // setPresenter receives it; the clicked view's context is used to build the
                // dialog.
                RefineRangeView.this.presenter.onClick(v.getContext());
            }
        });
    }

    private void inflateViews(Activity activity) {
        rootView = activity.getLayoutInflater().inflate(R.layout.refine_search_attribute_item, null);
        nameView = (TextView) rootView.findViewById(R.id.itemName);
        valueView = (TextView) rootView.findViewById(R.id.itemValue);
    }

    @Override
    public void setTitle(String title) {
        nameView.setText(title);
    }

    @Override
    public void setValueText(String value) {
        valueView.setText(value);
    }

    @Override
    public void setFormatter(NumberFormat formatter) {
        presenter.setFormatter(formatter);
    }

    @Override
    public void setRefinement(int searchSessionId, SearchRefinement refinement) {
        // Tags the row with the refinement id before the presenter fills in its text.
        rootView.setTag(refinement.id);
        presenter.setRefinement(searchSessionId, refinement);
    }

    @Override
    public void setPresenter(RefineRangeContract.Presenter presenter) {
        this.presenter = presenter;
    }
}
