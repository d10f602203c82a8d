// Stand-in for Fabric's Kit (base of the crash reporting service's kits).
package io.fabric.sdk.android;

/**
 * A service kit that Fabric.with starts.
 */
public abstract class Kit {
    protected abstract void onStart();
}
