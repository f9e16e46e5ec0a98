/** Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: only the members this app calls. */
package io.fabric.sdk.android;

/** A component that Fabric.with starts. */
public abstract class Kit {
}
