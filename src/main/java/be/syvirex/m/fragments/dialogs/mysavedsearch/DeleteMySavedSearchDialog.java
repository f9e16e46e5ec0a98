/*
 * Confirmation dialog for removing a saved search. It supplies the title, message and button
 * labels that the base dialog asks for. On confirm, it passes the saved search from its arguments
 * to the saved-searches controller to be deleted.
 */
package be.syvirex.m.fragments.dialogs.mysavedsearch;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

public class DeleteMySavedSearchDialog extends MySavedSearchDialogFragment {

    public static String TRANSACTION_TAG = "delete_my_saved_search";

    @Override
    protected int getTitle() {
        return R.string.delete_my_saved_search_dialog_title;
    }

    @Override
    protected String getMessage() {
        return getString(R.string.delete_my_saved_search_dialog_message);
    }

    @Override
    protected int getPositiveButtonText() {
        return R.string.delete;
    }

    @Override
    protected int getNegativeButtonText() {
        return R.string.cancel;
    }

    @Override
    protected void onPositiveButtonClick() {
        MpApplication.getMySavedSearchesController().deleteMySavedSearch(mySavedSearch);
    }

    @Override
    protected void onNegativeButtonClick() {
        // Cancelling only reports a cancel event to the analytics tracker; nothing is changed.
        MpApplication.getGaTracker().sendCancel("PersonalPage", "SavedSearchDelete", null, null);
    }
}
