/** Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves: only the members this app calls. */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Base of a push message receiver. Without the messaging service no message ever arrives. */
public class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
