// Stand-in for Google Play services (com.google.android.gms.common): the availability check; the stand-in device has Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** ConnectionResult.SUCCESS, since these stand-ins are the device's Play services. */
    public int isGooglePlayServicesAvailable(Context context) {
        // Any non-null context gives SUCCESS here; the real check inspects the device's Play
        // services.
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
