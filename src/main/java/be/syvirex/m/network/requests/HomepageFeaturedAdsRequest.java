/*
 * Calls the homepage endpoint, parses the body with the same SearchResponse model used for search
 * results, and posts the list of ads on the event bus. A failure is posted as
 * HomepageFeaturedAdsRequestFailedEvent with the Volley error.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.api.model.SearchResponse;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

/**
 * Loads the featured ads for the homepage.
 */
public class HomepageFeaturedAdsRequest extends BaseRequest<SearchResponse> {

    public HomepageFeaturedAdsRequest() {
        super(Method.GET,
                url("/advs/homepage"),
                null,
                new OkListener(), new ErrorListener());
    }

    @Override
    protected Response<SearchResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // The reply is read as a SearchResponse, and only its result list is used later.
        SearchResponse entity = getMapper().readValue(response.data, SearchResponse.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    public static class HomepageFeaturedAdsReceivedEvent {
        public final List<Ad> ads;

        /**
         * The constructor is private, so only this request's listener creates these events.
         */
        private HomepageFeaturedAdsReceivedEvent(List<Ad> ads) {
            this.ads = ads;
        }
    }

    /**
     * Private constructor as well; subscribers only receive this event and cannot create it.
     */
    public static class HomepageFeaturedAdsRequestFailedEvent extends RequestFailedEvent {

        private HomepageFeaturedAdsRequestFailedEvent(VolleyError error) {
            super(error);
        }
    }

    private static class OkListener implements Response.Listener<SearchResponse> {

        @Override
        public void onResponse(SearchResponse searchResponse) {
            // The list from getResult is passed on as is, without copying or filtering.
            HomepageFeaturedAdsReceivedEvent event = new HomepageFeaturedAdsReceivedEvent(searchResponse.getResult());
            MpApplication.getEventBus().post(event);
        }

    }

    private static class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            HomepageFeaturedAdsRequestFailedEvent event = new HomepageFeaturedAdsRequestFailedEvent(volleyError);
            MpApplication.getEventBus().post(event);
        }
    }
}
