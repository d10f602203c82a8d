// Stand-in for Google Play services (com.google.android.gms.common.api): names an API a GoogleApiClient uses.
package com.google.android.gms.common.api;

/**
 * An API that can be added to a GoogleApiClient; O is the type of its options.
 */
public final class Api<O> {
}
