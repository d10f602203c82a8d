// Stand-in for the Fyber SDK (ad service): Fyber's log, written to the Android log.
package com.fyber.utils;

import android.util.Log;

public final class FyberLogger {

    private FyberLogger() {
    }

    /**
     * Always logs here, while the real FyberLogger logs only after enableLogging(true).
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
