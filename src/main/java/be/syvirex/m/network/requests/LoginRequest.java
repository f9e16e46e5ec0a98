/*
 * Logs a user in either by posting e-mail and password JSON to /user/login or by posting a
 * Facebook access token to /user/facebook_connect. The outcome is reported through the event bus.
 * A Bundle of extras travels from the constructor through both listeners into the posted events.
 * The put helpers store the credential in it and remove the key left by the other login kind. On
 * success, OkListener copies the e-mail from the bundle onto the user, and
 * LoginRequestSuccessEvent adds a new-user flag to that same bundle. On failure,
 * parseNetworkErrorInner turns an "invalid_credentials" code into InvalidCredentialsError, for
 * which ErrorListener sets a login-failed message.
 */
package be.syvirex.m.network.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.api.json.ShObjectMapper;
import be.syvirex.m.api.model.LoginResponse;
import be.syvirex.m.model.User;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoginRequest extends BaseRequest<LoginResponse> {

    public static final String TAG = "login";

    public LoginRequest(String email, String password, @Nullable Bundle extras) {
        super(Method.POST, url("/user/login"), body(email, password),
                new OkListener(putEmail(email, extras)), new ErrorListener(putEmail(email, extras)));
        // The e-mail login is never cached, and the tag lets a pending login be cancelled by tag.
        setShouldCache(false);
        setTag(TAG);
    }

    public LoginRequest(String facebookAccessToken, @Nullable Bundle extras) {

        super(Method.POST, url("/user/facebook_connect"), facebookConnectBody(facebookAccessToken),
                new OkListener(putFacebookToken(facebookAccessToken, extras)), new ErrorListener(putFacebookToken(facebookAccessToken, extras)));
    }

    /**
     * Serializes {"facebook_access_token": token}. If serialization throws, the exception is
     * logged and reported to Crashlytics, and null is returned as the body.
     */
    private static String facebookConnectBody(String facebookAccessToken) {
        String body = null;
        try {
            body = ShObjectMapper.getInstance().writeValueAsString(new FacebookToken(facebookAccessToken));
        } catch (IOException e) {
            Logger.e("TWH-net", "", e);
            MpApplication.getCrashlytics().logException(e);
        }

        return body;
    }

    /**
     * Serializes a Credentials object to JSON with email and password keys; if serialization
     * throws, the error is logged and null is returned as the body.
     */
    private static String body(String user, String password) {
        Credentials c = new Credentials(user, password);

        String body = null;
        try {
            body = ShObjectMapper.getInstance().writeValueAsString(c);
        } catch (IOException e) {
            Logger.e("TWH-net", "Cannot put credentials to JSON: " + c.toString(), e);
        }

        return body;
    }

    @Override
    protected Response<LoginResponse> parseNetworkResponseInner(NetworkResponse networkResponse) throws IOException {
        LoginResponse loginResponse = getMapper().readValue(networkResponse.data, LoginResponse.class);
        // A null cache entry is passed, so Volley stores nothing for this response.
        return Response.success(loginResponse, null);
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        // The new error keeps the original networkResponse. ErrorListener can then pick the
        // login-failed message by type alone.
        if (parseErrorCodes(volleyError).contains("invalid_credentials")) {
            volleyError = new InvalidCredentialsError(volleyError.networkResponse);
        }
        return volleyError;
    }

    //region Events
    public static class LoginRequestSuccessEvent {

        @NotNull
        public final Bundle extras;
        public final String token;
        public final User user;

        public LoginRequestSuccessEvent(LoginResponse loginResponse, @NonNull Bundle extras) {
            this.user = loginResponse.getUser();
            this.token = loginResponse.getToken();
            this.extras = extras;
            // This writes into the bundle that was passed in, so a caller-supplied bundle is
            // changed in place and also carries the flag.
            this.extras.putBoolean("extra_is_new_user", loginResponse.isNewUser());
        }
    }

    public static class LoginRequestFailedEvent extends RequestFailedEvent {

        @NotNull
        public final Bundle extras;

        public LoginRequestFailedEvent(VolleyError volleyError, @NonNull Bundle extras) {
            super(volleyError);
            this.extras = extras;
        }
    }
    //endregion

    //region Errors
    public static class InvalidCredentialsError extends ServerError {
        public InvalidCredentialsError(NetworkResponse networkResponse) {
            super(networkResponse);
        }
    }

    public static class AlreadyLoggedInError extends ServerError {
        public AlreadyLoggedInError(NetworkResponse networkResponse) {
            super(networkResponse);
        }
    }
    //endregion

    private static class FacebookToken {

        /**
         * The field name is the JSON key the facebook_connect endpoint receives.
         */
        public String facebook_access_token;

        public FacebookToken(String facebookAccessToken) {
            facebook_access_token = facebookAccessToken;
        }
    }

    /**
     * Its public fields become the JSON keys email and password.
     */
    private static class Credentials {

        public String email;
        public String password;

        Credentials(String email, String password) {

            this.email = email;
            this.password = password;
        }
    }

    private static class OkListener implements Response.Listener<LoginResponse> {

        @NotNull
        private final Bundle extras;

        private OkListener(@NonNull Bundle extras) {
            this.extras = extras;
        }

        @Override
        public void onResponse(LoginResponse loginResponse) {
            // For Facebook logins there is no "extra_email" (put drops it), so getString returns
            // null and the user's email is set to null.
            loginResponse.getUser().setEmail(extras.getString("extra_email"));
            // The event receives the same bundle instance, which LoginRequestSuccessEvent then
            // adds the new-user flag to.
            MpApplication.getEventBus().post(new LoginRequestSuccessEvent(loginResponse, extras));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {

        @NotNull
        private final Bundle extras;

        private ErrorListener(@NonNull Bundle extras) {
            this.extras = extras;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            RequestFailedEvent errorEvent = new LoginRequestFailedEvent(error, extras);
            // Only the invalid-credentials case gets the login-failed text; every other error
            // keeps the message RequestFailedEvent chose.
            if (error instanceof InvalidCredentialsError) {
                errorEvent.setUserFriendlyMessage(R.string.loginFailMessage);
            }
            MpApplication.getEventBus().post(errorEvent);
        }
    }

    @NotNull
    private static Bundle putEmail(String email, Bundle extras) {
        return put(extras, "extra_email", email, "extra_facebook_token");
    }

    @NotNull
    private static Bundle putFacebookToken(String facebookAccessToken, Bundle extras) {
        return put(extras, "extra_facebook_token", facebookAccessToken, "extra_email");
    }

    /**
     * The caller's bundle is used again for a later try, so what a try of the other kind left in it
     * (otherKey) is dropped: a Facebook login takes no e-mail from an earlier e-mail try.
     */
    @NonNull
    private static Bundle put(Bundle extras, String key, String value, String otherKey) {
        // When extras is null, each put call creates its own Bundle. Because the constructors call
        // put twice, the two listeners then hold separate bundles; a non-null bundle is shared by
        // both.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.remove(otherKey);
        extras.putString(key, value);
        return extras;
    }
}
