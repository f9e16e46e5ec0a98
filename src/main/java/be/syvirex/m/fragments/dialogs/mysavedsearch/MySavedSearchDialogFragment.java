/*
 * Shared base for the saved-search dialogs. The static factories create the delete or edit
 * subclass with the saved search stored as a serializable argument, and onCreate reads it back.
 * onCreateDialog inflates one common layout, binds its views to the protected fields, then calls
 * three fill hooks before wiring the buttons to the abstract click handlers. Subclasses supply
 * texts through the abstract getters and may override the fill hooks, which run only after every
 * view field is bound.
 */
package be.syvirex.m.fragments.dialogs.mysavedsearch;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.model.MySavedSearch;
import be.syvirex.m.widget.displayfiltersview.DisplayFiltersView;

public abstract class MySavedSearchDialogFragment extends AppCompatDialogFragment {

    private static final String EXTRA_MY_SAVED_SEARCH = "my_saved_search";

    /**
     * Stores the saved search as a fragment argument under the key onCreate reads, so it is
     * available again when the fragment is recreated.
     */
    public static AppCompatDialogFragment delete(MySavedSearch mySavedSearch) {
        AppCompatDialogFragment dialog = new DeleteMySavedSearchDialog();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_MY_SAVED_SEARCH, mySavedSearch);
        dialog.setArguments(args);
        return dialog;
    }

    public static AppCompatDialogFragment edit(MySavedSearch mySavedSearch) {
        AppCompatDialogFragment dialog = new EditMySavedSearchDialog();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_MY_SAVED_SEARCH, mySavedSearch);
        dialog.setArguments(args);
        return dialog;
    }


    protected DisplayFiltersView displayFiltersView;
    protected TextView mySavedSearchTitleView;
    protected EditText mySavedSearchEditTitleView;
    protected View notificationOptsBlock;
    protected RadioGroup notificationOptsView;

    /**
     * Set in onCreate and not null afterwards, because a missing argument throws there.
     */
    protected MySavedSearch mySavedSearch;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mySavedSearch = (MySavedSearch) getArguments().getSerializable(EXTRA_MY_SAVED_SEARCH);

        // Failing here means no later hook has to check for a missing saved search.
        if (mySavedSearch == null) {
            throw new IllegalArgumentException("My saved search not found in arguments");
        }
    }

    @Override
    @NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getTitle());
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_my_saved_search_base, null);
        dialog.setView(view);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        messageView.setText(getMessage());
        mySavedSearchTitleView = (TextView) view.findViewById(R.id.search_title);
        mySavedSearchEditTitleView = (EditText) view.findViewById(R.id.search_title_edit);
        notificationOptsBlock = view.findViewById(R.id.notification_opts_block);
        notificationOptsView = (RadioGroup) view.findViewById(R.id.notification_opts);
        displayFiltersView = (DisplayFiltersView) view.findViewById(R.id.display_filters);

        // These run in this fixed order after all view fields are assigned; an overriding hook can
        // use any field but must not rely on a later hook having run.
        fillDisplayFilters();
        fillMySavedSearchTitle();
        fillNotificationOpts();

        dialog.setPositiveButton(getPositiveButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveButtonClick();
            }
        });

        // A zero resource id means no negative button is added, so onNegativeButtonClick is then
        // never called.
        if (getNegativeButtonText() != 0) {
            dialog.setNegativeButton(getNegativeButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNegativeButtonClick();
                }
            });
        }

        return dialog.create();
    }

    protected void fillDisplayFilters() {
        // A null filter list hides the filter view; any other value, including an empty list, is
        // shown and passed on.
        if (mySavedSearch.displayFilters == null) {
            displayFiltersView.setVisibility(View.GONE);
        } else {
            displayFiltersView.setVisibility(View.VISIBLE);
            displayFiltersView.setDisplayFilters(mySavedSearch.displayFilters);
        }
    }

    protected void fillMySavedSearchTitle() {
        mySavedSearchTitleView.setText(mySavedSearch.title);
        mySavedSearchTitleView.setVisibility(View.VISIBLE);
        mySavedSearchEditTitleView.setVisibility(View.GONE);
    }

    /**
     * By default the notification options are hidden; the edit dialog overrides this to show
     * frequency choices.
     */
    protected void fillNotificationOpts() {
        notificationOptsBlock.setVisibility(View.GONE);
    }

    protected abstract int getTitle();

    protected abstract String getMessage();

    protected abstract int getPositiveButtonText();

    protected abstract int getNegativeButtonText();

    protected abstract void onPositiveButtonClick();

    protected abstract void onNegativeButtonClick();
}
