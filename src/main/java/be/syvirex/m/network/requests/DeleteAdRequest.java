/*
 * Deletes one of the user's ads with an HTTP DELETE. The success and error callbacks share one
 * listener class built on ShowToastsListener; its base handling runs first, then an AdDeletedEvent
 * or an AdDeleteFailedEvent carrying the same Ad is posted.
 */
package be.syvirex.m.network.requests;

import android.content.Context;

import be.syvirex.m.api.model.BaseResponse;
import be.syvirex.m.network.listeners.ShowToastsListener;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class DeleteAdRequest extends BaseRequest<BaseResponse> {

    public DeleteAdRequest(Ad ad) {
        // Two separate DeleteAdListener instances are built; Volley uses one only for success and
        // the other only for errors.
        super(Method.DELETE, url("/my/advs/" + ad.getAdId()), null, new DeleteAdListener(ad), new DeleteAdListener(ad));
    }

    @Override
    protected Response<BaseResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // Even a successful delete must return a body that parses as BaseResponse; otherwise
        // BaseRequest reports a generic parse error.
        BaseResponse result = getMapper().readValue(response.data, BaseResponse.class);

        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(result, cacheEntry);
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    private static class DeleteAdListener extends ShowToastsListener<BaseResponse> {
        private final Ad ad;

        private DeleteAdListener(Ad ad) {
            this.ad = ad;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The base listener's handling runs before the failure event is posted.
            super.onErrorResponse(volleyError);

            AdDeleteFailedEvent adDeleteFailedEvent = new AdDeleteFailedEvent(volleyError, ad);
            MpApplication.getEventBus().post(adDeleteFailedEvent);
        }

        @Override
        public void onResponse(BaseResponse response) {
            // The base listener's handling runs before the deleted event is posted.
            super.onResponse(response);

            AdDeletedEvent adDeletedEvent = new AdDeletedEvent(ad);
            MpApplication.getEventBus().post(adDeletedEvent);
        }

        @Override
        protected Context getContext() {
            // Supplies the application context to ShowToastsListener rather than any screen's
            // context.
            return MpApplication.getAppContext();
        }
    }

    public static class AdDeleteFailedEvent extends BaseRequest.RequestFailedEvent {
        private final Ad ad;

        public AdDeleteFailedEvent(VolleyError error, Ad ad) {
            // The message comes from the default mapping in RequestFailedEvent.
            super(error);
            this.ad = ad;
        }

        public Ad getAd() {
            return ad;
        }
    }

    public static class AdDeletedEvent {
        private final Ad ad;

        public AdDeletedEvent(Ad ad) {
            this.ad = ad;
        }

        public Ad getAd() {
            return ad;
        }
    }
}
