/*
 * Starts phone calls, the dialer or an SMS composer for a number through intents. Every launch
 * goes through tryStartActivity, which shows an error toast and logs to Crashlytics when no
 * activity handles the intent. Only call notifies the optional CallListener, and only after the
 * activity actually started.
 */
package be.syvirex.m.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;
import android.widget.Toast;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

/**
 * Utility to call a phone number
 */
public class Caller {

    /**
     * Null until setCallListener is called, in which case call skips the notification.
     */
    protected CallListener callListener;

    /**
     * Call the number directly and notify the listener if the call was started.
     */
    @RequiresPermission(Manifest.permission.CALL_PHONE)
    public void call(Activity activity, String phoneNumber) {
        // ACTION_CALL places the call without user confirmation, which is why the method requires
        // CALL_PHONE.
        Intent call = new Intent(Intent.ACTION_CALL);
        call.setData(Uri.parse("tel:" + phoneNumber));
        boolean activityStarted = tryStartActivity(activity, call);
        if (activityStarted && callListener != null) {
            callListener.onCall(phoneNumber);
        }
    }

    public void openDialer(Activity activity, String phoneNumber) {
        // A null or empty number does nothing here: no intent, no toast.
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            tryStartActivity(activity, intent);
        }
    }

    /**
     * Open SMS sender.
     */
    public void openSmsSender(Activity activity, String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            Uri smsUri = Uri.parse("smsto:" + phoneNumber);

            Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
            boolean activityStarted = tryStartActivity(activity, intent);

            // If no app handles the smsto SENDTO intent, retries with ACTION_VIEW and the mms-sms
            // type plus address and sms_body extras. When both fail, the user sees two toasts and
            // two exceptions are logged.
            if (!activityStarted) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
                sendIntent.putExtra("address", phoneNumber);
                sendIntent.putExtra("sms_body", "");
                sendIntent.setType("vnd.android-dir/mms-sms");
                tryStartActivity(activity, sendIntent);
            }
        }
    }

    /**
     * Returns true only when startActivity did not throw ActivityNotFoundException; other
     * exceptions propagate to the caller.
     */
    private boolean tryStartActivity(Activity activity, Intent intent) {
        boolean started = false;
        try {
            activity.startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.unknownError, Toast.LENGTH_SHORT).show();
            MpApplication.getCrashlytics().logException(e);
        }
        return started;
    }

    public void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }

    public interface CallListener {
        void onCall(String phoneNumber);
    }
}
