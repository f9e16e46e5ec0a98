/*
 * Abstract base receiver that shares two API call status constants and makes each subclass supply
 * a response string.
 */
package ecg.north.android.common.receiver;

import android.content.BroadcastReceiver;

public abstract class CommonBroadcastReceiver extends BroadcastReceiver {

    public static final String ERROR_MESSAGE = "API_CALL_ERROR";
    public static final String SUCCESS = "API_CALL_SUCCESS";

    public abstract String getResponseString();

}
