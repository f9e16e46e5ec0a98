/*
 * POSTs one ad's page-view parameters as JSON to a path that holds the ad id. It uses the shared
 * listeners, so every result and error is dropped.
 */
package be.syvirex.m.network.requests

import be.syvirex.m.util.IcasAnalytics

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser

/**
 * Sends a page view event to ICAS.
 */
class ReportIcasPageViewRequest(adId: String, pageViewParams: IcasAnalytics.PageViewParams) : BaseRequest<Unit>(
        Method.POST,
        url("/register/view/advs/$adId"),
        pageViewParams.toRequestBody(),
        okListener,
        errorListener
) {
    /**
     * The body is ignored. Only the cache headers are parsed into the success response.
     */
    override fun parseNetworkResponseInner(response: NetworkResponse?): Response<Unit> =
            Response.success(Unit, HttpHeaderParser.parseCacheHeaders(response))

    override fun parseNetworkErrorInner(volleyError: VolleyError?): VolleyError? = volleyError
}
