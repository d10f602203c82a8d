package com.ixdanix.spilsdk.utils.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.userid.UserIDGenerator;

/**
 * Helper class for GCM registration and app start reporting.
 */
public class RegisterDevice {
    public static String TAG = "SpilSDK";
    private enum AppStart {
        FIRST_TIME, UPDATE, NORMAL
    }
    /**
     * Preference key under which the last seen versionCode is stored.
     */
    private static String APP_VERSION = "appVersion";

    /**
     * Starts the GCM registration process and retrieves a new token.
     *
     * @param context            the context to use to start the registration process
     */
    public static void register(final Context context, final String projectID) {
        LoggingUtil.v("Called RegisterDevice.register(final Context context, final String projectID)");
        try {
            // only register when Play Services are available
            if (GCMUtils.checkPlayServices(context)) {
                Intent intent = new Intent(context, GCMRegistrationIntentService.class);
                intent.putExtra("projectID", projectID);
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks an install or update event depending on the app start
     *
     * @param context the current activity or service context
     */
    public static void reportAppStatus(Context context) {
        LoggingUtil.v("Called RegisterDevice.reportAppStatus(Context context)");
        try {
            Event event = new Event();

            // Calling checkAppStart also stores the current version, so a second call in the same
            // run reports NORMAL.
            AppStart appStart = checkAppStart(context);
            if (appStart == AppStart.FIRST_TIME) {
                LoggingUtil.d("first time start");
                event.setName("install");
                // FIRST_TIME tracks "install", UPDATE tracks "update"; NORMAL tracks nothing.
                SpilSdk.getInstance(context).trackEvent(event, null);
            } else if (appStart == AppStart.UPDATE) {
                LoggingUtil.d("update start ");
                event.setName("update");
                SpilSdk.getInstance(context).trackEvent(event, null);
            }

            if (appStart == AppStart.NORMAL) {
                LoggingUtil.d("normal start");
            } else {
                LoggingUtil.d("special start");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check the current app start
     *
     * @return the current app start enum
     */
    public static AppStart checkAppStart(Context context) {
        LoggingUtil.v("Called RegisterDevice.checkAppStart(Context context)");
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        AppStart appStart = AppStart.NORMAL;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // -1 marks that no version has been stored yet, meaning a first start.
            int lastVersionCode = sharedPreferences.getInt(APP_VERSION, -1);
            int currentVersionCode = pInfo.versionCode;

            LoggingUtil.d("current version code " + currentVersionCode + " previous vc " + lastVersionCode);

            appStart = checkVersionCode(currentVersionCode, lastVersionCode);

            // Saved after comparing, so the next start sees this run's version; a downgrade also
            // overwrites the stored value.
            sharedPreferences.edit().putInt(APP_VERSION, currentVersionCode).apply();

        } catch (PackageManager.NameNotFoundException e) {
            // The version is not saved here, so the next successful start is still judged against
            // the old value.
            LoggingUtil.w("Unable to determine current app version from pacakge manager. Defenisvely assuming normal app start.");

        }

        return appStart;
    }

    /**
     * Check if this is a first start, an update or a normal start based on the app version
     */
    public static AppStart checkVersionCode(int currentVersionCode, int lastVersionCode) {
        LoggingUtil.v("Called RegisterDevice.checkVersionCode(int currentVersionCode, int lastVersionCode)");
        // -1 takes priority over any comparison, so it decides FIRST_TIME whatever the current
        // code is.
        if (lastVersionCode == -1) {
            return AppStart.FIRST_TIME;
        } else if (lastVersionCode < currentVersionCode) {
            return AppStart.UPDATE;
        } else if (lastVersionCode > currentVersionCode) {
            LoggingUtil.w("Current version code (" + currentVersionCode
                    + ") is less then the one recognized on last startup (" + lastVersionCode
                    + "). Defenisvely assuming normal app start.");

            return AppStart.NORMAL;
        } else {
            return AppStart.NORMAL;
        }
    }

    /**
     * Returns the stored registration ID, creating one with UserIDGenerator if missing.
     */
    public static String getSharedUID(Context context) {
        LoggingUtil.v("Called RegisterDevice.getSharedUID(Context context)");
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // The ID is created once and then reused from preferences on every later call.
        String regID =  sharedPreferences.getString("regID", null);
        if(regID == null) {
            LoggingUtil.d("create new uuid");
            regID = UserIDGenerator.getUUID(context);
            sharedPreferences.edit().putString("regID", regID).apply();
        }

        // also write the ID to external storage when permitted
        if(UserIDGenerator.checkWriteExternalPermission(context) && regID != null) {
            UserIDGenerator.writeToSDFile(regID);
        }

        LoggingUtil.d("current uuid " + regID);
        return regID;
    }

}
