/*
 * Fetches the conversation between one seller and one customer about one ad, and reports the
 * outcome by posting an event on the application event bus instead of returning it to the caller.
 * On success, parseNetworkResponseInner turns the body into a ChatInfo and sets its more-messages
 * flag from the status. OkListener then pairs that ChatInfo with the ad in a
 * ChatInitRequestSucceededEvent. On failure, ErrorLister posts a ChatInitRequestFailedEvent tagged
 * with the channel id built from the same three values, and that event picks a blocked-chat
 * message for a forbidden response.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.R;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.services.chat.ChatService;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.net.HttpURLConnection;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class InitChatRequest extends BaseRequest<ChatInfo> {

    public InitChatRequest(int sellerId, Ad ad, int customerId) {

        // The path is seller, ad, customer in that order; seller 5, ad "abc" and customer 9 give
        // /my/conversations/5/abc/9. The same three values build the channel id, so a failure
        // subscriber can tell which conversation failed.
        super(Method.GET, url("/my/conversations/" + sellerId + "/" + ad.getAdId() + "/" + customerId),
                null, new OkListener(ad), new ErrorLister(ChatService.channelId(sellerId, ad.getAdId(), customerId)));
    }

    @Override
    protected Response<ChatInfo> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        ChatInfo chat = getMapper().readValue(response.data, ChatInfo.class);
        // A status of "initialized" marks a conversation with no earlier messages, so
        // hasMoreMessages becomes false. Any other status, including null, sets it true.
        boolean isChatNew = "initialized".equals(chat.status);
        chat.setHasMoreMessages(!isChatNew);

        return Response.success(chat, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        // Errors pass through unchanged; the text shown to the user is chosen later by
        // ChatInitRequestFailedEvent.
        return volleyError;
    }

    @Deprecated
    public static class ChatInitRequestSucceededEvent {

        private final Ad ad;
        private final ChatInfo chatInfo;

        public ChatInitRequestSucceededEvent(Ad ad, ChatInfo chatInfo) {

            this.ad = ad;
            this.chatInfo = chatInfo;
        }

        public ChatInfo chatInfo() {
            return chatInfo;
        }

        public Ad getAd() {
            return ad;
        }
    }

    private static class OkListener implements Response.Listener<ChatInfo> {

        private final Ad ad;

        public OkListener(Ad ad) {
            this.ad = ad;
        }

        @Override
        public void onResponse(ChatInfo chatInfo) {
            // The ad given to the constructor rides along, because ChatInfo alone does not carry
            // it to the subscriber.
            ChatInitRequestSucceededEvent event = new ChatInitRequestSucceededEvent(ad, chatInfo);
            MpApplication.getEventBus().post(event);
        }
    }

    @Deprecated
    public static class ChatInitRequestFailedEvent extends RequestFailedEvent {

        public final String channelId;

        private ChatInitRequestFailedEvent(String channelId, VolleyError volleyError) {
            super(volleyError);
            this.channelId = channelId;
        }

        @Override
        protected int getUserFriendlyMessage(VolleyError volleyError) {

            // The null check comes first because an error may arrive without any HTTP response.
            // The blocked-chat message needs both a 403 status and a "forbidden" error code; a 403
            // without that code falls through.
            if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                if (parseErrorCodes(volleyError).contains("forbidden")) {
                    return R.string.message_chat_blocked;
                }
            }

            return super.getUserFriendlyMessage(volleyError);
        }

        @Override
        protected int getDefaultUserFriendlyErrorMessage() {
            // Chat-specific fallback message resource, used in place of the generic default.
            return R.string.error_message_chat_unknown_error;
        }
    }

    private static class ErrorLister implements Response.ErrorListener {

        private final String channelId;

        public ErrorLister(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // channelId was fixed when the request was built, so the event names the conversation
            // even though the error itself does not.
            ChatInitRequestFailedEvent event = new ChatInitRequestFailedEvent(channelId, volleyError);
            MpApplication.getEventBus().post(event);
        }
    }
}
