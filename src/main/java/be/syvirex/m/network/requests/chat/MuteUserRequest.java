/*
 * Mutes a user in a conversation with a POST to a /mute_user path built from the seller, ad and
 * buyer ids ChatService derives from the channel id. The body is a fixed JSON object and the reply
 * body is not read. Success posts UserMutedEvent and failure posts MuteUserRequestFailedEvent,
 * both carrying the channel id so subscribers can find the conversation.
 */
package be.syvirex.m.network.requests.chat;

import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.services.chat.ChatService;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class MuteUserRequest extends BaseRequest<MuteUserRequest.MuteUserResponse> {

    public static String TAG = "mute_user";

    public MuteUserRequest(String channelId) {
        super(Request.Method.POST, muteUserUrl(channelId), muteUserBody(), new OkListener(channelId), new ErrorListener(channelId));
    }

    private static String muteUserBody() {
        // Every call sends the same body, {"reason": "empty"}, whatever the conversation.
        return "{\"reason\": \"empty\"}";
    }

    private static String muteUserUrl(String channelId) {
        // Same path layout as the archive and new-message requests:
        // /my/conversations/<seller>/<ad>/<buyer>/mute_user before url() is applied.
        return url("/my/conversations/" + ChatService.sellerId(channelId) + "/" + ChatService.adId(channelId) + "/" + ChatService.buyerId(channelId) + "/mute_user");
    }

    @Override
    protected Response<MuteUserResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // Success is signalled with an empty MuteUserResponse; the body is ignored but cache
        // headers are still parsed.
        MuteUserResponse muteUserResponse = new MuteUserResponse();
        return Response.success(muteUserResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        // Passed through unchanged to ErrorListener, which posts the failure event.
        return volleyError;
    }

    private static class OkListener implements Response.Listener<MuteUserResponse> {

        private final String channelId;

        public OkListener(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public void onResponse(MuteUserResponse muteUserResponse) {
            MuteUserRequest.UserMutedEvent event = new MuteUserRequest.UserMutedEvent(channelId);
            MpApplication.getEventBus().post(event);
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final String channelId;

        public ErrorListener(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MuteUserRequest.MuteUserRequestFailedEvent event = new MuteUserRequest.MuteUserRequestFailedEvent(volleyError, channelId);
            MpApplication.getEventBus().post(event);
        }
    }

    public static class MuteUserRequestFailedEvent extends BaseRequest.RequestFailedEvent {

        public final String channelId;

        public MuteUserRequestFailedEvent(VolleyError error, String channelId) {
            super(error);
            this.channelId = channelId;
        }
    }

    /**
     * Has no fields; a mute result carries nothing beyond success.
     */
    public static class MuteUserResponse {
    }

    /**
     * Posted once the server accepts the mute, keyed by channel id.
     */
    public static class UserMutedEvent {

        public final String channelId;

        public UserMutedEvent(String channelId) {
            this.channelId = channelId;
        }
    }
}
