// Stand-in for Google Play services (com.google.android.gms.common): thrown when the user can repair Play services.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
