/*
 * Tracks a single top-up info request and its outcome for the UI. requestTopUpAdInfo queues the
 * network request. The event-bus handlers for received, failed and cancelled events then update
 * three shared fields: infoRequested, topUpAdInfo and userFriendlyMessage. Every change except a
 * cancellation posts an InvalidatedEvent, after which subscribers read the state through the
 * getters. While infoRequested is true, further request calls are ignored.
 */
package be.syvirex.m.controllers;

import android.support.annotation.Nullable;

import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.TopUpAdInfoRequest;

import nl.brisabex.android.MpApplication;

/**
 * A controller handling top-up info requests.
 */
public class TopUpAdController {

    public TopUpAdController() { }

    public void requestTopUpAdInfo(String adId) {
        // This flag blocks duplicate requests until a received, failed or cancelled event resets
        // it.
        if (!infoRequested) {
            infoRequested = true;
            topUpAdInfo = null;
            userFriendlyMessage = NO_ERROR;
            MpApplication.getRequestQueue().add(new TopUpAdInfoRequest(adId));
            // Posting before any response arrives lets subscribers show the pending state, with
            // null info and NO_ERROR.
            notifyInvalidated();
        }
    }

    public void cancelRequest() {
        // Cancels by tag; the cancellation handler below resets infoRequested only when its event
        // carries this same tag.
        MpApplication.getRequestQueue().cancelAll("top_up_ad_info_request");
    }

    public void clear() {
        // Resets the flag directly instead of waiting for a cancellation event, so a new request
        // can go out at once; no InvalidatedEvent is posted here.
        infoRequested = false;
        topUpAdInfo = null;
        userFriendlyMessage = NO_ERROR;
        cancelRequest();
    }

    //region Events handling

    public void onEvent(TopUpAdInfoRequest.TopUpAdInfoReceivedEvent event) {
        topUpAdInfo = new TopUpAdInfo(event.getResponse());
        infoRequested = false;
        userFriendlyMessage = NO_ERROR;
        notifyInvalidated();
    }

    public void onEvent(TopUpAdInfoRequest.TopUpAdInfoFailedEvent event) {
        topUpAdInfo = null;
        infoRequested = false;
        userFriendlyMessage = event.getUserFriendlyMessage();
        notifyInvalidated();
    }

    public void onEvent(BaseRequest.RequestCancelledEvent event) {
        // Other cancelled requests are ignored, and the stored info and error are left unchanged
        // and no InvalidatedEvent is posted.
        if ("top_up_ad_info_request".equals(event.getTag())) {
            infoRequested = false;
        }
    }

    //endregion

    private void notifyInvalidated() {
        MpApplication.getEventBus().post(new InvalidatedEvent());
    }

    //region Public getters

    public int getUserFriendlyErrorMessage() {
        return userFriendlyMessage;
    }

    @Nullable
    public TopUpAdInfo getTopUpAdInfo() {
        return topUpAdInfo;
    }

    //endregion

    /**
     * Check for whether top-up via call is possible for the current environment and device
     * @return boolean
     */
    public static boolean isTopUpEnabled() {
        // For example, a configured country "FR" lowercases to "fr" and disables top-up whatever
        // the device can do; any other country also needs a device that can make calls.
        boolean frApplication = "fr".equals(MpApplication.config().getCountry().toLowerCase());
        return (!frApplication && MpApplication.getDeviceInfo().deviceCanMakeCalls());
    }


    /**
     * Event to notify our subscribers that the controller state has changed.
     */
    public static class InvalidatedEvent {
    }

    /**
     * Unchangeable simple object holding top up ad related data.
     */
    public static class TopUpAdInfo {

        private final String smsPhoneNumber;
        private final String ivrPhoneNumber;

        private final String code;

        private final int ivrPriceCents;
        private final int smsPriceCents;

        /**
         * The constructor is private, so instances come only from the received-event handler,
         * which copies the five response fields once.
         */
        private TopUpAdInfo(TopUpAdInfoRequest.TopUpInfoResponse response) {
            smsPhoneNumber = response.sms_phone_number;
            ivrPhoneNumber = response.ivr_phone_number;
            smsPriceCents = response.sms_price_in_cents;
            ivrPriceCents = response.ivr_price_in_cents;
            code = response.code;
        }

        public String getSmsPhoneNumber() {
            return smsPhoneNumber;
        }

        public String getIvrPhoneNumber() {
            return ivrPhoneNumber;
        }

        public String getCode() {
            return code;
        }

        public int getIvrPriceCents() {
            return ivrPriceCents;
        }

        public int getSmsPriceCents() {
            return smsPriceCents;
        }
    }

    /**
     * A sentinel meaning no error; any other value is whatever the failed event supplied.
     */
    public static final int NO_ERROR = -1;
    private int userFriendlyMessage = NO_ERROR;
    private boolean infoRequested = false;
    @Nullable
    private TopUpAdInfo topUpAdInfo;

}
