package com.ixdanix.spilsdk.utils.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.util.UUID;

/**
 * Methods for total time open and sessionId
 */
public class DeviceUtil {

    private static String TAG = "SpilSDK";
    private static String sp_key = "total_time_open";
    private static String lt_key = "last_time_open";
    private static String si_key = "sessionId";
    /**
     * Both hold System.nanoTime() values, which only measure intervals inside this process; their
     * difference is in nanoseconds.
     */
    private static long start = 0;
    private static long end = 0;
    /**
     * Cached for the life of the process, so the timeout check in calculateSessionId runs only on
     * the first call.
     */
    private static String sessionId = null;

    /**
     * startSession: marks the start of the session
     */
    public static void startSession(Context context) {
        LoggingUtil.v("Called DeviceUtil.startSession(Context context)");
        start = System.nanoTime();
    }

    /**
     * stopSession: marks the end of the session and stores the total time open
     */
    public static void stopSession(Context context) {
        LoggingUtil.v("Called DeviceUtil.stopSession(Context context)");
        end = System.nanoTime();
        storeTotalTimeOpen(context);
    }

    /**
     * storeTotalTimeOpen: stores the total time the game is open
     */
    private static void storeTotalTimeOpen(Context context) {
        LoggingUtil.v("Called DeviceUtil.storeTotalTimeOpen(Context context)");
        long elapsed = end - start;
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        long oldTto = prefs.getLong(sp_key, 0);
        long newTto = oldTto + elapsed;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(sp_key, newTto);
        editor.apply();
        // Nanoseconds to milliseconds, e.g. 2,500,000,000 ns logs as 2500ms.
        LoggingUtil.d("increment TTO with elapsed time: " + elapsed / 1000000 + "ms, NEW TTO: = " + newTto / 1000000 + "ms");
        // Moving start up to end means the next store adds only time after this point, so
        // getTotalTimeOpen followed by stopSession does not count the same stretch twice.
        start = end;
    }

    /**
     * getTotalTimeOpen: calculate the total time the game is open
     *
     * stores the time elapsed since the last measurement, then reads the stored TTO
     *
     * returns the total time in milliseconds
     */
    public static String getTotalTimeOpen(Context context) {
        LoggingUtil.v("Called DeviceUtil.getTotalTimeOpen(Context context)");
        end = System.nanoTime();
        LoggingUtil.d(" get TTO at end " + end / 1000000 + "ms");
        storeTotalTimeOpen(context);
        // apply() updates the in-memory preferences at once, so this read already sees the total
        // just stored.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The stored total is in nanoseconds; integer division truncates it to whole milliseconds.
        return String.valueOf(prefs.getLong(sp_key, 0) / 1000000);
    }

    /**
     * generates sessionId if not yet generated or returns the current sessionId
     *
     * returns sessionId
     */
    public static String getSessionId(Context context) {
        LoggingUtil.v("Called DeviceUtil.getSessionId(Context context)");
        if (sessionId != null) {
            // Every request refreshes the stored time, so the timeout counts from the last
            // request, not from the session start.
            storeLastSession(context);
            return sessionId;
        }
        sessionId = calculateSessionId(context);
        storeLastSession(context);
        return sessionId;
    }

    /**
     * Stores the last session time, in wall-clock nanoseconds so that it holds across a reboot,
     * and the current sessionId
     */
    private static void storeLastSession(Context context) {
        LoggingUtil.v("Called DeviceUtil.storeLastSession(Context context)");
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Milliseconds times 1,000,000 gives nanoseconds; this stays below Long.MAX_VALUE while
        // the clock reads under about 9.2e12 ms.
        editor.putLong(lt_key, System.currentTimeMillis() * 1000000L);
        editor.putString(si_key, sessionId);
        editor.apply();
    }

    /**
     * calculateSessionId: calculate the session id
     *
     * If the app is opened and if it was opened previous session < sessionTimeout seconds ago,
     * hold the same sessionid. Otherwise generate a new sessionId
     *
     * returns sessionId
     */
    private static String calculateSessionId(Context context) {
        LoggingUtil.v("Called DeviceUtil.calculateSessionId(Context context)");
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        long lastTime = prefs.getLong(lt_key, 0);
        double timesInSeconds = 0;
        // 0 means no time was ever stored, so there is no earlier session to continue.
        if (lastTime != 0) {
            // The nanosecond difference becomes seconds, e.g. 600,000,000,000 ns is 600 s.
            timesInSeconds = (System.currentTimeMillis() * 1000000L - lastTime) / 1E09;
            // The timeout is in seconds, default 900; a gap of exactly the timeout still reuses
            // the id.
            if (timesInSeconds <= prefs.getInt("sessionTimeout", 900)) {
                // The default argument is evaluated first, so a UUID is generated even when a
                // stored id exists; it is used only if none was stored.
                return prefs.getString(si_key, generateSessionId());
            } else {
                return generateSessionId();
            }
        } else {
            return generateSessionId();
        }
    }

    /**
     * Generates a new UUID and returns it
     */
    private static String generateSessionId() {
        LoggingUtil.v("Called DeviceUtil.generateSessionId()");
        return UUID.randomUUID().toString();
    }
}
