/*
 * Posts a reply to the seller of an ad to "/advs/<adId>/reply", with a JSON body built from
 * ReplyToSellerParams, and parses the answer into a ReplyToSellerResponse. Each request gets its
 * own private listener, which serves as both the success and the error listener. That listener
 * shows toast messages and sends an analytics event labelled with the sender id. Error parsing
 * turns a "message_too_long" error code into MessageTooLongError, so the listener can pick a
 * dedicated error text.
 */
package be.syvirex.m.network.requests;

import android.content.Context;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.api.json.ShObjectMapper;
import be.syvirex.m.api.model.ReplyToSellerResponse;
import be.syvirex.m.network.listeners.ShowToastsListener;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class ReplyToSellerRequest extends BaseRequest<ReplyToSellerResponse> {

    /**
     * Each ReplyToSellerRequest has its own listener instance, so senderId holds the value from
     * this request.
     */
    private final ReplyToSellerListener replyToSellerListener;

    public ReplyToSellerRequest(ReplyToSellerParams params){
        // Creates the listener here so the private constructor can pass that one instance to super
        // as both listeners and also keep it in a field, since Java allows no code before the
        // super call.
        this(params, new ReplyToSellerListener());
    }

    private ReplyToSellerRequest(ReplyToSellerParams params, ReplyToSellerListener listener){
        super(Request.Method.POST, url("/advs/" + params.adId + "/reply"), requestBody(params), listener, listener);
        replyToSellerListener = listener;
        // The sender id is stored before the constructor returns, so it is in place before the
        // request can be queued and before either callback reads it.
        replyToSellerListener.setSenderId(params.senderId);
        replyToSellerListener.requestSubmitted();
    }

    /**
     * Serializes the params through ReplyToSenderJsonWrapper. On IOException the error is logged
     * with the params' toString, and null is returned and passed to super as the body.
     */
    private static String requestBody(final ReplyToSellerParams params) {
        String json = null;
        try {
            json = ShObjectMapper.getInstance().writeValueAsString(new ReplyToSenderJsonWrapper(params));
        } catch (IOException e) {
            Logger.e("TWH", "Cannot wrap message parameters to JSON: " + params.toString(), e);
        }
        return json;
    }

    @Override
    protected Response<ReplyToSellerResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        ReplyToSellerResponse replyToSellerResponse = getMapper().readValue(response.data, ReplyToSellerResponse.class);
        return Response.success(replyToSellerResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        // If the error codes of the failed response include "message_too_long", the error becomes
        // a MessageTooLongError, which getErrorMessage recognises by its type. Any other error
        // passes through unchanged.
        return parseErrorCodes(volleyError).contains("message_too_long") ? new MessageTooLongError() : volleyError;
    }


    private static class ReplyToSellerListener extends ShowToastsListener<ReplyToSellerResponse> {

        private int senderId;

        public void setSenderId(int senderId) {
            this.senderId = senderId;
        }

        @Override
        protected Context getContext() {
            return MpApplication.getAppContext();
        }

        @Override
        protected int getWaitingMessage() {
            return R.string.sending_message;
        }

        @Override
        protected int getSuccessMessage() {
            return R.string.message_sent;
        }

        @Override
        protected int getErrorMessage(VolleyError error) {
            return error instanceof MessageTooLongError ? R.string.message_too_long : super.getErrorMessage(error);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The superclass handling runs first, then an "R2SEmailFail" event is sent with the
            // sender id as its label, e.g. "42" for senderId 42.
            super.onErrorResponse(volleyError);
            MpApplication.getGaTracker().sendEvent("contact", "R2SEmailFail", String.valueOf(senderId), null);
        }

        @Override
        public void onResponse(ReplyToSellerResponse response) {
            super.onResponse(response);
            MpApplication.getGaTracker().sendEvent("contact", "R2SEmailSuccess", String.valueOf(senderId), null);
        }
    }

    private static class MessageTooLongError extends VolleyError {

    }

    /**
     * The public fields become the JSON keys of the request body. adId and senderId are not sent
     * here; the ad id travels in the URL.
     */
    private static class ReplyToSenderJsonWrapper {
        public String email;
        public String name;
        public String message;
        public int cc;

        private ReplyToSenderJsonWrapper(ReplyToSellerParams params) {
            this.email = params.senderEmail;
            this.name = params.senderName;
            this.message = params.message;
            // The boolean is sent as a number: sendMeACopy true gives "cc":1, and false gives
            // "cc":0.
            this.cc = params.sendMeACopy ? 1 : 0;
        }
    }

    public static class ReplyToSellerParams {
        public String adId;
        public String senderEmail;
        public String senderName;
        public int senderId;
        public String message;
        public boolean sendMeACopy; // cc

        @Override
        public String toString() {
            return "ReplyToSellerParams{" +
                    "adId=" + adId +
                    ", senderEmail='" + senderEmail + '\'' +
                    ", senderName='" + senderName + '\'' +
                    ", senderId=" + senderId +
                    ", message='" + message + '\'' +
                    ", sendMeACopy=" + sendMeACopy +
                    '}';
        }
    }
}
