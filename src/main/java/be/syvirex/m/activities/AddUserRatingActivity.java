/*
 * Shows a form for rating a user as positive, neutral or negative, with a comment and, when the
 * rated profile requires it, an email address. onCreate wires the views and registers both itself
 * and a UserProfileController on the app event bus. It then asks the controller for the profile
 * unless the profile is complete or already loading, and InvalidatedEvent callbacks redraw the
 * waiting, error or content state. Every radio or text change invalidates the options menu, so
 * onPrepareOptionsMenu re-runs validateForm to enable the send item. Sending builds a
 * UserRatingInfo from the logged-in user and the form and hands it to finish(UserRatingInfo).
 */
package be.syvirex.m.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import be.syvirex.m.R;
import be.syvirex.m.controllers.UserProfileController;
import be.syvirex.m.model.User;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.UserRatingInfo;
import be.syvirex.m.widget.ToolbarWithUserInfo;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.Utils;

/**
 * Lets the logged in user rate another user.
 * The flow started from a chat is in {@link AddUserRatingFromChatActivity}. It just extends this one.
 */
public class AddUserRatingActivity extends ShBaseDrawerActivity {

    /**
     * RESULT_CODE_RATING_ADDED is the result set by finish(UserRatingInfo) together with the
     * "new_rating" extra.
     */
    public static final int REQUEST_CODE = 569;
    public static final int RESULT_CODE_RATING_ADDED = 509;

    /**
     * Intent extra holding the UserProfileInfo of the user being rated; onCreate reads it back
     * with getSerializableExtra.
     */
    protected static final String EXTRA_USER_PROFILE = "user_profile";

    public static Intent forUser(Context context, UserProfileInfo userProfile) {
        Intent screen = new Intent(context, AddUserRatingActivity.class);
        screen.putExtra(EXTRA_USER_PROFILE, userProfile);
        return screen;
    }


    /**
     * One listener serves the radio group and both text fields, because every change only needs
     * the send item re-validated.
     */
    private UpdateAddRatingButtonListener updateAddRatingButtonListener = new UpdateAddRatingButtonListener();
    private TextView errorView;
    private RadioGroup rateMarkGroup;
    private TextView commentView;
    private TextView emailView;
    private View waitingView;
    private View contentView;
    private View emailBlockView;

    protected UserProfileController profileController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is built fresh from the intent's profile on every creation, including
        // recreation after a configuration change.
        UserProfileInfo user = (UserProfileInfo) getIntent().getSerializableExtra(EXTRA_USER_PROFILE);
        profileController = new UserProfileController(user);

        setContentView(R.layout.activity_add_user_rating);

        commentView = (TextView) findViewById(R.id.comment);

        contentView = findViewById(R.id.comment_block);
        waitingView = findViewById(R.id.waiting_view);
        errorView = (TextView) findViewById(R.id.error_view);

        emailView = (TextView) findViewById(R.id.email);
        emailBlockView = findViewById(R.id.email_block);

        rateMarkGroup = (RadioGroup) findViewById(R.id.rate_mark_group);
        rateMarkGroup.setOnCheckedChangeListener(updateAddRatingButtonListener);
        emailView.addTextChangedListener(updateAddRatingButtonListener);
        commentView.addTextChangedListener(updateAddRatingButtonListener);

