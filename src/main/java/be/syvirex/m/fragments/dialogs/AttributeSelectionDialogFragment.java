/*
 * Shows a multi-choice list of one search refinement's options and, on OK, reports the checked
 * option values to the search controller for a given search session. The session-based newInstance
 * looks up the refinement and its current values, then the second newInstance packs the
 * refinement, values and session id into arguments. onCreateDialog reads them back, pre-checks the
 * options whose value is already selected, and maps checked list positions back to option values
 * when OK is pressed. Back or cancel reports nothing.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;

import be.syvirex.m.R;
import be.syvirex.m.api.model.SearchRefinement;
import be.syvirex.m.search.SearchSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.ValuePair;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog to allow the user to select attributes (e.g. type, fuel, etc.)
 */
public class AttributeSelectionDialogFragment extends DialogFragment {

    public static final String TRANSACTION_TAG = "attribute_selection_fragment";

    public static final String REFINEMENT = "attributes";
    public static final String SELECTED_VALUES = "current_selection";
    public static final String SEARCH_SESSION_ID = "search_session_id";

    public static AttributeSelectionDialogFragment newInstance(SearchSession searchSession, String refinementId) {
        List<String> selectedValues = null;
        Map<String, ArrayList<String>> refinementsFromSession = searchSession.searchParams.getRefinements();
        // Resolves the refinement by key, then reads its current values from the session's
        // refinements under refinement.id. If either lookup fails, the dialog starts with nothing
        // checked, and a missing refinement is passed on as null.
        SearchRefinement refinement = searchSession.getRefinementByKey(refinementId);

        if (refinementsFromSession != null && refinement != null) {
            selectedValues = refinementsFromSession.get(refinement.id);
        }

        if (selectedValues == null) {
            selectedValues = Collections.emptyList();
        }

        return newInstance(selectedValues,
                refinement,
                searchSession.getId());
    }

    /**
     * Creates a new AttributeSelectionDialogFragment.
     *
     * @param selectedValues The values that are currently selected (e.g. type=53).
     * @param refinement     The refinement we're letting the user pick.
     * @param searchSessionId The id of the search session the selection applies to.
     */
    public static AttributeSelectionDialogFragment newInstance(@NotNull List<String> selectedValues,
                                                               SearchRefinement refinement,
                                                               int searchSessionId) {
        AttributeSelectionDialogFragment d = new AttributeSelectionDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(REFINEMENT, refinement);
        // Copied into an ArrayList because the bundle stores string lists as ArrayList.
        args.putStringArrayList(SELECTED_VALUES, new ArrayList<>(selectedValues));
        args.putInt(SEARCH_SESSION_ID, searchSessionId);
        d.setArguments(args);
        return d;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        final SearchRefinement refinement = getArguments().getParcelable(REFINEMENT);
        // A null refinement yields a bare dialog with only a Back button.
        if (refinement == null) {
            return new AlertDialog.Builder(activity)
                    .setCancelable(true)
                    .setNegativeButton(R.string.back, null)
                    .create();
        }
        final int searchSessionId = getArguments().getInt(SEARCH_SESSION_ID);

        ArrayList<String> selectedValues = new ArrayList<>();
        // Pre-selection comes from the arguments only on first creation; a recreated dialog starts
        // from an empty list here.
        if (savedInstanceState == null && getArguments().getStringArrayList(SELECTED_VALUES) != null) {
            selectedValues = getArguments().getStringArrayList(SELECTED_VALUES);
        }

        ArrayList<String> displayValues = new ArrayList<>();
        // Titles and checked flags are built in refinement.options order, so a list position is
        // also the option index the OK handler uses.
        boolean[] selectionArray = new boolean[refinement.options.size()];

        int index = 0;
        for (ValuePair o : refinement.options) {
            displayValues.add(o.title);
            selectionArray[index] = selectedValues.contains(o.value);
            index++;
        }

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog instanceof AlertDialog) {
                    // The checked-positions array can hold entries whose value is false after
                    // unchecking, hence the valueAt test. Example: with options a, b and c,
                    // checking a and c and then unchecking a leaves {0: false, 2: true}, which
                    // yields only c's value.
                    SparseBooleanArray checkedItems = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
                    ArrayList<String> selectedValues = new ArrayList<>();
                    for (int index = 0; index < checkedItems.size(); index++) {
                        if (checkedItems.valueAt(index)) {
                            int checkedValuePosition = checkedItems.keyAt(index);
                            selectedValues.add(refinement.options.get(checkedValuePosition).value);
                        }
                    }

                    // Sent even when nothing is checked, as an empty list, together with the
                    // session id taken from the arguments.
                    MpApplication.getSearchController().attributesSelected(
                            refinement.id,
                            selectedValues,
                            searchSessionId);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(refinement.title)
                .setInverseBackgroundForced(true)
                .setCancelable(true)
                .setNegativeButton(R.string.back, null)
                .setPositiveButton(R.string.ok, okListener)
                .setMultiChoiceItems(displayValues.toArray(new String[0]),
                        selectionArray,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            }
                        });

        return builder.create();
    }

}
