// Stand-in for Google Play services (com.google.android.gms.common): thrown when the user can repair Play services.
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    /** The screen that lets the user repair Play services. */
    private final Intent intent;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message, Intent intent) {
        super(message + " (" + connectionStatusCode + ")");
        this.intent = intent;
    }
}
