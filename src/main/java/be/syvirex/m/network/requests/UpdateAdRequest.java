/*
 * Sends an edited ad with a PUT to its existing ad path. It reuses PlaceAdRequest for the body and
 * listeners but overrides parsing. After parsing, the response's adv_id is set from the ad itself.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.model.SyiAd;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.datamodel.Ad;

public class UpdateAdRequest extends PlaceAdRequest {

    private final Ad ad;

    public UpdateAdRequest(SyiAd mAd) {
        super(Request.Method.PUT, url("/my/advs/" + mAd.getOriginalAd().getAdId()), mAd);
        // Converted after the super call and kept, because the parse step needs the ad's id.
        this.ad = mAd.asCapiAd();
    }

    @Override
    protected Response<PlaceAdResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        PlaceAdResponse adResponse = getMapper().readValue(response.data, PlaceAdResponse.class);
        // Overwrites any adv_id in the body with the local ad's id, so the result always names the
        // edited ad.
        adResponse.adv_id = String.valueOf(ad.getAdId());
        return Response.success(adResponse, HttpHeaderParser.parseCacheHeaders(response));
    }
}
