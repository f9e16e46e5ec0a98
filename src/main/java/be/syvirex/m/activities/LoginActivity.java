/*
 * Runs the sign-in screen, which has two ways in: an email and password form, and a Facebook login
 * whose token is checked for the email permission. Both paths end in LoginController.login with
 * the extras this screen was started with. Results arrive as event-bus events, and the onEvent
 * handlers react to them by switching the form between a waiting state and an editable state,
 * showing toasts and sending analytics. Facebook SDK outcomes also go through the bus, via the
 * static notify methods. For any of this to work, the instance must register in onCreate, and it
 * unregisters in onDestroy.
 */
package be.syvirex.m.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import be.syvirex.m.R;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.fragments.dialogs.GenericDialogFragment;
import be.syvirex.m.widget.ButtonBarWidget;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.Utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class LoginActivity extends ShBaseDrawerActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Intent key for the bundle given to start; onCreate reads it back and passes it on to every
     * login request.
     */
    public static final String EXTRA_EXTRAS = "extras";

    private EditText emailView;
    private EditText passwordView;
    private ButtonBarWidget buttonBar;
    private CallbackManager facebookCallbackManager;
    /**
     * Saved-state key; its value is whether the button bar is showing the progress view, meaning a
     * request was in flight.
     */
    private static final String EXTRA_IS_WAITING_STATE = "is_waiting_state";
    //keep extras so we can pass them to the login controller requests
    private
    @Nullable
    Bundle extras;

    /**
     * Passes each Facebook outcome to the static notify methods, so the work happens in the
     * onEvent handlers of the registered instance.
     */
    private FacebookCallback<LoginResult> facebookLoginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            notifyFacebookLoginSucceeded(loginResult);
        }

        @Override
        public void onCancel() {
            notifyFacebookLoginCancelled();
        }

        @Override
        public void onError(FacebookException e) {
            notifyFacebookLoginFailed(e);
        }
    };

    /**
     * The cast picks the putExtra(String, Parcelable) overload, which matches the
     * getParcelableExtra read in onCreate; null extras leave the field null.
     */
    public static void start(Activity activity, Bundle extras) {
        Intent loginActivity = new Intent(activity, LoginActivity.class);
        loginActivity.putExtra(EXTRA_EXTRAS, (Parcelable) extras);
        activity.startActivity(loginActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        extras = getIntent().getParcelableExtra(EXTRA_EXTRAS);

        emailView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.password);

        // Fills in the email saved under "last_email", or an empty string. The watchers are
        // attached later, so updateLoginButton is called explicitly afterwards to set the starting
        // button state.
        String lastSuccessfulEmail = MpApplication.getSettings().getString("last_email", "");
        emailView.setText(lastSuccessfulEmail);

        passwordView.setOnEditorActionListener(this);

        setupDisclaimerView();

        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.forgot_password).setOnClickListener(this);
        findViewById(R.id.custom_facebook_login).setOnClickListener(this);

        buttonBar = (ButtonBarWidget) findViewById(R.id.button_bar);
        // Button 1 is hidden and button 2 is login; index 2 is used throughout for its enabled
        // flag and for the progress view.
        buttonBar.setButtonVisible(1, false);
        buttonBar.setButton(2, 0, R.string.login, this);

        // Clears any current Facebook session, then registers the callback before any login can
        // start, so results passed through onActivityResult reach facebookLoginCallback.
        LoginManager.getInstance().logOut();
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, facebookLoginCallback);

        FacebookSdk.setApplicationId(MpApplication.config().getFacebookAppId());

        // Each field gets its own watcher, and both call updateLoginButton, which checks both
        // fields.
        emailView.addTextChangedListener(getInputValidator());
        passwordView.addTextChangedListener(getInputValidator());
        updateLoginButton();

        MpApplication.getEventBus().register(this);

        // If the activity is recreated while a request is in flight, the fields stay disabled
        // until a failure event restores them or a success event finishes the screen.
        if (savedInstanceState != null) {
            boolean isWaitingState = savedInstanceState.getBoolean(EXTRA_IS_WAITING_STATE);
            if (isWaitingState) {
                putUiToWaitingState();
            }
        }

        // The begin event is sent only on first creation, so a recreated screen does not count as
        // another start.
        if (savedInstanceState == null) {
            MpApplication.getGaTracker().sendBegin(getGaScreenName(), "Login", null, null);
        }
    }

    /**
     * Builds the disclaimer text with the app name filled in, then turns two of its phrases into
     * links to configured URLs.
     */
    private void setupDisclaimerView() {
        String disclaimerText = getString(R.string.login_disclaimer, getString(R.string.appName));

        TextView disclaimerView = (TextView) findViewById(R.id.disclaimer);
        disclaimerView.setText(disclaimerText);
        // The resource string is quoted before compiling, so special characters in a translation
        // are matched literally. The filter ignores the matched text and always links to the
        // configured URL.
        Linkify.addLinks(disclaimerView, Pattern.compile(Pattern.quote(getString(R.string.login_disclaimer_part_user_agreement))), null, null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return MpApplication.config().getTermsAndConditionsUrl();
            }
        });
        // Same as above for the privacy phrase. With a null match filter, every occurrence of the
        // phrase becomes a link.
        Linkify.addLinks(disclaimerView, Pattern.compile(Pattern.quote(getString(R.string.login_disclaimer_part_privacy_policy))), null, null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return MpApplication.config().getPrivacyStatementUrl();
            }
        });

    }

    //region EventBus

    public void onEvent(FacebookLoginSucceededEvent event) {
        // Signs in to the backend only when the granted permissions include "email". Otherwise
        // nothing is sent, and a dialog offers to ask for the permission again.
        AccessToken token = event.loginResult.getAccessToken();
        if (token.getPermissions().contains("email")) {
            MpApplication.getGaTracker().sendEvent(getGaScreenName(), "login_with_facebook_login_to_facebook_success", null, 1L);
            putUiToWaitingState();
            MpApplication.getLoginController().login(token.getToken(), extras);
        } else {
            MpApplication.getGaTracker().sendEvent(getGaScreenName(), "login_with_facebook_missing_email_permission", null, 1L);
            MpApplication.getGaTracker().sendFail(getGaScreenName(), "Login", null, null);
            showMissingPermissionDialog();
        }
    }

    /**
     * Makes the form editable again and shows a toast, whatever the exception was.
     */
    public void onEvent(FacebookLoginFailedEvent event) {
        putUiToContentState();
        showError(getString(R.string.login_to_facebook_failed));
        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "login_with_facebook_fail", null, 1L);
        MpApplication.getGaTracker().sendFail(getGaScreenName(), "Login", null, null);
    }

    /**
     * A cancel shows no message; it only makes the form editable again.
     */
    public void onEvent(FacebookLoginCanceledEvent event) {
        putUiToContentState();
        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "login_with_facebook_cancel", null, 1L);
    }

    private void showMissingPermissionDialog() {
        Bundle data = new Bundle();
        // The flag lets the PositiveClickEvent handler tell this dialog apart from other
        // GenericDialogFragment dialogs that post on the same bus.
        data.putBoolean("ask_permission", true);
        GenericDialogFragment dialog = GenericDialogFragment.newInstance(
                getString(R.string.grant_email_permission_title),
                getString(R.string.grant_email_permission_message),
                getString(R.string.grant_email_permission_button),
                getString(R.string.cancel), data);
        dialog.show(getSupportFragmentManager(), "missing_permissions");
    }

    /**
     * Dialog has been dismissed with positive result.
     *
     * @param event the dismiss event
     */
    public void onEvent(GenericDialogFragment.PositiveClickEvent event) {
        Bundle bundle = event.getBundle();
        // getBoolean returns false when the key is missing, so positive clicks from other dialogs
        // are ignored here.
        if (bundle.getBoolean("ask_permission")) {
            LoginManager.getInstance().logInWithReadPermissions(this, LoginController.FACEBOOK_READ_PERMISSIONS);
        }
    }
    //endregion

    //region listeners

    @Override
    public void onClick(View v) {
        // Registration and forgotten password open their URLs in an external viewer. The Facebook
        // button starts the SDK login, whose result comes back through onActivityResult. A
        // right_layout click starts the email login.
        switch (v.getId()) {
            case R.id.register:
                MpApplication.getGaTracker().sendBegin(getGaScreenName(), "UserRegistration", null, null);

                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = getString(R.string.register_url);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.forgot_password:
                Intent forgot = new Intent(Intent.ACTION_VIEW);
                String forgotUrl = MpApplication.config().getForgotPasswordUrl();
                forgot.setData(Uri.parse(forgotUrl));
                startActivity(forgot);
                break;
            case R.id.custom_facebook_login:
                LoginManager.getInstance().logInWithReadPermissions(this, LoginController.FACEBOOK_READ_PERMISSIONS);
                MpApplication.getGaTracker().sendEvent(getGaScreenName(), "login_with_facebook_attempt", null, 1L);
                break;
            case R.id.right_layout:
                onLoginClicked();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard action is gated by the same rule as the button. It returns true for every
        // action, so the action is consumed even when it does nothing.
        if (buttonBar.isButtonEnabled(2)) {
            onLoginClicked();
        }
        return true;
    }

    /**
     * Hides the keyboard and locks the fields before the request. The reply arrives as
     * LoggedInEvent or LoginFailedEvent.
     */
    private void onLoginClicked() {
        MpApplication.hideKeyboard(getWindow());
        putUiToWaitingState();
        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "login_attempt", null, 1L);
        MpApplication.getGaTracker().sendAttempt(getGaScreenName(), "Login", null, null);
        MpApplication.getLoginController().login(emailView.getText().toString(), passwordView.getText().toString(), extras);
    }

    //endregion

    //region ui state modifications

    public void onEvent(LoginController.LoggedInEvent event) {
        // A Facebook token extra marks a Facebook login for analytics, and the new-user flag
        // defaults to false. finish closes the screen once tracking is done.
        reportLoginSuccess(event.getStringExtra("extra_facebook_token") != null);
        reportNewUserIfNeeded(event.getBooleanExtra("extra_is_new_user", false));
        finish();
    }

    public void onEvent(LoginController.LoginFailedEvent event) {
        // userFriendlyMessage is a string resource id, formatted with the app name as its
        // argument.
        String errorMessage = getString(event.userFriendlyMessage, getString(R.string.appName));
        putUiToContentState();
        showError(errorMessage);
        // Failure analytics are sent only when the event carries extras; the presence of the token
        // key picks the Facebook event name.
        if (event.extras != null) {
            reportLoginFail(event.extras.containsKey("extra_facebook_token"));
        }
    }

    private void showError(String userFriendlyErrorMessage) {
        Toast.makeText(this, userFriendlyErrorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Undoes putUiToWaitingState. Removing the custom view also changes what onSaveInstanceState
     * saves.
     */
    private void putUiToContentState() {
        buttonBar.removeCustomView(2);
        emailView.setEnabled(true);
        passwordView.setEnabled(true);
    }

    private void putUiToWaitingState() {
        // The progress view on button 2 is the waiting marker that onSaveInstanceState reads.
        buttonBar.setCustomView(2, R.layout.progress_bar);
        emailView.setEnabled(false);
        passwordView.setEnabled(false);
    }

    //endregion

    //region lifecycle

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, Facebook login results would never reach facebookLoginCallback.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitle() {
        return "Login";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the progress view is showing, which onCreate reads to restore the waiting
        // state.
        outState.putBoolean(EXTRA_IS_WAITING_STATE, buttonBar.showsCustomView());
    }

    //endregion

    //region helper methods

    private TextWatcher getInputValidator() {
        // Only afterTextChanged does anything: it re-checks the login button after every edit.
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        };
    }

    /**
     * Both checks must pass. For example, a valid email with an empty password leaves button 2
     * disabled.
     */
    private void updateLoginButton() {
        boolean emailIslValid = Utils.validEmailAddress(emailView.getText().toString());
        boolean passwordIsValid = !TextUtils.isEmpty(passwordView.getText());
        buttonBar.setButtonEnabled(2, emailIslValid && passwordIsValid);
    }

    /**
     * Each long press on the email field swaps between two fixed addresses and clears the
     * password. The flag starts false, so the first press fills in the second address.
     */
    private void addQuickCredentials() {
        emailView.setOnLongClickListener(new View.OnLongClickListener() {
            private boolean haddock = false;

            @Override
            public boolean onLongClick(View v) {
                String email;
                if (haddock) {
                    email = "test.account.one@mail.example";
                } else {
                    email = "test.account.two@mail.example";
                }
                emailView.setText(email);
                passwordView.setText(null);
                haddock = !haddock;
                return true;
            }
        });
    }

    //endregion

    //region GA tracking

    private void reportNewUserIfNeeded(boolean newUser) {
        // A new user is also reported as a registration success to the second tracker.
        if (newUser) {
            MpApplication.getGaTracker().sendEvent(getGaScreenName(), "login_new_user_created", null, 1L);
            MpApplication.getAdjustTracker().trackRegisterSuccess();
        }
    }

    /**
     * The event name depends on the login type, while the success funnel step and the tracker call
     * are the same for both.
     */
    private void reportLoginSuccess(boolean loginWithFacebook) {
        MpApplication.getGaTracker().sendEvent(getGaScreenName(),
                loginWithFacebook ? "login_with_facebook_success" : "login_success",
                null, 1L);
        MpApplication.getGaTracker().sendSuccess(getGaScreenName(), "Login", null, null);
        MpApplication.getAdjustTracker().trackLoginSuccess();
    }

    private void reportLoginFail(boolean loginWithFacebook) {
        MpApplication.getGaTracker().sendEvent(getGaScreenName(),
                loginWithFacebook ? "login_with_facebook_fail" : "login_fail",
                null, 1L);
        MpApplication.getGaTracker().sendFail(getGaScreenName(), "Login", null, null);
    }

    //endregion

    @Override
    protected void onDestroy() {
        // Unregisters before super so no bus event reaches an activity being destroyed.
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    //region events

    public static class FacebookLoginSucceededEvent {
        /**
         * Carries the SDK result to the handler that checks its token's permissions.
         */
        LoginResult loginResult;

        public FacebookLoginSucceededEvent(LoginResult loginResult) {
            this.loginResult = loginResult;
        }
    }

    /**
     * Private, but posted by the static notify methods of this class; only registered instances
     * receive it.
     */
    private static class FacebookLoginFailedEvent {
        FacebookException exception;

        public FacebookLoginFailedEvent(FacebookException e) {
            this.exception = e;
        }
    }

    private static class FacebookLoginCanceledEvent {
    }

    //endregion

    //region public FB notifications

    public static void notifyFacebookLoginSucceeded(LoginResult loginResult) {
        // Static, so it works without an instance; the event reaches only a LoginActivity
        // registered on the bus.
        MpApplication.getEventBus().post(new FacebookLoginSucceededEvent(loginResult));
    }

    public static void notifyFacebookLoginFailed(FacebookException e) {
        MpApplication.getEventBus().post(new FacebookLoginFailedEvent(e));
    }

    public static void notifyFacebookLoginCancelled() {
        MpApplication.getEventBus().post(new FacebookLoginCanceledEvent());
    }

    //endregion

    @Override
    @NotNull
    protected String getGaScreenName() {
        // Screen name used for every analytics call on this screen.
        return "Login";
    }
}
