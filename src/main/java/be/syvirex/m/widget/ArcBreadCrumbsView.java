/*
 * Shows a three-level breadcrumb of afdeling, rubriek and category text views and reports clicks
 * on each to an OnArcClickListener. Non-empty labels get an [X] prefix unless the afdeling level
 * is frozen. An empty label hides its view but keeps its space. The getters return the displayed
 * text, prefix included.
 */
package be.syvirex.m.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.syvirex.m.R;

public class ArcBreadCrumbsView extends LinearLayout implements View.OnClickListener {

    private TextView afdelingView;
    private TextView rubriekView;
    private TextView categoryView;
    private OnArcClickListener clickListener;
    private boolean freezeAfdeling = false;

    public ArcBreadCrumbsView(Context context) {
        super(context);
        init();
    }

    public ArcBreadCrumbsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public ArcBreadCrumbsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_arc_breadcrumbs, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookup starts at the root view, not at this layout, so these ids must be unique in
        // the window for the fields to point at the breadcrumb's own children.
        afdelingView = (TextView) getRootView().findViewById(R.id.afdeling);
        rubriekView = (TextView) getRootView().findViewById(R.id.rubriek);
        categoryView = (TextView) getRootView().findViewById(R.id.category);
    }

    public void setAfdeling(String afdeling) {
        // A frozen afdeling shows its text bare, without the [X] marker.
        if (freezeAfdeling) {
            afdelingView.setText(afdeling);
        } else {
            afdelingView.setText(addCross(afdeling));
        }
        if (TextUtils.isEmpty(afdeling)) {
            // INVISIBLE keeps the empty level's space in the row.
            afdelingView.setVisibility(View.INVISIBLE);
        } else {
            afdelingView.setVisibility(View.VISIBLE);
        }
    }

    public void setRubriek(String rubriek) {
        rubriekView.setText(addCross(rubriek));
        if (TextUtils.isEmpty(rubriek)) {
            rubriekView.setVisibility(View.INVISIBLE);
        } else {
            rubriekView.setVisibility(View.VISIBLE);
        }
    }

    public void setCategory(String category) {
        categoryView.setText(addCross(category));
        if (TextUtils.isEmpty(category)) {
            categoryView.setVisibility(View.INVISIBLE);
        } else {
            categoryView.setVisibility(View.VISIBLE);
        }
    }

    public String getAfdeling() {
        return afdelingView.getText().toString();
    }

    public String getRubriek() {
        return rubriekView.getText().toString();
    }

    public String getCategory() {
        return categoryView.getText().toString();
    }

    private String addCross(String string) {
        // Null or empty input is returned unchanged, so an empty level stays empty and is hidden
        // by its setter.
        return !TextUtils.isEmpty(string) ? "[X] " + string : string;
    }

    public void setOnArcClickListener(OnArcClickListener listener) {
        clickListener = listener;
        if (clickListener == null) {
            setListeners(null);
        } else {
            setListeners(this);
        }
        // Setting a click listener makes a view clickable again, so the frozen state is reapplied
        // afterwards; freezing before or after this call both leave the afdeling unclickable.
        afdelingView.setClickable(!freezeAfdeling);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by the clicked view's id; with no listener set nothing happens.
        if (clickListener != null) {
            switch (v.getId()) {
                case R.id.afdeling: {
                    clickListener.onAfdelingClick();
                    break;
                }
                case R.id.rubriek: {
                    clickListener.onRubriekClick();
                    break;
                }
                case R.id.category: {
                    clickListener.onCategoryClick();
                    break;
                }
            }
        }
    }

    protected void setListeners(View.OnClickListener listener) {
        afdelingView.setOnClickListener(listener);
        rubriekView.setOnClickListener(listener);
        categoryView.setOnClickListener(listener);
    }

    public void setFreezeAfdeling(boolean freeze) {
        // Only clickability changes here; the afdeling text keeps whatever prefix it had until
        // setAfdeling is called again.
        freezeAfdeling = freeze;
        afdelingView.setClickable(!freeze);
    }

    public interface OnArcClickListener {

        void onAfdelingClick();

        void onRubriekClick();

        void onCategoryClick();

    }
}
