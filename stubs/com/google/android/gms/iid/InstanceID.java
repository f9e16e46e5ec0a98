/** Stand-in for Instance ID (play-services-iid), which no registry serves: only the members this app calls. */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/** An app instance id and token made up locally and kept in memory for the life of the process. */
public class InstanceID {

    private static InstanceID sInstance;

    private final String mId = UUID.randomUUID().toString();
    private final String mToken = UUID.randomUUID().toString();

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID();
        }
        return sInstance;
    }

    public String getId() {
        return mId;
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return mToken;
    }

    /** Does nothing: the token is only known to this process. */
    public void deleteToken(String authorizedEntity, String scope) throws IOException {
    }
}
