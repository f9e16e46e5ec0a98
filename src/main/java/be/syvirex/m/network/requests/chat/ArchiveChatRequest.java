/*
 * Archives one chat conversation with a PUT that sends no body, to a path built from the seller,
 * ad and buyer ids that ChatService extracts from the channel id. The server's reply body is
 * ignored. On success a ChatArchivedEvent is posted to the event bus, and on failure an
 * ArchiveChatRequestFailedEvent. Each event carries the channel id so subscribers can match it to
 * the conversation.
 */
package be.syvirex.m.network.requests.chat;

import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.services.chat.ChatService;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class ArchiveChatRequest extends BaseRequest<ArchiveChatRequest.ArchiveChatResponse> {

    public static String TAG = "archive_chat";

    public ArchiveChatRequest(String channelId) {
        super(Method.PUT, archiveChatUrl(channelId), null, new OkListener(channelId), new ErrorListener(channelId));
        // Tagging with TAG lets callers cancel pending archive requests as a group through
        // Volley's cancelAll(tag).
        setTag(TAG);
    }

    private static String archiveChatUrl(String channelId) {
        // Segments appear in the order seller, ad, buyer, giving
        // /my/conversations/<seller>/<ad>/<buyer>/archive before url() is applied.
        return url("/my/conversations/" + ChatService.sellerId(channelId) + "/" + ChatService.adId(channelId) + "/" + ChatService.buyerId(channelId) + "/archive");
    }

    @Override
    protected Response<ArchiveChatResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // The body is never read; success alone is signalled with an empty ArchiveChatResponse,
        // still carrying the parsed cache headers.
        ArchiveChatResponse archiveChatResponse = new ArchiveChatResponse();
        return Response.success(archiveChatResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        // Errors reach ErrorListener unchanged.
        return volleyError;
    }

    private static class OkListener implements Response.Listener<ArchiveChatResponse> {

        private final String channelId;

        public OkListener(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public void onResponse(ArchiveChatResponse archiveChatResponse) {
            ArchiveChatRequest.ChatArchivedEvent event = new ArchiveChatRequest.ChatArchivedEvent(channelId);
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
            ArchiveChatRequest.ArchiveChatRequestFailedEvent event = new ArchiveChatRequest.ArchiveChatRequestFailedEvent(volleyError, channelId);
            MpApplication.getEventBus().post(event);
        }
    }

    public static class ArchiveChatRequestFailedEvent extends BaseRequest.RequestFailedEvent {

        public final String channelId;

        public ArchiveChatRequestFailedEvent(VolleyError error, String channelId) {
            super(error);
            this.channelId = channelId;
        }
    }

    /**
     * Has no fields; it only marks a completed archive call.
     */
    public static class ArchiveChatResponse {
    }

    public static class ChatArchivedEvent {

        public final String channelId;

        public ChatArchivedEvent(String channelId) {
            this.channelId = channelId;
        }
    }
}
