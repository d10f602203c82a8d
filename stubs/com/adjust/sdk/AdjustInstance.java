// Stand-in for the Adjust SDK (attribution): the SDK instance that keeps the events tracked.
package com.adjust.sdk;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Disabled until created with a valid config; then keeps every event tracked, in order.
 */
public class AdjustInstance {

    private static final String TAG = "Adjust";

    /** The application this instance runs in; a new application starts a new instance. */
    final Application application;
    private AdjustConfig config;
    private final List<AdjustEvent> trackedEvents = new ArrayList<>();

    AdjustInstance(Application application) {
        this.application = application;
    }

    public synchronized void onCreate(AdjustConfig adjustConfig) {
        if (config != null) {
            Log.e(TAG, "Adjust already initialized");
            return;
        }
        if (adjustConfig == null || !adjustConfig.isValid()) {
            Log.e(TAG, "AdjustConfig not initialized correctly");
            return;
        }
        config = adjustConfig;
    }

    public synchronized boolean isEnabled() {
        // Adjust answers true before onCreate unless disabled; this is true only once created.
        return config != null;
    }

    public synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.e(TAG, "Adjust not initialized, event dropped");
            return;
        }
        if (event == null || event.getEventToken() == null || event.getEventToken().isEmpty()) {
            Log.e(TAG, "Event without token dropped");
            return;
        }
        trackedEvents.add(event);
    }

    /** The events tracked so far (stand-in). */
    public synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }
}
