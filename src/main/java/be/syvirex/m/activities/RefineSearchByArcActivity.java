/*
 * Hosts the fragment that lets the user narrow a search session to a category level and returns
 * the choice to the caller. The session id is required at launch, and the fragment is added only
 * on a fresh start. The shared result controller is created lazily on first request, registered on
 * the event bus then, handed across configuration changes through the retained non-configuration
 * instance, and unregistered only when the activity finishes. OK reads the level from the
 * fragment's temporary session and returns it with RESULT_ARC_REFINED; cancel just finishes.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.fragments.RefineSearchByArcFragment;
import be.syvirex.m.fragments.RefineSearchByArcFragment.SearchResultController;
import be.syvirex.m.widget.ButtonBarWidget;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.CategoryLevel;

public class RefineSearchByArcActivity extends ShBaseDrawerActivity implements View.OnClickListener, RefineSearchByArcFragment.OnArcSelectedListener, RefineSearchByArcFragment.ItemsControllerHolder {
    public static final int REQUEST_CODE = 321;

    public static final int RESULT_ARC_REFINED = 2564;

    public static final String EXTRA_CARS_SEARCH = "cars_search";

    public static final String EXTRA_SEARCH_SESSION_ID = "search_session_id";

    public static final String EXTRA_SELECTED_ARC_NODE = "selected_arc_node";

    /**
     * -1 marks a missing session id; onCreate throws when the intent has none.
     */
    private int searchSessionId = -1;

    private SearchResultController itemsController;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishes without setting a result, so the caller receives the default
            // RESULT_CANCELED.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.refine_categories);

        boolean carsSearch = getIntent().getBooleanExtra(EXTRA_CARS_SEARCH, false);

        searchSessionId = getIntent().getIntExtra(EXTRA_SEARCH_SESSION_ID, -1);
        // Non-null only after a configuration change, so the controller and its bus registration
        // are reused instead of being created again.
        itemsController = (SearchResultController) getLastCustomNonConfigurationInstance();
        if (searchSessionId == -1) {
            throw new IllegalArgumentException("Search session id not found in arguments");
        }

        // After recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, RefineSearchByArcFragment.withSearchSessionId(searchSessionId, carsSearch))
                    .commit();
        }

        ButtonBarWidget buttonBar = (ButtonBarWidget) findViewById(R.id.button_bar);
        buttonBar.setButton(1, R.drawable.ic_action_cancel, R.string.cancel, cancelClickListener);
        buttonBar.setButton(2, R.drawable.ic_action_accept, R.string.ok, this);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return itemsController;
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.refine_by_arc_label);
    }

    @Override
    public void onClick(View v) {
        RefineSearchByArcFragment refineSearchByArcFragment = (RefineSearchByArcFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int tempSearchSessionId = refineSearchByArcFragment.getTempSearchSessionId();

        // -1 from the fragment means no temporary session to apply, and the screen stays open.
        if (tempSearchSessionId != -1) {
            // Takes the category level from the temporary session's parameters, while the original
            // session id is passed on.
            CategoryLevel categoryLevel = MpApplication.getSearchController().getSearchSession(tempSearchSessionId).searchParams.getCategoryLevel();
            onArcSelected(categoryLevel, searchSessionId);
        }
    }

    /**
     * The searchSessionId argument is not used here; only the category level goes into the result.
     */
    @Override
    public void onArcSelected(CategoryLevel newArcNode, int searchSessionId) {
        Intent data = new Intent();
        data.putExtra(EXTRA_SELECTED_ARC_NODE, newArcNode);
        setResult(RESULT_ARC_REFINED, data);
        finish();
    }

    @Override
    public SearchResultController getItemsController() {
        // Created and registered at most once per controller lifetime: after a configuration
        // change the field is already set from the retained instance.
        if (itemsController == null) {
            itemsController = SearchResultController.forSearchSession(searchSessionId);
            MpApplication.getEventBus().register(itemsController);
        }
        return itemsController;
    }

    @Override
    protected void onDestroy() {
        // Skipped on recreation, so the retained controller keeps receiving events while the new
        // instance takes it over.
        if (isFinishing()) {
            MpApplication.getEventBus().unregister(itemsController);
        }
        super.onDestroy();
    }
}
