/*
 * Multi-choice picker for ValuePair options with an optional cap on how many can be checked. Once
 * more items are checked than the limit allows, the oldest checked item is unchecked, so the
 * newest choice wins. The title, options, preselected options, limit and a caller tag travel in
 * the arguments. onCreateDialog unpacks them and fills a FIFO of checked positions in list order.
 * OK posts OnOptionsSelectedEvent with the options checked in the ListView; Back or cancelling
 * posts OnOptionsSelectionCanceledEvent. Both events carry the tag, so subscribers can tell which
 * picker answered.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import be.syvirex.m.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.ValuePair;

public class OptionsDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

    /**
     * Checked state for each option; it is passed to the builder and cleared for any item
     * unchecked because of the limit.
     */
    private boolean[] checkedItems;
    /**
     * Positions in the order they were checked, oldest at the head; its size is the current number
     * of checked items.
     */
    private Queue<Integer> checkedPositions;

    private int numberOfSelectedOptionsLimit;

    private List<ValuePair> options;

    private String tag;
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_OPTIONS = "options";
    public static final String EXTRA_SELECTED_OPTIONS = "selected_options";
    public static final String EXTRA_NUMBER_OF_SELECTED_OPTIONS_LIMIT = "max_selected_options_count";
    public static final String EXTRA_TAG = "tag";

    public OptionsDialogFragment() {
        numberOfSelectedOptionsLimit = -1; // when -1, user can select all options.
        checkedPositions = new LinkedList<Integer>();
    }


    public static OptionsDialogFragment newInstance(String title, ArrayList<ValuePair> options,
                                              ArrayList<ValuePair> selectedOptions,
                                              int maxSelectedOptionsCount, String tag) {
        OptionsDialogFragment d = new OptionsDialogFragment();
        Bundle args = new Bundle();

        args.putString(EXTRA_TAG, tag);
        args.putString(EXTRA_TITLE, title);

        args.putParcelableArrayList(EXTRA_OPTIONS, options);
        args.putParcelableArrayList(EXTRA_SELECTED_OPTIONS, selectedOptions);
        args.putInt(EXTRA_NUMBER_OF_SELECTED_OPTIONS_LIMIT, maxSelectedOptionsCount);

        d.setArguments(args);
        return d;
    }

    /**
     * getOptions returns a read-only view that wraps the list given to the constructor.
     */
    public static class OnOptionsSelectedEvent {
        private final String tag;
        private final List<ValuePair> options;

        public OnOptionsSelectedEvent(String tag, List<ValuePair> options) {
            this.tag = tag;
            this.options = options;
        }

        public String getTag() {
            return tag;
        }

        public List<ValuePair> getOptions() {
            return Collections.unmodifiableList(options);
        }
    }

    public static class OnOptionsSelectionCanceledEvent {
        private final String tag;

        public OnOptionsSelectionCanceledEvent(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        tag = getArguments().getString(EXTRA_TAG);
        // A limit of zero or below, including the -1 default, means there is no cap (see
        // hasMaxSelectedOptionsLimit).
        numberOfSelectedOptionsLimit = getArguments().getInt(EXTRA_NUMBER_OF_SELECTED_OPTIONS_LIMIT, -1);
        this.options = getArguments().getParcelableArrayList(EXTRA_OPTIONS);
        final List<ValuePair> selectedOptions = getArguments().getParcelableArrayList(EXTRA_SELECTED_OPTIONS);
        final String[] items = new String[options.size()];
        checkedItems = new boolean[options.size()];

        for (int i = 0; i < options.size(); i++) {
            ValuePair option = options.get(i);
            items[i] = option.title;
            // The match uses contains, so a preselected option counts only when ValuePair's equals
            // treats it as equal to this entry.
            boolean checked = selectedOptions.contains(option);
            checkedItems[i] = checked;
            if (checked) {
                // Preselected positions are queued in ascending index order, so under a limit the
                // lowest-indexed preselection is the first to be unchecked.
                checkedPositions.add(i);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getArguments().getString(EXTRA_TITLE))
                .setInverseBackgroundForced(true)
                .setCancelable(true)
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sending Back through onCancel makes it post the same cancel event as any
                        // other cancellation.
                        onCancel(dialog);
                    }
                })
                .setPositiveButton(R.string.ok, this)
                .setMultiChoiceItems(items, checkedItems, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final ListView listView = ((AlertDialog) dialog).getListView();
        // Reads the ListView's checked state rather than checkedItems, so the result matches the
        // rows the user sees.
        SparseBooleanArray currentlyCheckedItems = listView.getCheckedItemPositions();
        List<ValuePair> selectedOptions = new ArrayList<>();
        for (int i = 0; i < this.options.size(); i++) {
            if (currentlyCheckedItems.get(i)) {
                selectedOptions.add(options.get(i));
            }
        }
        MpApplication.getEventBus().post(new OnOptionsSelectedEvent(tag, selectedOptions));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        MpApplication.getEventBus().post(new OnOptionsSelectionCanceledEvent(tag));
    }

    /**
     * When a user selects options, this should be a queue handling all the clicked items,
     * for such you can remove the items because the order is important to remove the
     * oldest items.
     * @param dialog the dialog being clicked
     * @param which  the position of which item is being clicked
     * @param isChecked to be checked or not
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            checkedPositions.add(which);
        } else {
            // checkedPositions is declared as a Queue, so this calls remove(Object) with the boxed
            // position: it removes that value, not the element at index which.
            checkedPositions.remove(which);
        }

        // Example with a limit of 2: checking 0, 1 and then 3 gives the queue [0, 1, 3]. Its size
        // of 3 exceeds 2, so 0 is polled and unchecked, leaving [1, 3].
        if (hasMaxSelectedOptionsLimit() && checkedPositions.size() > numberOfSelectedOptionsLimit) {
            uncheckOneItem((AlertDialog) dialog);
        }
    }

    private void uncheckOneItem(AlertDialog dialog) {
        Integer removed = checkedPositions.poll();
        if (removed != null) {
            // Both checkedItems and the ListView row are cleared so that the array given to the
            // builder stays in step with what is shown.
            checkedItems[removed] = false;
            ListView listView = dialog.getListView();
            listView.setItemChecked(removed, false);
        }
    }

    private boolean hasMaxSelectedOptionsLimit() {
        return numberOfSelectedOptionsLimit > 0;
    }

}
