/** Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves: only the members this app calls. */
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    /** The scope of a messaging token. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
