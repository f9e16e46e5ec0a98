/*
 * Volley listener base that shows toasts over a request's life. requestSubmitted schedules a
 * waiting toast after a delay. A response or error removes it if it is still pending and shows a
 * success or error toast. Subclasses supply the context and message resource ids, and NO_MESSAGE
 * suppresses a toast.
 */
package be.syvirex.m.network.listeners;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import be.syvirex.m.network.requests.BaseRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class ShowToastsListener<T> implements Response.Listener<T>, Response.ErrorListener {

    public static final int NO_MESSAGE = -1;

    private static final int WHAT_SHOW_WAITING_MESSAGE = 1;
    /**
     * If the reply arrives within 750 ms, the waiting toast never appears.
     */
    private static final int DELAY_MS = 750;

    protected ShowToastsListener() {}

    @Override
    public void onResponse(T arg) {
        handler.removeMessages(WHAT_SHOW_WAITING_MESSAGE);
        showToast(getSuccessMessage());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        handler.removeMessages(WHAT_SHOW_WAITING_MESSAGE);
        showToast(getErrorMessage(error));
    }

    /**
     * Invoke when request was submitted
     */
    public void requestSubmitted() {
        handler.sendEmptyMessageDelayed(WHAT_SHOW_WAITING_MESSAGE, DELAY_MS);
    }

    private void showToast(int messageId) {
        Context context = getContext();
        // A null context or NO_MESSAGE skips the toast silently.
        if (context != null && messageId != NO_MESSAGE) {
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
        }
    }

    protected int getWaitingMessage() {
        return NO_MESSAGE;
    }

    protected int getSuccessMessage() {
        return NO_MESSAGE;
    }

    protected int getErrorMessage(VolleyError error) {
        // Reuses RequestFailedEvent's message mapping through the small private subclass below.
        return new GetUserFriendlyMessageEvent(error).getUserFriendlyMessage();
    }

    protected abstract Context getContext();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the listener, so
     * the listener must be created on a looper thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showToast(getWaitingMessage());
        }
    };

    private class GetUserFriendlyMessageEvent extends BaseRequest.RequestFailedEvent {
        public GetUserFriendlyMessageEvent(VolleyError error) {
            super(error);
        }
    }
}
