// Stand-in for Google Analytics of Google Play services (com.google.android.gms.analytics): builds the fields of a hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Google Analytics, which keys hit fields as "&t", "&ec" and so on, these builders use
 * plain keys such as "category".
 */
public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("hitType", "screenview");
            return hit;
        }
    }

    /** An event hit; fields left null are not sent. */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }

        private EventBuilder set(String key, String value) {
            if (value != null) {
                hit.put(key, value);
            } else {
                hit.remove(key);
            }
            return this;
        }
    }
}
