/** Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: only the members this app calls. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/** Only notes in the log which kits were asked for; nothing is sent anywhere. */
public class Fabric {

    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Kit kit : kits) {
                Log.i("Fabric", "Started " + kit.getClass().getSimpleName() + " (log only)");
            }
        }
        return sInstance;
    }
}
