/*
 * Tells the server a new message was sent in a conversation. It does this with a POST that has no
 * body, to a /new_message path built from the seller, ad and buyer ids ChatService takes from the
 * channel id. A success posts NewMessageReportedEvent with the channel id. Failures go to a
 * listener that does nothing, so no event is posted and subscribers hear only about successes.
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

public class ChatNewMessageSentRequest extends BaseRequest<ChatNewMessageSentRequest.ChatNewMessageSentResponse> {
    private final String channelId;

    public ChatNewMessageSentRequest(String channelId) {
        super(Request.Method.POST, newMessageUrl(channelId), null, new OkListener(channelId), new ErrorListener());
        this.channelId = channelId;
    }

    private static String newMessageUrl(String channelId) {
        return url("/my/conversations/" + ChatService.sellerId(channelId) + "/" + ChatService.adId(channelId) + "/" + ChatService.buyerId(channelId) + "/new_message");
    }

    @Override
    protected Response<ChatNewMessageSentResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // The reply body is ignored; an empty ChatNewMessageSentResponse signals success, with
        // cache headers parsed from the response.
        ChatNewMessageSentResponse newMessageSentResponse = new ChatNewMessageSentResponse();
        return Response.success(newMessageSentResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        // Returned unchanged, the error reaches the empty ErrorListener.
        return volleyError;
    }

    public static class ChatNewMessageSentResponse {
    }

    private static class OkListener implements Response.Listener<ChatNewMessageSentResponse> {

        private final String channelId;

        public OkListener(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public void onResponse(ChatNewMessageSentResponse chatNewMessageSentResponse) {
            NewMessageReportedEvent event = new NewMessageReportedEvent(channelId);
            MpApplication.getEventBus().post(event);
        }
    }

    /**
     * Swallows every error: nothing is logged or posted.
     */
    private static class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {

        }
    }

    /**
     * Carries only the channel id of the conversation whose new message the server accepted.
     */
    public static class NewMessageReportedEvent {

        public final String channelId;

        public NewMessageReportedEvent(String channelId) {
            this.channelId = channelId;
        }
    }
}
