// Stand-in for Google Play services (com.google.android.gms.common.api): a pending result that may be there at once.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {

    public boolean isDone() {
        return peek() != null;
    }

    /** The result; only valid once isDone() is true. */
    public R get() {
        R r = peek();
        if (r == null) {
            throw new IllegalStateException("Result is not ready");
        }
        return r;
    }
}
