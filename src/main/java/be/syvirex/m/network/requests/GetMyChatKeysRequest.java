/*
 * Fetches the user's chat credentials and posts them on the event bus. A successful reply is
 * parsed into GetMyChatKeysResponse, and OkListener repacks it into a MyChatKeysInfo inside
 * MyChatKeysReceivedEvent. A failure is posted as MyChatKeysRequestFailedEvent.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.model.chat.ChatChannelInfo;
import be.syvirex.m.model.chat.MyChatKeysInfo;
import be.syvirex.m.model.chat.PubnubKeys;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class GetMyChatKeysRequest extends BaseRequest<GetMyChatKeysRequest.GetMyChatKeysResponse> {

    /**
     * With backoff multiplier 1f, Volley's DefaultRetryPolicy adds the current timeout to itself
     * on each retry. The attempts therefore wait 30000, 60000, 120000 and 240000 ms before the
     * request fails.
     */
    public GetMyChatKeysRequest() {
        super(Method.GET, url("/my/keys"), null, new OkListener(), new ErrorListener());
        // 30 s timeout with up to 3 retries
        this.setRetryPolicy(new DefaultRetryPolicy(30000, 3, 1f));
    }

    @Override
    protected Response<GetMyChatKeysResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        GetMyChatKeysResponse entity = getMapper().readValue(response.data, GetMyChatKeysResponse.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    /**
     * Field names match the JSON keys auth_key, pubnub_keys and user_channel.
     */
    public static class GetMyChatKeysResponse {
        public String auth_key;
        public PubnubKeys pubnub_keys;
        public ChatChannelInfo user_channel;
    }

    public static class MyChatKeysReceivedEvent {
        private final MyChatKeysInfo myChatKeysInfo;

        public MyChatKeysReceivedEvent(MyChatKeysInfo myChatKeysInfo) {
            this.myChatKeysInfo = myChatKeysInfo;
        }

        public MyChatKeysInfo getMyChatKeysInfo() {
            return myChatKeysInfo;
        }
    }

    /**
     * Carries only the Volley error; there is no request-specific data to attach.
     */
    public static class MyChatKeysRequestFailedEvent extends RequestFailedEvent {
        public MyChatKeysRequestFailedEvent(VolleyError error) {
            super(error);
        }
    }

    private static class OkListener implements Response.Listener<GetMyChatKeysResponse> {

        @Override
        public void onResponse(GetMyChatKeysResponse response) {
            // MyChatKeysInfo takes its arguments in the order pubnub keys, auth key, user channel,
            // which is not the field order of the response.
            MpApplication.getEventBus().post(new MyChatKeysReceivedEvent(
                    new MyChatKeysInfo(response.pubnub_keys, response.auth_key, response.user_channel)));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new MyChatKeysRequestFailedEvent(volleyError));
        }
    }
}
