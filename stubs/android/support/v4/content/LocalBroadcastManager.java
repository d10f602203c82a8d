// Stand-in for the Android support library's LocalBroadcastManager: hands on to the framework's broadcast, limited to this app.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Sends broadcasts that only receivers of this app can get.
 */
public class LocalBroadcastManager {
    private final Context appContext;

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new LocalBroadcastManager(app != null ? app : context);
    }

    /**
     * Sends the intent, restricted to this app's package, to the receivers registered for it.
     *
     * @return always true: the broadcast was handed on
     */
    public boolean sendBroadcast(Intent intent) {
        Intent local = new Intent(intent);
        local.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(local);
        // The support library returns false when no receiver matched; here always true.
        return true;
    }
}
