package be.syvirex.m.network.requests;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Listener for fire-and-forget requests: both the response and the error are dropped.
 */
public class EmptyListener<T> implements Response.Listener<T>, Response.ErrorListener {

    @Override
    public void onResponse(T response) {
        // Responses are ignored.
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors are ignored; BaseRequest has already logged them.
    }
}
