/*
 * Shows one user's profile, the user's other ads and their ratings, with a floating button for
 * adding a rating. The basic profile arrives serialized in the launch intent. A
 * UserProfileController, kept across configuration changes, loads the rest and reports changes
 * through the application event bus, on which both the controller and this activity are
 * registered. updateUi switches between the waiting, error and content layouts according to the
 * controller state. Adding a rating passes through login when needed, then AddUserRatingActivity,
 * then onActivityResult, which scrolls the ratings into view before handing the new rating to the
 * controller.
 */
package be.syvirex.m.activities.userprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import be.syvirex.m.R;
import be.syvirex.m.activities.AddUserRatingActivity;
import be.syvirex.m.activities.LoginActivity;
import be.syvirex.m.activities.SearchResultVipActivity;
import be.syvirex.m.activities.ShBaseDrawerActivity;
import be.syvirex.m.activities.UserRatingsActivity;
import be.syvirex.m.api.model.Seller;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.controllers.UserProfileController;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.UserRatingInfo;
import be.syvirex.m.network.requests.AddUserRatingRequest;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.widget.ObservableScrollView;
import be.syvirex.m.widget.UsersRatingsWidget;
import be.syvirex.m.widget.horizontalsadslist.HalContract;
import be.syvirex.m.widget.horizontalsadslist.UserOtherAdsWidget;

import com.getbase.floatingactionbutton.FloatingActionButton;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.uielements.FabFlipper;

import org.jetbrains.annotations.NotNull;

public class UserProfileActivity extends ShBaseDrawerActivity implements ObservableScrollView.OnScrollListener {

    /**
     * Intent extra keys: the profile is required by onCreate, and the new rating key is also read
     * by the subclass that replays a rating.
     */
    public static final String EXTRA_PROFILE = "profile";
    public static final String EXTRA_NEW_RATING = "new_rating";

    private ObservableScrollView scrollView;
    private View waitingView;
    private TextView errorView;
    private UserOtherAdsWidget adsView;
    private UsersRatingsWidget ratingsView;
    private FloatingActionButton addRatingView;
    private FabFlipper fabFlipper;
    private UserInfoViews userInfoViews;
    private UserProfileController profileController;
    private View shadowBelowContentView;

    private HalContract.View.Listener userOtherAdsListener = new HalContract.View.Listener() {
        @Override
        public void onAdClick(int searchSessionId, int position) {
            Intent vip = new Intent(UserProfileActivity.this, SearchResultVipActivity.class);
            vip.putExtra("search_session_id", profileController.getProfile().getSearchSessionId());
            vip.putExtra("ad_index", position);
            startActivity(vip);
        }

        @Override
        public void onShowMoreClick(int searchSessionId) {
            UserProfileInfo profile = profileController.getProfile();
            Intent usersAds = SearchResultsActivity.forUser(UserProfileActivity.this, profile.getUid(), profile.getUserName());
            startActivity(usersAds);
        }
    };
    private UsersRatingsWidget.OnClickListener ratingClickListener = new UsersRatingsWidget.OnClickListener() {
        @Override
        public void onShowMoreClick() {
            Intent userRatings = UserRatingsActivity.forUser(UserProfileActivity.this, profileController.getProfile());
            startActivityForResult(userRatings, UserRatingsActivity.REQUEST_CODE);
        }

        @Override
        public void onRaterClick(UserProfileInfo profile) {
            Intent profileActivity = forUser(UserProfileActivity.this, profile);
            startActivity(profileActivity);
        }

        @Override
        public void onAddRatingClick() {
            startRateUserFlowOrLogin();
        }
    };

    public static Intent forSeller(Context context, Seller seller) {
        return forUser(context, UserProfileInfo.ofSeller(seller));
    }

