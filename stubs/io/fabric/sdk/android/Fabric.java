// Stand-in for Fabric (the crash reporting service's kit loader): starts the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /** Starts each kit for the app. */
    public static void with(Context context, Kit... kits) {
        // The context is ignored and every call starts the kits again; the real Fabric sets up
        // only once.
        for (Kit kit : kits) {
            kit.onStart();
        }
    }
}
