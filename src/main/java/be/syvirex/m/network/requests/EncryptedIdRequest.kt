/*
 * Sends a GET to /user/login with an empty body and reads the JSON reply into a LoginResponse.
 * Both outcomes are posted as events on the app event bus: success carries the parsed user, and
 * failure carries the Volley error unchanged.
 */
package be.syvirex.m.network.requests

import be.syvirex.m.api.model.LoginResponse
import be.syvirex.m.model.User

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError

import java.io.IOException

import nl.brisabex.android.MpApplication

/**
 * Retrieves the data for an encrypted id.
 */
class EncryptedIdRequest : BaseRequest<LoginResponse>(
        Method.GET,
        url("/user/login"),
        "",
        { MpApplication.getEventBus().post(EncryptedIdRequestSuccessEvent(it)) },
        { MpApplication.getEventBus().post(EncryptedIdRequestFailedEvent(it)) }) {

    // A null cache entry means Volley stores nothing for this response. A parse failure throws
    // IOException.
    @Throws(IOException::class)
    override fun parseNetworkResponseInner(response: NetworkResponse): Response<LoginResponse>
            = Response.success(mapper.readValue(response.data, LoginResponse::class.java), null)

    override fun parseNetworkErrorInner(volleyError: VolleyError): VolleyError
            = volleyError

    class EncryptedIdRequestFailedEvent(error: VolleyError) : BaseRequest.RequestFailedEvent(error)

    // Only the user is kept from the response. The listener above builds this event on success.
    class EncryptedIdRequestSuccessEvent(response: LoginResponse) {
        val user: User = response.user
    }
}
