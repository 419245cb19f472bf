package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK's Kit, which is not served: the base type of what Fabric.with
 * takes (here only the Crashlytics stand-in).
 */
public abstract class Kit {
}
