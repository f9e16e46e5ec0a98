/*
 * A shared Volley listener that discards every Unit response.
 */
package be.syvirex.m.network.requests

import com.android.volley.Response

object okListener : Response.Listener<Unit> {
    override fun onResponse(response: Unit?) {
        // Responses are ignored.
    }
}
