package com.ixdanix.spilsdk.utils.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

/**
 * Keeps the GCM registration token and checks whether the device can register for push.
 */
public class GCMUtils {

    /**
     * Preference key (in the app's package-named preferences) under which the token is stored.
     */
    private static final String GCM_ID = "gcmId";

    /**
     * Stores the token received by GCMRegistrationIntentService, replacing any earlier one.
     */
    public static void storeGCM(Context context, String token) {
        LoggingUtil.v("Called GCMUtils.storeGCM(Context context, String token)");
        // The same package-named file NotificationManager keeps its setting in, so keys must stay
        // distinct.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // apply writes in the background: getGCMID sees the new token at once, though it may not
        // reach disk if the process dies.
        sharedPreferences.edit().putString(GCM_ID, token).apply();
    }

    /**
     * Returns the stored token, or null before the device has been registered.
     */
    public static String getGCMID(Context context) {
        LoggingUtil.v("Called GCMUtils.getGCMID(Context context)");
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(GCM_ID, null);
    }

    /**
     * Returns true when Google Play services are available on the device, so GCM can be used.
     */
    public static boolean checkPlayServices(Context context) {
        LoggingUtil.v("Called GCMUtils.checkPlayServices(Context context)");
        // Any result but SUCCESS gives false, even one the user could resolve by updating Play
        // services; no dialog is shown.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            LoggingUtil.w("Google Play services not available (" + resultCode + "), not registering for push");
            return false;
        }
        return true;
    }
}
