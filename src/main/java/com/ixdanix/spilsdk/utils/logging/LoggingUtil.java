package com.ixdanix.spilsdk.utils.logging;

import android.util.Log;

/**
 * Writes the SDK's log lines to Android's log under the SDK's tag and keeps them, so the game can
 * read them back (SpilSdkBase.getLog) and empty them (SpilSdkBase.clearLog).
 */
public class LoggingUtil {

    private static final String TAG = "SpilSDK";

    /**
     * Every line written since the last clearLog, one per line, prefixed with its level letter.
     */
    private static final StringBuilder log = new StringBuilder();

    public static void v(String message) {
        Log.v(TAG, message);
        keep("V", message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
        keep("D", message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
        keep("I", message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
        keep("W", message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
        keep("E", message);
    }

    /**
     * Returns the lines kept since the last clearLog.
     */
    public static String getLog() {
        // The copy is taken under the lock, so later lines don't change the returned string.
        synchronized (log) {
            return log.toString();
        }
    }

    /**
     * Empties the kept lines.
     */
    public static void clearLog() {
        synchronized (log) {
            log.setLength(0);
        }
    }

    private static void keep(String level, String message) {
        synchronized (log) {
            // e.g. v("x") keeps "V/SpilSDK: x". Locked because lines come from the WebView's
            // thread as well as the UI thread.
            log.append(level).append('/').append(TAG).append(": ").append(message).append('\n');
        }
    }
}
