/*
 * A shared Volley error listener that discards every error it receives.
 */
package be.syvirex.m.network.requests

import com.android.volley.Response
import com.android.volley.VolleyError

object errorListener : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError?) {
        // Errors are ignored.
    }
}
