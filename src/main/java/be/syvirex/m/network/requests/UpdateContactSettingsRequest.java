/*
 * Saves four chat and email preferences with a PUT of a JSON object to the chat preferences path.
 * Each flag is sent as 1 or 0. The response body is not read; success just yields an empty
 * UpdateSettingsResponse. One listener class serves as both the success and the error listener.
 * Its error text is always the same string resource, shown in the application context.
 */
package be.syvirex.m.network.requests;

import android.content.Context;

import be.syvirex.m.R;
import be.syvirex.m.network.listeners.ShowToastsListener;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateContactSettingsRequest extends BaseRequest<UpdateContactSettingsRequest.UpdateSettingsResponse> {

    public UpdateContactSettingsRequest(
            boolean messagesEnabled,
            boolean emailNotificationsEnabled,
            boolean emailEnabled,
            boolean readConfirmationEnabled) {
        // Two separate Listener instances fill both the success and the error role.
        super(Request.Method.PUT,
                url("/my/preferences/chat"),
                requestBody(messagesEnabled, emailNotificationsEnabled, emailEnabled, readConfirmationEnabled),
                new Listener(),
                new Listener());
    }

    private static String requestBody(
            boolean messagesEnabled,
            boolean emailNotificationsEnabled,
            boolean emailEnabled,
            boolean readConfirmationEnabled) {
        JSONObject json = new JSONObject();
        // If a put throws, the exception goes to Crashlytics and the partly filled object is still
        // sent.
        try {
            json.put("chat_enabled", toInt(messagesEnabled));
            json.put("chat_email_notifications", toInt(emailNotificationsEnabled));
            json.put("email_enabled", toInt(emailEnabled));
            // readConfirmationEnabled is sent under the key chat_show_presence_enabled.
            json.put("chat_show_presence_enabled", toInt(readConfirmationEnabled));
        } catch (JSONException e) {
            MpApplication.getCrashlytics().logException(e);
        }
        return json.toString();
    }

    /**
     * The flags are sent as the numbers 1 and 0, not as JSON booleans.
     */
    private static int toInt(boolean b) {
        return b ? 1 : 0;
    }

    @Override
    protected Response<UpdateSettingsResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        return Response.success(
                new UpdateSettingsResponse(),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError error) throws IOException {
        return error;
    }

    /** Dummy; the response body is not parsed. */
    public static class UpdateSettingsResponse {
    }

    private static class Listener extends ShowToastsListener<UpdateSettingsResponse> {

        @Override
        protected Context getContext() {
            // Uses the application context, so the toast does not depend on any activity still
            // existing.
            return MpApplication.getAppContext();
        }

        @Override
        protected int getErrorMessage(VolleyError error) {
            // Returns the same message whatever the error.
            return R.string.error_message_cannot_update_contact_settings;
        }
    }
}
