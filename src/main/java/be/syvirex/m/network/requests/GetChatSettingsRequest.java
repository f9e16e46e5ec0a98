/*
 * Fetches the settings of one chat conversation and posts them on the event bus. The constructor
 * splits the channel id into seller, ad and buyer ids to form the path. A successful reply is
 * parsed into ChatInfo and posted as ChatSettingsReceivedEvent. A failure is posted as
 * ChatSettingsRequestFailed, which carries the channel id.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.services.chat.ChatService;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class GetChatSettingsRequest extends BaseRequest<ChatInfo> {

    /**
     * ChatService derives the three path parts from the channel id, giving
     * /my/conversations/{seller}/{ad}/{buyer}.
     */
    public GetChatSettingsRequest(String channelId) {
        super(Method.GET,
                url("/my/conversations/" +
                        ChatService.sellerId(channelId) + "/" +
                        ChatService.adId(channelId) + "/" +
                        ChatService.buyerId(channelId)),
                null,
                new OkListener(), new ErrorListener(channelId));
    }

    @Override
    protected Response<ChatInfo> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // The whole body maps directly to ChatInfo, with no wrapper object.
        ChatInfo entity = getMapper().readValue(response.data, ChatInfo.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    public static class ChatSettingsReceivedEvent {
        public final ChatInfo chat;

        public ChatSettingsReceivedEvent(ChatInfo chat) {
            this.chat = chat;
        }
    }

    /**
     * Keeps the channel id so a subscriber can tell which conversation failed.
     */
    public static class ChatSettingsRequestFailed extends RequestFailedEvent {
        public final String channelId;
        public ChatSettingsRequestFailed(VolleyError error, String channelId) {
            super(error);
            this.channelId = channelId;
        }
    }

    /**
     * Holds no state, so the success event carries only the ChatInfo and not the channel id it was
     * requested for.
     */
    private static class OkListener implements Response.Listener<ChatInfo> {

        @Override
        public void onResponse(ChatInfo response) {
            ChatSettingsReceivedEvent event = new ChatSettingsReceivedEvent(response);
            MpApplication.getEventBus().post(event);
        }
    }

    private static class ErrorListener implements Response.ErrorListener {

        private final String channelId;

        private ErrorListener(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ChatSettingsRequestFailed event = new ChatSettingsRequestFailed(volleyError, channelId);
            MpApplication.getEventBus().post(event);
        }
    }
}