    public static Intent forUser(Context context, UserProfileInfo profile) {
        Intent profileActivity = new Intent(context, UserProfileActivity.class);
        profileActivity.putExtra(EXTRA_PROFILE, profile);
        return profileActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is added to the window, so this
        // call comes before super.onCreate and setContentView.
        getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        enableToolbarOverlayMode();
        scrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
        waitingView = findViewById(R.id.waiting_view);
        errorView = (TextView) findViewById(R.id.error_view);
        adsView = (UserOtherAdsWidget) findViewById(R.id.users_ads);
        ratingsView = (UsersRatingsWidget) findViewById(R.id.users_ratings);

        userInfoViews = new UserInfoViews(this, findViewById(R.id.user_profile_block));

        addRatingView = (FloatingActionButton) findViewById(R.id.add_rating);
        fabFlipper = (FabFlipper) findViewById(R.id.fab_flipper);

        shadowBelowContentView = findViewById(R.id.shadow_below_content);

        adsView.setListener(userOtherAdsListener);
        ratingsView.setClickListener(ratingClickListener);
        addRatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRateUserFlowOrLogin();
            }
        });
        scrollView.addOnScrollChangedListener(this);


        UserProfileInfo profile;

        profile = (UserProfileInfo) getIntent().getSerializableExtra(EXTRA_PROFILE);
        // Starting this screen without a profile is treated as a programming error, so the
        // activity fails at once.
        if (profile == null) {
            throw new IllegalStateException("User profile not found in arguments");
        }

        // A controller retained across a rotation may already be loading or complete; a request is
        // made only in the other states, so a load in flight is not duplicated.
        profileController = getProfileController(profile);
        if (profileController.getState() != UserProfileController.State.PROFILE_COMPLETE &&
                profileController.getState() != UserProfileController.State.LOADING) {
            profileController.requestProfile();
        }

        // The floating button flipper is disabled on the logged-in user's own profile, because a
        // user cannot rate themselves here.
        boolean profileOfLoggedInUser = profile.getUid() == MpApplication.getInstance().getLoggedInUserId();
        fabFlipper.setEnabled(!profileOfLoggedInUser);

        updateUi();
        // Registration comes after the first updateUi, so the onEvent handlers only see a fully
        // built UI.
        MpApplication.getEventBus().register(this);
    }

    /**
     * A logged-out user is sent to login with the reason "rate" and the uid; these extras come
     * back on the LoggedInEvent, where onEvent opens the rating screen.
     */
    protected void startRateUserFlowOrLogin() {
        if (MpApplication.getInstance().getLoggedInUser() == null) {
            Bundle extras = new Bundle();
            extras.putString("reason", "rate");
            extras.putInt("uid", profileController.getProfile().getUid());

            LoginActivity.start(this, extras);
        } else {
            Intent intent = AddUserRatingActivity.forUser(this, profileController.getProfile());
            startActivityForResult(intent, AddUserRatingActivity.REQUEST_CODE);
        }
    }

    public void onEvent(LoginController.LoggedInEvent event) {

        // Only logins started by the rate flow continue. The target is rebuilt from the uid alone,
        // which defaults to -1 if it is absent.
        if ("rate".equals(event.getStringExtra("reason"))) {
            int uid = event.getIntExtra("uid", -1);
            Intent addUserRatingActivity = AddUserRatingActivity.forUser(this, UserProfileInfo.ofUserWithId(uid));
            startActivityForResult(addUserRatingActivity, AddUserRatingActivity.REQUEST_CODE);
        }
    }

    private UserProfileController getProfileController(UserProfileInfo profile) {
        // This returns what onRetainCustomNonConfigurationInstance gave the previous instance.
        // Only a newly created controller is registered, because a retained one stays registered
        // until the activity really finishes.
        UserProfileController profileController = (UserProfileController) getLastCustomNonConfigurationInstance();
        if (profileController == null) {
            profileController = new UserProfileController(profile);
            MpApplication.getEventBus().register(profileController);
        }
        return profileController;
    }

    private void updateUi() {
        // fill runs in every state, so the header shows the basic data from the intent while the
        // full profile is still loading.
        userInfoViews.fill(profileController.getProfile());

        switch (profileController.getState()) {
            case PROFILE_INCOMPLETE:
            case LOADING:
                putUiIntoWaitingState();
                break;
            case ERROR:
                putUiIntoErrorState(profileController.getUserFriendlyErrorMessage());
                break;
            case PROFILE_COMPLETE:
                putUiIntoContentState();
                break;
        }
    }

    private void putUiIntoContentState() {
        waitingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        UserProfileInfo profile =  profileController.getProfile();
        adsView.setUser(profile);
        if (profile.getRatings().isEmpty()) {
            ratingsView.putIntoEmptyState(profile);
        }
        else {
            ratingsView.putIntoContentState(profile);
        }

        ratingsView.setVisibility(View.VISIBLE);

        // Own profile: the add-rating button stays hidden even in the content state.
        if (profile.getUid() == MpApplication.getInstance().getLoggedInUserId())
            hideAddRatingButton();
        else
            showAddRatingButton();

        shadowBelowContentView.setVisibility(View.VISIBLE);
    }

    private void putUiIntoErrorState(int userFriendlyErrorMessage) {
        waitingView.setVisibility(View.GONE);
        errorView.setText(userFriendlyErrorMessage);
        errorView.setVisibility(View.VISIBLE);
        adsView.setVisibility(View.GONE);
        ratingsView.setVisibility(View.GONE);
        hideAddRatingButton();
        shadowBelowContentView.setVisibility(View.GONE);
    }

    private void putUiIntoWaitingState() {
        waitingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        adsView.setVisibility(View.GONE);
        ratingsView.setVisibility(View.GONE);
        hideAddRatingButton();
        shadowBelowContentView.setVisibility(View.GONE);
    }

    private void hideAddRatingButton() {
        fabFlipper.hideFab();
    }

    private void showAddRatingButton() {
        fabFlipper.showFab();
    }

    public void onEvent(UserProfileController.InvalidatedEvent event) {
        // Events for other users are ignored. An added rating is animated into the list; a removed
        // rating redraws the list and shows a toast with the reason; any other change refreshes
        // the whole UI.
        if (event.uid == profileController.getProfile().getUid()) {
            if (event.newRatingAdded) {
                ratingsView.addNewRating(profileController.getProfile());
            } else if (event.newRatingRemoved) {
                ratingsView.putIntoContentState(profileController.getProfile());
                showErrorMessage(event);
            } else {
                updateUi();
            }
        }
    }

    public void onEvent(AddUserRatingRequest.RatingAddedEvent event) {
        if (event.uid == profileController.getProfile().getUid()) {
            String action;
            // Maps the rating sign to a tracker event name: -1 is negative, 1 is positive, and
            // anything else, such as 0, is neutral.
            if (event.rated == -1) {
                action = "NEGATIVE_USER_RATING_PLACED";
            } else if (event.rated == 1) {
                action = "POSITIVE_USER_RATING_PLACED";
            } else {
                action = "NEUTRAL_USER_RATING_PLACED";
            }
            MpApplication.getApptentiveTracker().engage(this, action);
        }
    }

    private void showErrorMessage(UserProfileController.InvalidatedEvent event) {
        String errorMessageText = null;
        // The account-too-young message is a format string that needs the app name. -1 means there
        // is no message, and an empty result shows no toast.
        if (event.userFriendlyErrorMessage == R.string.error_message_account_too_young) {
            String appName = getString(R.string.appName);
            errorMessageText = getString(R.string.error_message_account_too_young, appName);
        }
        else if (event.userFriendlyErrorMessage != -1) {
            errorMessageText = getString(event.userFriendlyErrorMessage);
        }
        if (!TextUtils.isEmpty(errorMessageText)) {
            Toast.makeText(this, errorMessageText, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Handed to the next instance after a configuration change, where getProfileController
        // picks it up.
        return profileController;
    }

    @Override
    protected void onDestroy() {
        // Only a finishing activity releases the controller; on a configuration change it lives on
        // in the next instance, so it must stay registered.
        if (isFinishing()) {
            profileController.removeAdsFromSearchController();
            MpApplication.getEventBus().unregister(profileController);
        }
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected String getActivityTitle() {
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the result code is checked, not the request code. The rating is handled 500 ms
        // later rather than at once.
        if (resultCode == AddUserRatingActivity.RESULT_CODE_RATING_ADDED) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRatingAdded((UserRatingInfo) data.getSerializableExtra("new_rating"));
                }
            }, 500);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     *
     * @return true if the screen was scrolled, and false if it was already at top
     */
    private boolean scrollScreenToShowFirstRatingIfNeeded() {
        boolean scrolled = true;

        int[] coordinatesOfRatingsView = new int[2];
        // A negative y means the top of the ratings widget lies above the screen, so the whole
        // scroll view is smoothly scrolled back to the top.
        ratingsView.getLocationOnScreen(coordinatesOfRatingsView);
        if (coordinatesOfRatingsView[1] < 0) {
            scrollView.smoothScrollTo(0, 0);
        }
        else {
            scrolled = false;
        }

        return scrolled;
    }

    private void onRatingAdded(final UserRatingInfo newRating) {
        if (newRating != null) {
            boolean screenWillBeScrolled = scrollScreenToShowFirstRatingIfNeeded();
            // Waits 500 ms for the smooth scroll to finish, so the new rating is inserted while
            // the list is visible.
            int delay = screenWillBeScrolled ? 500 : 0;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    profileController.addNewRating(newRating);
                }
            }, delay);
        }
    }

    @Override
    public void onScrollChanged(int verticalOffset, int horizontalOffset) {
        // Both callback arguments are ignored; the flipper reads the scroll view's own vertical
        // offset instead.
        fabFlipper.onVerticalScroll(scrollView.getVerticalScrollOffset());
    }

    @NotNull
    @Override
    protected String getGaScreenName() {
        return GA_SCREEN_NAME;
    }

    public static final String GA_SCREEN_NAME = "UserProfile";
}
