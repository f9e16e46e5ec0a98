/*
 * Loads one page of the user's chat conversations for a given list type (buying, selling or
 * archived) with a GET. It parses the reply into ads with their conversations, plus PubNub keys
 * and the current user's chat info, and posts the result or the failure to the event bus, tagged
 * with the same type. The type picks the query filters and is also the Volley request tag, so
 * callers can cancel outstanding loads for one list. ChatsReceivedEvent copies fields out of the
 * response, builds the user's chat keys and attaches the current user to every conversation.
 */
package be.syvirex.m.network.requests.chat;

import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.model.chat.ChatUserInfo;
import be.syvirex.m.model.chat.MyChatKeysInfo;
import be.syvirex.m.model.chat.PubnubKeys;
import be.syvirex.m.network.requests.BaseRequest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class GetChatsRequest extends BaseRequest<GetChatsRequest.ChatsResponse> {
    /**
     * Sent as limit on every page; offset is chosen by the caller.
     */
    private static final int PAGE_SIZE = 100;

    public GetChatsRequest(Type type, int offset) {
        super(Method.GET, chatsUrl(type, offset), null, new OkListener(type), new ErrorListener(type));
        setTag(type);
    }

    private static String chatsUrl(Type type, int offset) {
        // The query is appended after url() returns, and each type's parameters start with "&".
        // Example: BUYING_CHATS with offset 200 gives url("/my/conversations?") followed by
        // &display_buyer=1&display_seller=0&display_archived=0&display_active=1&offset=200&limit=100.
        return url("/my/conversations?")
                + type.requestParams
                + "&offset=" + offset
                + "&limit=" + PAGE_SIZE;
    }

    @Override
    protected Response<ChatsResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        GetChatsRequest.ChatsResponse chatsResponse = getMapper().readValue(response.data, GetChatsRequest.ChatsResponse.class);
        return Response.success(chatsResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    private static class OkListener implements Response.Listener<ChatsResponse> {

        private final Type type;

        public OkListener(Type type) {
            this.type = type;
        }

        @Override
        public void onResponse(ChatsResponse chatsResponse) {
            GetChatsRequest.ChatsReceivedEvent event = new GetChatsRequest.ChatsReceivedEvent(type, chatsResponse);
            MpApplication.getEventBus().post(event);
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final Type type;

        public ErrorListener(Type type) {
            this.type = type;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            GetChatsRequest.GetChatsRequestFailedEvent event = new GetChatsRequest.GetChatsRequestFailedEvent(type, volleyError);
            MpApplication.getEventBus().post(event);
        }
    }

    /**
     * Each constant fixes the four display flags sent to the server: buying and selling show
     * active chats from one side, and archived shows archived chats from both sides.
     */
    public enum Type {
        BUYING_CHATS("&display_buyer=1&display_seller=0&display_archived=0&display_active=1"),
        SELLING_CHATS("&display_buyer=0&display_seller=1&display_archived=0&display_active=1"),
        ARCHIVED_CHATS("&display_buyer=1&display_seller=1&display_archived=1&display_active=0");

        private final String requestParams;

        Type(String requestParams) {
            this.requestParams = requestParams;
        }
    }

    public static class ChatsResponse {
        public int count;
        public List<Ad> result;
        public PubnubKeys pubnub_keys;
        public ChatUserInfo this_user;
    }

    public static class GetChatsRequestFailedEvent extends BaseRequest.RequestFailedEvent {

        public final Type type;

        public GetChatsRequestFailedEvent(Type type, VolleyError error) {
            super(error);
            this.type = type;
        }
    }

    public static class ChatsReceivedEvent {

        public final List<Ad> adsWithChats;
        public final Type type;
        public final int count;
        public final MyChatKeysInfo myChatKeys;

        private ChatsReceivedEvent(Type type, ChatsResponse response) {
            this.type = type;
            this.adsWithChats = response.result;
            this.count = response.count;
            // Combines the response's PubNub keys with the current user's auth key and user
            // channel into one MyChatKeysInfo.
            this.myChatKeys = new MyChatKeysInfo(response.pubnub_keys, response.this_user.auth_key, response.this_user.user_channel);

            fillThisUser(response.this_user);
        }

        private void fillThisUser(ChatUserInfo this_user) {
            // A response without a result list leaves adsWithChats null and skips the loop.
            if (this.adsWithChats == null) {
                return;
            }
            for (Ad ad : this.adsWithChats) {
                for (ChatInfo chat : ad.getConversations()) {
                    // Every conversation of every ad gets a reference to the same ChatUserInfo
                    // instance taken from the response.
                    chat.this_user = this_user;
                }
            }
        }
    }

}
