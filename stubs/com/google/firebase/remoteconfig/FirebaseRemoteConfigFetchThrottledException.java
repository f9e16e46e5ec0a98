/** Stand-in for Firebase Remote Config, whose served version lacks what this app calls: only the members this app calls. */
package com.google.firebase.remoteconfig;

/** A fetch refused because fetches were too frequent. The stand-in never fetches, so it never throws this. */
public class FirebaseRemoteConfigFetchThrottledException extends Exception {

    private static final long serialVersionUID = 1L;
}
