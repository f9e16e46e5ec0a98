package be.syvirex.m.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.codehaus.jackson.JsonNode;

/**
 * Loads the full details of one ad from the URL the given ad carries (GET /advs/{id}). The result
 * arrives on the bus as AdDetailsUpdatedEvent, or AdDetailsRequestFailedEvent with the requested
 * ad.
 */
public class AdDetailsRequest extends BaseRequest<Ad> {

    /**
     * AdController and the waiting dialog of MyAdsFragment cancel pending details through this tag.
     */
    public static final String TAG = "ad_details";

    private final Ad requestedAd;

    public AdDetailsRequest(Ad ad) {
        super(Method.GET, ad.getUrl(), null, new OkListener(), new ErrorListener(ad));
        this.requestedAd = ad;
        setTag(TAG);
    }

    @Override
    protected Response<Ad> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        JsonNode root = getMapper().readTree(response.data);
        // The ad may come bare or inside the usual {"result": ...} wrapper.
        JsonNode adNode = root.get("result");
        if (adNode == null || !adNode.isObject()) {
            adNode = root;
        }
        Ad details = getMapper().treeToValue(adNode, Ad.class);

        // Controllers match the details to their cached ads by id, so the requested id is kept
        // when the body has none.
        if (Ad.ID_NOT_SET.equals(details.getAdId())) {
            details.setAdId(requestedAd.getAdId());
        }
        // A parsed ad starts as INCOMPLETE; these are the full details.
        details.setComplete(true);

        return Response.success(details, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    /*
        Events
     */

    /**
     * Posted with fresh details, and also for local changes of an ad (favourite flag, upload).
     * Without a Part the event counts as Part.OTHER.
     */
    public static class AdDetailsUpdatedEvent {
        private final Ad ad;
        private final Ad.Part part;

        public AdDetailsUpdatedEvent(Ad ad, Ad.Part part) {
            this.ad = ad;
            this.part = part;
        }

        public AdDetailsUpdatedEvent(Ad ad) {
            this(ad, Ad.Part.OTHER);
        }

        public Ad getAd() {
            return ad;
        }

        public Ad.Part getPart() {
            return part;
        }
    }

    /**
     * Carries the requested ad, so receivers can match it by id.
     */
    public static class AdDetailsRequestFailedEvent extends RequestFailedEvent {
        private final Ad ad;

        public AdDetailsRequestFailedEvent(Ad ad, VolleyError error) {
            super(error);
            this.ad = ad;
        }

        public Ad getAd() {
            return ad;
        }
    }

    /*
        Listeners
     */

    private static class OkListener implements Response.Listener<Ad> {

        @Override
        public void onResponse(Ad ad) {
            MpApplication.getEventBus().post(new AdDetailsUpdatedEvent(ad));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final Ad ad;

        public ErrorListener(Ad ad) {
            this.ad = ad;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new AdDetailsRequestFailedEvent(ad, volleyError));
        }
    }
}
