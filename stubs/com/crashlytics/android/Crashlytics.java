// Stand-in for the Crashlytics kit (crash reporting service): a plain stand-in that reports nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * The Crashlytics kit handed to Fabric.with; it wraps a CrashlyticsCore.
 */
public class Crashlytics extends Kit {
    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart() {
        // Only logs; the real kit sends crash reports.
        if (core != null && !core.isDisabled()) {
            android.util.Log.d("Crashlytics", "Crash reporting stand-in started (nothing is reported)");
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
