/*
 * Records a phone call on an ad by sending a POST with no body to "/advs/<adId>/measure/phone". A
 * successful response yields a placeholder Object with a null cache entry, without reading the
 * body. Errors pass through unchanged to EmptyListener instances.
 */
package be.syvirex.m.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;

public class ReportPhoneCallRequest extends BaseRequest<Object> {

    public ReportPhoneCallRequest(String adId){
        super(Request.Method.POST, url("/advs/" + adId + "/measure/phone"), null, new EmptyListener<Object>(), new EmptyListener<Object>());
    }

    @Override
    protected Response<Object> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        return Response.success(new Object(), null);
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }
}
