// Stand-in for Crosswalk's XWalkPreferences (the web runtime's global switches): keeps each switch as set; no runtime reads them.
package org.xwalk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global preferences of the web runtime, such as "remote-debugging".
 */
public class XWalkPreferences {
    private static final Map<String, Boolean> values = new ConcurrentHashMap<>();

    /**
     * Any key is accepted here; the real class rejects keys it does not know.
     */
    public static void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }

    /** The switch as last set; false when never set. */
    public static boolean getValue(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }
}
