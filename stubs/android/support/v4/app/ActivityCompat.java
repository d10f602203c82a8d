// Stand-in for the Android support library's ActivityCompat: hands on to the framework's Activity calls.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /** Asks the user for the permissions; the answer arrives at activity.onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, no API-level check: needs API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
