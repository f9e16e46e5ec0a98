package be.syvirex.m.controllers;

import android.os.Bundle;

import be.syvirex.m.api.model.LogoutResponse;
import be.syvirex.m.model.User;
import be.syvirex.m.network.requests.EncryptedIdRequest;
import be.syvirex.m.network.requests.LoginRequest;
import be.syvirex.m.network.requests.LogoutRequest;

import com.android.volley.Request;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

/**
 * Controller for the login page. Contains the logic behind login.
 */
public class LoginController {
    public static final List<String> FACEBOOK_READ_PERMISSIONS = Arrays.asList("email");
    public static final String FACEBOOK_EMAIL_PERMISSION = "email";

    public static final String EXTRA_FACEBOOK_TOKEN = "extra_facebook_token";
    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_IS_NEW_USER = "extra_is_new_user";

    /**
     * Log-out the current user.
     */
    public void logout() {
        // The token is read before clearLoginState() removes it, so the logout request still
        // carries it. Reading it after the clear would give null.
        String token = MpApplication.getSettings().getString("token", null);

        Request<LogoutResponse> request = new LogoutRequest(token);
        // The request is only queued. Logout goes on locally whether or not the server call
        // succeeds.
        MpApplication.getRequestQueue().add(request);

        // No need to wait for the response. The token and user data is cleared.
        clearLoginState();

        // This is posted after the local state is cleared, so subscribers already see no logged-in
        // user and no stored token.
        MpApplication.getEventBus().post(new LoggedOutEvent());
    }

    /**
     * Do a Facebook login request.
     *
     * @param facebookToken The Facebook token.
     * @param extras        Optional metadata to include in the {@link LoggedInEvent} (or {@link LoginFailedEvent}).
     */
    public void login(final String facebookToken, final Bundle extras) {
        LoginRequest request = new LoginRequest(facebookToken, extras);
        MpApplication.getRequestQueue().add(request);
    }

    /**
     * Do an email-password login request.
     *
     * @param email    The e-mail address.
     * @param password The password.
     * @param extras   Optional metadata to include in the {@link LoggedInEvent} (or {@link LoginFailedEvent}).
     */
    public void login(final String email, final String password, final Bundle extras) {
        LoginRequest request = new LoginRequest(email, password, extras);
        MpApplication.getRequestQueue().add(request);
    }

    /**
     * The user and token are stored before LoggedInEvent is posted, so listeners reading
     * MpApplication see the new login. "last_email" survives a later logout because
     * clearLoginState() removes only "token".
     */
    public void onEvent(LoginRequest.LoginRequestSuccessEvent event) {
        MpApplication.getInstance().setLoggedInUser(event.user);
        MpApplication.getSettings().putString("token", event.token);
        MpApplication.getSettings().putString("last_email", event.user.getEmail());

        MpApplication.getEventBus().post(new LoggedInEvent(event.user, event.extras));
    }

    /**
     * A failed login also drops any previous session before the failure is reported with the
     * extras given to login().
     */
    public void onEvent(LoginRequest.LoginRequestFailedEvent event) {
        clearLoginState();

        LoginFailedEvent loginFailedEvent = new LoginFailedEvent(event.extras, event.getUserFriendlyMessage());
        MpApplication.getEventBus().post(loginFailedEvent);
    }

    /**
     * When the user with the encrypted id is the currently logged in user, keep the known email address
     * and replace the logged in user with it.
     */
    public void onEvent(EncryptedIdRequest.EncryptedIdRequestSuccessEvent event) {
        User userWithEncryptedId = event.getUser();
        User currentlyLoggedIn = MpApplication.getInstance().getLoggedInUser();

        // The user is replaced only when someone is logged in and the uids match. Otherwise the
        // event is ignored. The fetched user's email is overwritten with the one already held.
        if (currentlyLoggedIn != null && currentlyLoggedIn.getUid() == userWithEncryptedId.getUid()) {
            userWithEncryptedId.setEmail(currentlyLoggedIn.getEmail());
            MpApplication.getInstance().setLoggedInUser(userWithEncryptedId);
        }
    }

    public void onEvent(EncryptedIdRequest.EncryptedIdRequestFailedEvent event) {
        MpApplication.getCrashlytics().log(String.format(Locale.ENGLISH,
                "Getting encrypted id failed with response code: %s",
                event.getError().networkResponse != null
                        ? String.valueOf(event.getError().networkResponse.statusCode) : "none"));
    }

    /**
     * A user has logged in successfully.
     */
    public static class LoggedInEvent {
        /**
         * Successfully logged in user.
         */
        private final User user;
        /**
         * Data that was passed to the {@link #login(String, Bundle) login} call.
         */
        @Nullable
        private final Bundle extras;

        public LoggedInEvent(final User user, @Nullable final Bundle extras) {
            this.user = user;
            this.extras = extras;
        }

        public User getUser() {
            return user;
        }

        @Nullable
        public Bundle getExtras() {
            return extras;
        }

        /**
         * Gives null when there are no extras or the key is absent.
         */
        public String getStringExtra(final String key) {
            return extras == null ? null : extras.getString(key);
        }

        /**
         * Gives defaultValue when there are no extras or the key is absent. The same holds for
         * getBooleanExtra.
         */
        public int getIntExtra(final String key, final int defaultValue) {
            return extras != null ? extras.getInt(key, defaultValue) : defaultValue;
        }

        public boolean getBooleanExtra(final String key, final boolean defaultValue) {
            return extras != null ? extras.getBoolean(key, defaultValue) : defaultValue;
        }
    }

    /**
     * The current user has been logged out.
     */
    public class LoggedOutEvent { }

    /**
     * A user tried to log-in, but this failed.
     */
    public static class LoginFailedEvent {
        /**
         * Data that was passed to the {@link #login(String, Bundle) login} call.
         */
        @Nullable
        public final Bundle extras;
        public final int userFriendlyMessage;

        public LoginFailedEvent(@Nullable final Bundle extras, int userFriendlyMessage) {
            this.extras = extras;
            this.userFriendlyMessage = userFriendlyMessage;
        }
    }

    /**
     * Clear all data related to the current login. Should be called for ex. when the login failed.
     */
    private void clearLoginState() {
        // Only the user and "token" are cleared. "last_email" is kept.
        MpApplication.getInstance().setLoggedInUser(null);
        MpApplication.getSettings().remove("token");
    }
}