        // Both are registered before requestProfile is called, so the controller and this activity
        // are already listening when the request starts.
        MpApplication.getEventBus().register(profileController);
        MpApplication.getEventBus().register(this);
        // Skips the request when the profile is already complete or a load is in flight, so an
        // incomplete or failed profile triggers a new one.
        if (profileController.getState() != UserProfileController.State.PROFILE_COMPLETE && profileController.getState() != UserProfileController.State.LOADING) {
            profileController.requestProfile();
        }
        // Sent only on first creation, not when the activity is recreated with saved state.
        if (savedInstanceState == null) {
            MpApplication.getGaTracker().sendEvent("UserProfile", "UserRatingBegin", null, null);
        }
        // Draws the current state right away, because no event follows when the profile was
        // already complete.
        updateUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.add_user_rating, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem sendMenuItem = menu.findItem(R.id.send);
        // Send stays disabled until validateForm passes; the listener's
        // supportInvalidateOptionsMenu calls bring this method back after each edit.
        sendMenuItem.setEnabled(validateForm());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled;
        if (item.getItemId() == R.id.send) {
            onAddRatingClick();
            eventHandled = true;
        } else {
            // Up navigation is tracked as a cancel, like onBackPressed; every item other than send
            // still goes to the base class.
            if (item.getItemId() == android.R.id.home) {
                MpApplication.getGaTracker().sendEvent("UserProfile", "UserRatingCancel", null, null);
            }
            eventHandled = super.onOptionsItemSelected(item);
        }
        return eventHandled;
    }

    @Override
    public void onBackPressed() {
        MpApplication.getGaTracker().sendEvent("UserProfile", "UserRatingCancel", null, null);
        super.onBackPressed();
    }

    private void onAddRatingClick() {
        // Although send is only enabled for a valid form, a missing logged-in user or an unchecked
        // mark still logs a handled exception and shows a toast instead of finishing.
        User loggedInUser = MpApplication.getInstance().getLoggedInUser();
        if (loggedInUser == null) {
            reportHandledException("no_logged_in_user");
        } else {
            UserProfileInfo rater = UserProfileInfo.ofUserWithIdAndName(loggedInUser.getUid(), loggedInUser.getName());
            int rateMark = getRateMark();
            if (rateMark == Integer.MIN_VALUE) {
                reportHandledException("no_rate_mark");
            } else {
                // Comment and email are trimmed, and the email is set even when the profile does
                // not require one, possibly as an empty string.
                UserRatingInfo newRating = UserRatingInfo.newRating(
                        commentView.getText().toString().trim(),
                        rateMark,
                        rater);
                newRating.setUserEmail(emailView.getText().toString().trim());
                finish(newRating);
            }
        }
    }

    /**
     * Returns the rating as the activity result and closes; AddUserRatingFromChatActivity
     * overrides this to open the rated user's profile instead.
     */
    protected void finish(UserRatingInfo newRating) {
        Intent result = new Intent();
        result.putExtra("new_rating", newRating);
        setResult(RESULT_CODE_RATING_ADDED, result);
        finish();
    }

    private void updateActionBar() {
        // addTo may return null, in which case the toolbar is left untouched.
        ToolbarWithUserInfo toolbar = ToolbarWithUserInfo.addTo(this);
        if (toolbar != null) {
            UserProfileInfo profile = profileController.getProfile();
            toolbar.setUserName(profile.getUserName());
            toolbar.setUserPicture(profile.getUserPictureUrl());
            toolbar.setUserRating(profile.getRating());
        }
    }

    /**
     * Event bus callback; events for other users are ignored by comparing the event uid with the
     * rated profile's uid.
     */
    public void onEvent(UserProfileController.InvalidatedEvent event) {
        if (event.uid == profileController.getProfile().getUid()) {
            updateUi();
        }
    }

    private void updateUi() {
        // PROFILE_INCOMPLETE and LOADING share the waiting view; a state not listed here leaves
        // the views as they are.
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
        contentView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        waitingView.setVisibility(View.GONE);

        // The email field is shown exactly when validateForm will demand a valid address, keeping
        // the form and the check in step.
        emailBlockView.setVisibility(profileController.getProfile().isEmailRequiredToRate() ? View.VISIBLE : View.GONE);
        updateActionBar();
    }

    private void putUiIntoErrorState(int userFriendlyErrorMessage) {
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        waitingView.setVisibility(View.GONE);

        errorView.setText(userFriendlyErrorMessage);
    }

    private void putUiIntoWaitingState() {
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        waitingView.setVisibility(View.VISIBLE);
    }

    private boolean validateForm() {
        // -1 is the RadioGroup value for no checked button.
        if (rateMarkGroup.getCheckedRadioButtonId() == -1) {
            return false;
        }
        boolean emailRequired = profileController.getProfile().isEmailRequiredToRate();
        if (emailRequired) {
            boolean emailIsValid = Utils.validEmailAddress(emailView.getText().toString());
            if (!emailIsValid) {
                return false;
            }
        }
        // The trimmed comment must be 2 to 4999 characters long, so "ok" passes while " a " trims
        // to "a" and fails.
        String comment = commentView.getText().toString().trim();
        return comment.length() > 1 && comment.length() < 5000;
    }

    @Override
    protected String getActivityTitle() {
        return null;
    }

    @Override
    protected void onDestroy() {
        // The controller is unregistered only when the activity is finishing, while this activity
        // unregisters itself on every destroy.
        if (isFinishing()) {
            MpApplication.getEventBus().unregister(profileController);
        }
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    public int getRateMark() {
        int checkedRadioButtonId = rateMarkGroup.getCheckedRadioButtonId();
        // Maps the checked button to 1, 0 or -1; Integer.MIN_VALUE means no choice, and
        // onAddRatingClick tests for it.
        return checkedRadioButtonId == R.id.rate_mark_positive ? 1 :
                checkedRadioButtonId == R.id.rate_mark_neutral ? 0 :
                        checkedRadioButtonId == R.id.rate_mark_negative ? -1 :
                                Integer.MIN_VALUE;
    }

    private void reportHandledException(String message) {
        // Logged without throwing, with a message such as "cannot_add_user_rating_no_rate_mark",
        // while the user sees only a generic error toast.
        MpApplication.getCrashlytics()
                .logException(new IllegalStateException("cannot_add_user_rating_" + message));
        Toast.makeText(this, R.string.unknownError, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the checked-change and after-text callbacks act; both make onPrepareOptionsMenu run
     * again.
     */
    private class UpdateAddRatingButtonListener implements RadioGroup.OnCheckedChangeListener, TextWatcher {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            supportInvalidateOptionsMenu();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            supportInvalidateOptionsMenu();
        }
    }
}
