/** Stand-in for Instance ID (play-services-iid), which no registry serves: only the members this app calls. */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Base of a token refresh receiver. Without the Instance ID service no refresh is ever signalled. */
public class InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
