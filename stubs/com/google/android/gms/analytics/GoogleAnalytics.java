// Stand-in for Google Analytics of Google Play services (com.google.android.gms.analytics): gives the app's trackers.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per application, keeping one tracker per tracking id.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context appContext;
    private final Map<String, Tracker> trackers = new HashMap<>();

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /** The tracker sending to this tracking id. */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
