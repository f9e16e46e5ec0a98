/** Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: only the members this app calls. */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/** Writes reports to the Android log instead of sending them. */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
