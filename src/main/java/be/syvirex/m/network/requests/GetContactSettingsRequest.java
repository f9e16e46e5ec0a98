/*
 * Reads the user's chat and e-mail contact preferences and posts them as booleans on the event
 * bus. The reply is parsed into GetContactSettingsResponse, whose integer fields
 * ContactSettingsReceivedEvent turns into flags. A failure posts no event; it only shows a short
 * toast.
 */
package be.syvirex.m.network.requests;

import android.widget.Toast;

import be.syvirex.m.R;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class GetContactSettingsRequest extends BaseRequest<GetContactSettingsRequest.GetContactSettingsResponse> {

    public GetContactSettingsRequest() {
        super(Method.GET,
                url("/my/preferences/chat"),
                null,
                new OkListener(), new ErrorListener());
    }

    @Override
    protected Response<GetContactSettingsResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        GetContactSettingsResponse entity = getMapper().readValue(response.data, GetContactSettingsResponse.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    /**
     * The server sends each setting as an integer, and ContactSettingsReceivedEvent reads it as a
     * flag.
     */
    public static class GetContactSettingsResponse {
        public int chat_enabled;
        public int chat_email_notifications;
        public int email_enabled;
        public int chat_show_presence_enabled;
    }

    /**
     * Turns the integer fields into booleans once, so subscribers never see the raw values.
     */
    public static class ContactSettingsReceivedEvent {
        public final boolean chatEnabled;
        public final boolean emailNotifications;
        public final boolean emailEnabled;
        public final boolean readConfirmationEnabled;

        private ContactSettingsReceivedEvent(GetContactSettingsResponse response) {
            this.chatEnabled = fromInt(response.chat_enabled);
            this.emailNotifications = fromInt(response.chat_email_notifications);
            this.emailEnabled = fromInt(response.email_enabled);
            // The read-confirmation flag is taken from the chat_show_presence_enabled field.
            this.readConfirmationEnabled = fromInt(response.chat_show_presence_enabled);
        }

        private boolean fromInt(int intBool) {
            // Any non-zero value counts as enabled. Example: 1 and 2 both give true, and only 0
            // gives false.
            return intBool != 0;
        }
    }

    private static class OkListener implements Response.Listener<GetContactSettingsResponse> {

        @Override
        public void onResponse(GetContactSettingsResponse response) {
            ContactSettingsReceivedEvent event = new ContactSettingsReceivedEvent(response);
            MpApplication.getEventBus().post(event);
        }
    }

    /**
     * Failure is reported only to the user through a toast, so event-bus subscribers waiting for
     * ContactSettingsReceivedEvent get no signal.
     */
    private static class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The application context is used, so the toast does not depend on any particular
            // screen being alive.
            Toast.makeText(MpApplication.getAppContext(),
                    R.string.error_message_cannot_get_contact_settings, Toast.LENGTH_SHORT).show();
        }
    }
}
