/*
 * Shows the ratings of one user profile that arrives in the launching intent, and hands a
 * controller to the ratings fragment through the holder interface. The controller is built once
 * and registered on the application event bus. It survives configuration changes as the
 * non-configuration instance and is unregistered only when the activity really finishes. Scrolling
 * the list makes the floating button flip, and the button opens the add-rating screen; when that
 * screen reports a new rating, this activity passes the same result and data on to its own caller
 * and closes.
 */
package be.syvirex.m.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import be.syvirex.m.R;
import be.syvirex.m.controllers.UserRatingsController;
import be.syvirex.m.fragments.UserRatingsFragment;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.widget.ListViewWithExposedVerticalOffset;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.uielements.FabFlipper;

import org.jetbrains.annotations.NotNull;

public class UserRatingsActivity extends ShBaseDrawerActivity implements UserRatingsFragment.UserRatingsControllerHolder, View.OnClickListener, AbsListView.OnScrollListener {

    public static final int REQUEST_CODE = 926;
    private static final String EXTRA_USER_PROFILE = "user_profile";
    private FabFlipper fabFlipper;
    private ListViewWithExposedVerticalOffset ratingsView;

    /**
     * Builds the launch intent; the profile goes in as a Serializable extra, which onCreate
     * requires and casts back.
     */
    public static Intent forUser(Context context, UserProfileInfo profile) {
        Intent ratings = new Intent(context, UserRatingsActivity.class);
        ratings.putExtra(EXTRA_USER_PROFILE, profile);
        return ratings;
    }

    /**
     * Starts as an Empty controller, so getController returns a non-null object even before
     * onCreate swaps in the real one.
     */
    private UserRatingsController controller = new UserRatingsController.Empty();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null check data passed to activity
        if (!getIntent().hasExtra(EXTRA_USER_PROFILE))
            throw new IllegalArgumentException("User's profile not found in arguments");
        UserProfileInfo profile = (UserProfileInfo) getIntent().getSerializableExtra(EXTRA_USER_PROFILE);

        // Set before super.onCreate, so anything during the base setup that asks for getController
        // or the title already sees the real controller and profile.
        controller = getUserRatingsController(profile);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_ratings);
        fabFlipper = (FabFlipper) findViewById(R.id.fab_flipper);
        View addUserRatingView = findViewById(R.id.add_rating);
        ratingsView = (ListViewWithExposedVerticalOffset)findViewById(R.id.list);

        // The delayed reveal of the button runs only on a fresh start, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    fabFlipper.showFab();
                }
            }, 750);
        }
        ratingsView.setOnScrollListener(this);
        addUserRatingView.setOnClickListener(this);
    }

    /**
     * After a rotation the retained controller comes back here; only a newly built controller is
     * registered on the event bus, so a retained one is never registered twice.
     */
    private UserRatingsController getUserRatingsController(UserProfileInfo profile) {
        UserRatingsController controller = (UserRatingsController) getLastCustomNonConfigurationInstance();
        if (controller == null) {
            controller = new UserRatingsController(profile);
            MpApplication.getEventBus().register(controller);
        }
        return controller;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return controller;
    }

    @Override
    protected void onDestroy() {
        // On a configuration change the same controller is handed to the next instance and must
        // stay registered, so it is unregistered only when finishing.
        if (isFinishing()) {
            MpApplication.getEventBus().unregister(controller);
        }
        super.onDestroy();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.ratings_of_user,
                controller.getUserProfile().getUserName(),
                controller.getUserProfile().getRatingsCountOnServer());
    }

    @Override
    @NotNull
    public UserRatingsController getController() {
        return controller;
    }

    @Override
    public void onClick(View v) {
        Intent rateUserActivity = AddUserRatingActivity.forUser(this, controller.getUserProfile());
        startActivityForResult(rateUserActivity, AddUserRatingActivity.REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the add-rating request with its rating-added code takes this path; any other result
        // goes to the base class.
        if (requestCode == AddUserRatingActivity.REQUEST_CODE && resultCode == AddUserRatingActivity.RESULT_CODE_RATING_ADDED) {
            setResult(AddUserRatingActivity.RESULT_CODE_RATING_ADDED, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Ignore
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each scroll passes the list's exposed vertical offset to the flipper, which decides
        // whether to show or hide the button.
        fabFlipper.onVerticalScroll(ratingsView.getVerticalOffset());
    }
}
