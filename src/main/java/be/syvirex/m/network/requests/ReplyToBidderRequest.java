/*
 * Sends a reply to a bidder as a POST to that bid's reply path. The body is JSON with the message
 * and a cc flag of 1 or 0. One static ShowToastsListener, shared by every instance, handles both
 * outcomes: it shows waiting, success and error toasts and sends an analytics event for success or
 * failure. The constructor calls requestSubmitted on that shared listener as each request is
 * built.
 */
package be.syvirex.m.network.requests;

import android.content.Context;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.api.json.ShObjectMapper;
import be.syvirex.m.api.model.BaseResponse;
import be.syvirex.m.network.listeners.ShowToastsListener;
import be.syvirex.m.tracking.ShGaTracker;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class ReplyToBidderRequest extends BaseRequest<BaseResponse> {

    /**
     * Static, so every reply request uses this one listener object and shares whatever state
     * ShowToastsListener keeps.
     */
    private static ShowToastsListener<BaseResponse> listener = new ShowToastsListener<BaseResponse>() {
        @Override public void onResponse(BaseResponse baseResponse) {
            super.onResponse(baseResponse);
            // The parent's handling runs first, then the analytics event records the result.
            MpApplication.getGaTracker().sendEvent("contact", "R2BEmailSuccess", ShGaTracker.buildFakeEventLabelByArc(), null);
        }

        @Override public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            MpApplication.getGaTracker().sendEvent("contact", "R2BEmailFail", ShGaTracker.buildFakeEventLabelByArc(), null);
        }

        // These string resources set the text of the waiting and success toasts.
        @Override protected int getWaitingMessage() {
            return R.string.sending_message;
        }
        @Override protected int getSuccessMessage() {
            return R.string.message_sent;
        }
        @Override protected int getErrorMessage(VolleyError volleyError) {
            // The error text comes from the shared RequestFailedEvent mapping, so replies show the
            // same messages as other failed requests.
            RequestFailedEvent requestFailedEvent = new RequestFailedEvent(volleyError);
            return requestFailedEvent.getUserFriendlyMessage();
        }
        @Override protected Context getContext() {
            return MpApplication.appContext;
        }
    };


    /**
     * @param bidId id of the bid
     * @param message reply message
     * @param sendMeACopy whether the sender gets a copy of the message
     */
    public ReplyToBidderRequest(int bidId, String message, boolean sendMeACopy) {
        super(Method.POST, url("/bids/"+bidId+"/reply"), requestBody(message, sendMeACopy), listener, listener);
        // Called in the constructor, so it runs when the request object is built, before it is
        // added to any queue.
        listener.requestSubmitted();
    }


    /**
     * If serialization fails, the error is logged and null is returned, so the request is built
     * with a null body.
     */
    private static String requestBody(String message, boolean sendMeACopy) {
        String messageJson = null;
        try {
             messageJson = ShObjectMapper.getInstance().writeValueAsString(new ReplyToBidderJsonWrapper(message, sendMeACopy));
        } catch (IOException e) {
            Logger.e("TWH", "Cannot wrap message to JSON: "+message, e);
        }
        return messageJson;
    }


    @Override protected Response<BaseResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        BaseResponse replyToSellerResponse = getMapper().readValue(response.data, BaseResponse.class);
        return Response.success(replyToSellerResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    /**
     * Serialized through its public fields. For example, ("Hi", true) becomes
     * {"message":"Hi","cc":1}.
     */
    private static class ReplyToBidderJsonWrapper {
        public String message;
        public int cc;
        private ReplyToBidderJsonWrapper(String message, boolean sendMeACopy) {
            this.message = message;
            // The boolean is sent as a number: true becomes 1 and false becomes 0.
            cc = sendMeACopy? 1 : 0;
        }
    }
}
