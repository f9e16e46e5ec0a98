/*
 * Backs one range refinement row. It reads the current lower and upper bounds from the search
 * session's parameters and shows them as a summary on the view. When the row is clicked it opens a
 * from/to dialog, and it reports the chosen bounds back to the search controller. The lower bound
 * is stored under the refinement id and the upper under the id plus "__tot". setRefinement must
 * run before onClick or onValuesSelected, since both use the refinement and session id it stores.
 */
package nl.brisabex.android.uielements.refinerange;

import android.app.AlertDialog;
import android.content.Context;

import be.syvirex.m.R;
import be.syvirex.m.api.model.SearchRefinement;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.widget.FromToDialogBuilder;

import java.text.NumberFormat;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Presenter implements RefineRangeContract.Presenter,
        FromToDialogBuilder.OnValuesSelectedListener {

    @NotNull private final Context context;
    @NotNull private final RefineRangeContract.View view;
    /**
     * Optional; when null, values are shown with String.valueOf instead.
     */
    @Nullable private NumberFormat formatter;

    private int searchSessionId;
    /**
     * Null until setRefinement stores it.
     */
    private SearchRefinement refinement;

    public Presenter(@NotNull RefineRangeContract.View view, @NotNull Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void onClick(Context context) {
        createDialog(context).show();
    }

    @Override
    public void setRefinement(int searchSessionId, SearchRefinement refinement) {
        this.searchSessionId = searchSessionId;
        this.refinement = refinement;
        int fromValue = getRefinementValue(refinement.id);
        int toValue = getRefinementValue(refinement.id + "__tot");

        view.setTitle(refinement.title);
        view.setValueText(getValueText(fromValue, toValue));
    }

    private AlertDialog createDialog(Context context) {
        // Bounds are re-read from the session on each click, so the dialog starts from the current
        // parameters rather than those seen at setRefinement.
        int fromValue = getRefinementValue(refinement.id);
        int toValue = getRefinementValue(refinement.id + "__tot");

        FromToDialogBuilder builder = new FromToDialogBuilder(context);
        builder
                .setTitle(refinement.title)
                .setFromHint(context.getString(R.string.range_from))
                .setInitialFromValue(fromValue)
                .setToHint(context.getString(R.string.range_to))
                .setInitialToValue(toValue)
                .setOnValuesSelectedListener(this);

        return builder.create();
    }

    private int getRefinementValue(String id) {
        // Looks the session up again by id on every call, through the application-wide search
        // controller.
        SearchSession searchSession = MpApplication.getSearchController().getSearchSession(searchSessionId);
        return searchSession.searchParams.getFirstRefinementValueAsInt(id);
    }

    private String getValueText(int fromValue, int toValue) {
        String valueText;
        // Four cases: neither bound set gives the "all" label; only a lower bound of 100 fills the
        // "from" format with "100"; only an upper bound fills the "to" format; both set give "100
        // - 500".
        if (fromValue == SearchParams.VALUE_NOT_SET && toValue == SearchParams.VALUE_NOT_SET) {
            valueText = context.getString(R.string.range_refine_label_all);
        } else {
            String fromStr = formatted(fromValue);
            String toStr = formatted(toValue);
            if (toValue == SearchParams.VALUE_NOT_SET) {
                String valueTextFmt = context.getString(R.string.range_refine_label_from);
                valueText = String.format(valueTextFmt, fromStr);
            } else if (fromValue == SearchParams.VALUE_NOT_SET) {
                String valueTextFmt = context.getString(R.string.range_refine_label_to);
                valueText = String.format(valueTextFmt, toStr);
            } else {
                valueText = fromStr + " - " + toStr;
            }
        }
        return valueText;
    }

    private String formatted(int value) {
        return formatter == null ? String.valueOf(value) : formatter.format(value);
    }

    @Override
    public void setFormatter(@Nullable NumberFormat formatter) {
        this.formatter = formatter;
    }

    @Override
    public void onValuesSelected(int fromValue, int toValue) {
        // sanity checks
        if (fromValue != SearchParams.VALUE_NOT_SET &&
                toValue != SearchParams.VALUE_NOT_SET && fromValue > toValue) {
            // Reversed bounds are swapped, so 500 and 100 become 100 and 500; an unset bound is
            // never swapped, so a lone bound keeps its side.
            int tmp = fromValue;
            fromValue = toValue;
            toValue = tmp;
        }

        // The summary comes from the selected values directly, not from the session, and is shown
        // before the controller is told.
        view.setValueText(getValueText(fromValue, toValue));

        MpApplication.getSearchController().fromToAttributeSelected(refinement.id, fromValue, toValue, searchSessionId);
    }
}
