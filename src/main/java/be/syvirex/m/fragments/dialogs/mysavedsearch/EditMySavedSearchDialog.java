/*
 * Dialog that lets the user rename a saved search and pick how often it notifies. It overrides the
 * base fill hooks to show an editable title and to build one radio button per available frequency,
 * recording which view id maps to which frequency code. On confirm it reads the typed title and
 * the checked button, looks up that button's code in the map and sends both as one update to the
 * saved-searches controller.
 */
package be.syvirex.m.fragments.dialogs.mysavedsearch;

import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;

import be.syvirex.m.R;
import be.syvirex.m.model.MySavedSearch;

import java.util.HashMap;
import java.util.Map;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

public class EditMySavedSearchDialog extends MySavedSearchDialogFragment {

    public static String TRANSACTION_TAG = "delete_my_saved_search";

    /**
     * Filled by newFrequencyView as buttons are built; keys are radio view ids and values are
     * frequency codes, so only buttons created by this dialog instance resolve to a code.
     */
    private Map<Integer, String> frequencyApiCodes = new HashMap<>();

    @Override
    protected int getTitle() {
        return R.string.edit_my_saved_search_dialog_title;
    }

    @Override
    protected String getMessage() {
        return getString(R.string.edit_my_saved_search_dialog_message);
    }

    @Override
    protected int getPositiveButtonText() {
        return R.string.edit;
    }

    @Override
    protected int getNegativeButtonText() {
        return R.string.cancel;
    }

    @Override
    protected void fillNotificationOpts() {
        // With no frequency list the notification block is hidden and nothing can be checked, so
        // confirming sends no update.
        if (mySavedSearch.frequencies == null) {
            notificationOptsBlock.setVisibility(View.GONE);
        } else {
            for (MySavedSearch.Frequency frequency : mySavedSearch.frequencies) {
                RadioButton frequencyView = newFrequencyView(frequency);
                notificationOptsView.addView(frequencyView);
            }
            // An empty current frequency leaves every option unchecked; otherwise the id is
            // derived from the code by the same function used when creating the buttons, so the
            // matching button gets selected.
            if (TextUtils.isEmpty(mySavedSearch.frequency)) {
                notificationOptsView.clearCheck();
            } else {
                notificationOptsView.check(frequencyViewId(mySavedSearch.frequency));
            }
        }
    }

    @Override
    protected void fillMySavedSearchTitle() {
        mySavedSearchTitleView.setVisibility(View.GONE);
        mySavedSearchEditTitleView.setText(mySavedSearch.title);
        mySavedSearchEditTitleView.setVisibility(View.VISIBLE);
    }

    @NonNull
    private RadioButton newFrequencyView(MySavedSearch.Frequency frequency) {
        RadioButton frequencyView = new RadioButton(getContext());
        int textColor = ResourcesCompat.getColor(getResources(), R.color.primary_text, getActivity().getTheme());
        frequencyView.setId(frequencyViewId(frequency.id));
        frequencyView.setTextColor(textColor);
        frequencyView.setText(frequency.title);
        frequencyApiCodes.put(frequencyView.getId(), frequency.id);
        return frequencyView;
    }

    /**
     * Derives a view id from the code's hash made non-negative, so the same code always gives the
     * same id for creating and for checking its button.
     */
    public static int frequencyViewId(String frequencyId) {
        return Math.abs(frequencyId.hashCode());
    }

    @Override
    protected void onPositiveButtonClick() {
        String newTitle = mySavedSearchEditTitleView.getText().toString();
        String newFrequency = getSelectedFrequencyApiCode();
        // With no option checked, the map lookup returns null and no edit is sent, even if the
        // title was changed.
        if (newFrequency != null) {
            MpApplication.getMySavedSearchesController().editMySavedSearch(mySavedSearch, new MySavedSearch.Update(newTitle, newFrequency));
        }
    }

    @Nullable
    private String getSelectedFrequencyApiCode() {
        int checkedFrequencyViewId = notificationOptsView.getCheckedRadioButtonId();
        return frequencyApiCodes.get(checkedFrequencyViewId);
    }

    @Override
    protected void onNegativeButtonClick() {
        MpApplication.getGaTracker().sendCancel("PersonalPage", "SavedSearchEdit", null, null);
    }
}
