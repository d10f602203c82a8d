package com.ixdanix.spilsdk.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.json.JSONObject;

/**
 * Keeps the user's choice to receive notifications and posts the notifications the backend asks
 * to show. Tapping one opens the app's launch activity with the extras that
 * SpilSdk.processNotification reads: uniqueNotificationID, destination and notificationData.
 */
public class NotificationManager {

    /**
     * Preference key (in the app's package-named preferences) for the user's choice.
     */
    private static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";

    private static final String CHANNEL_ID = "spilsdk";

    public static void enableNotifications(Context context) {
        LoggingUtil.v("Called NotificationManager.enableNotifications(Context context)");
        setEnabled(context, true);
    }

    public static void disableNotifications(Context context) {
        LoggingUtil.v("Called NotificationManager.disableNotifications(Context context)");
        setEnabled(context, false);
    }

    /**
     * Notifications are shown unless the user has disabled them.
     */
    private static boolean isEnabled(Context context) {
        return getPreferences(context).getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    /**
     * Posts the notification described by a notification "show" response while notifications are
     * enabled. The data holds the text ("title", "message") and what the tap hands to the app
     * ("uniqueNotificationID", "destination", "notificationData").
     */
    public static void processNotificationForShowing(Context context, JSONObject data) {
        LoggingUtil.v("Called NotificationManager.processNotificationForShowing(Context context, JSONObject data)");
        if (data == null) {
            LoggingUtil.w("Notification without data, nothing to show");
            return;
        }
        if (!isEnabled(context)) {
            LoggingUtil.d("Notifications are disabled, not showing " + data);
            return;
        }

        String uniqueNotificationId = data.optString("uniqueNotificationID", null);
        // Without a title the app's label is shown; without a message the text is empty.
        String title = data.optString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        String message = data.optString("message", "");

        // The tap can only open the launch activity; an app without one gets no notification.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            LoggingUtil.e("No launch activity found, cannot show notification");
            return;
        }
        // NEW_TASK since the context need not be an activity; CLEAR_TOP reuses a running launch
        // activity instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("uniqueNotificationID", uniqueNotificationId);
        if (data.has("destination")) {
            intent.putExtra("destination", data.optString("destination"));
        }
        // The payload is handed to the app as a string, as given (an object is kept as its JSON).
        if (data.has("notificationData")) {
            intent.putExtra("notificationData", data.opt("notificationData").toString());
        }

        // A repeated uniqueNotificationID gives the same id, so it replaces the earlier
        // notification and its pending intent; without one, the clock's low 32 bits make each new.
        int notificationId = uniqueNotificationId != null ? uniqueNotificationId.hashCode() : (int) System.currentTimeMillis();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from M on; later versions refuse a pending intent without a
        // mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, flags);

        android.app.NotificationManager systemManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel does not reset the settings the user chose for it.
            systemManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", android.app.NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        // The platform info icon stands in when the app has none, as a notification needs a small
        // icon.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        systemManager.notify(notificationId, builder.build());
        LoggingUtil.i("Notification shown: " + uniqueNotificationId);
    }

    private static void setEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(NOTIFICATIONS_ENABLED, enabled).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        // The same package-named file GCMUtils keeps its token in, so keys must stay distinct.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
