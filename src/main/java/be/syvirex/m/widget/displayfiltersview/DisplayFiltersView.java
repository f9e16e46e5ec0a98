/*
 * Shows a saved search's display filters as chips that wrap across lines through MultilineLayout.
 * setDisplayFilters rebuilds the whole set on each call, making one ChipView per filter with the
 * filter's toString as its label.
 */
package be.syvirex.m.widget.displayfiltersview;

import android.content.Context;
import android.util.AttributeSet;

import be.syvirex.m.model.MySavedSearch;
import be.syvirex.m.widget.ChipView;
import be.syvirex.m.widget.MultilineLayout;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A view with 'chips' for each display filter in {@link MySavedSearch}.
 *
 */
public class DisplayFiltersView extends MultilineLayout {

    public DisplayFiltersView(Context context) {
        super(context);
    }

    public DisplayFiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayFiltersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDisplayFilters(@NotNull List<MySavedSearch.DisplayFilter> displayFilters) {
        // Clearing first makes repeated calls replace the chips rather than append to them. An
        // empty list leaves the view with no chips.
        removeAllViews();
        for (MySavedSearch.DisplayFilter displayFilter : displayFilters) {
            ChipView chipView = new ChipView(getContext());
            chipView.setText(displayFilter.toString());
            addView(chipView);
        }
    }
}
