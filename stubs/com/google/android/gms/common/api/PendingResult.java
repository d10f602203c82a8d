// Stand-in for Google Play services (com.google.android.gms.common.api): a call's result that may still come.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the result of a Play services call; the callback is run on the main thread once both the
 * result and the callback are there.
 */
public class PendingResult<R> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    /** Called by the stand-in service when the call completes. */
    public synchronized void setResult(R result) {
        this.result = result;
        deliver();
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    synchronized R peek() {
        return result;
    }

    private void deliver() {
        if (result == null || callback == null) {
            return;
        }
        final R r = result;
        final ResultCallback<? super R> cb = callback;
        callback = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(r);
            }
        });
    }
}
