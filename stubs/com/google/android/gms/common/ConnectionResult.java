// Stand-in for Google Play services (com.google.android.gms.common): the outcome of connecting to Play services.
package com.google.android.gms.common;

/**
 * Outcome of a connection attempt or availability check; SUCCESS when Play services can be used.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
