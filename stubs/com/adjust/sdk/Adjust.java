// Stand-in for the Adjust SDK (attribution): the static entry points.
package com.adjust.sdk;

import android.app.ActivityThread;
import android.app.Application;

public final class Adjust {

    private static AdjustInstance defaultInstance;

    private Adjust() {
    }

    /** The running application's instance (a new application, like a new process, starts afresh). */
    public static synchronized AdjustInstance getDefaultInstance() {
        Application app = ActivityThread.currentApplication();
        if (defaultInstance == null || defaultInstance.application != app) {
            defaultInstance = new AdjustInstance(app);
        }
        return defaultInstance;
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        getDefaultInstance().onCreate(adjustConfig);
    }

    public static void trackEvent(AdjustEvent event) {
        getDefaultInstance().trackEvent(event);
    }
}
