// Stand-in for Google Play services (com.google.android.gms.common.api): a call's status code.
package com.google.android.gms.common.api;

public class Status {

    public static final int SUCCESS = 0;
    /** No account is signed in. */
    public static final int SIGN_IN_REQUIRED = 4;
    /** The sign-in screen was left without an account. */
    public static final int SIGN_IN_CANCELLED = 16;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success here; the real Status also treats negative codes as
        // success.
        return statusCode == SUCCESS;
    }
}
