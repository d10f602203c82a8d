// Stand-in for Crosswalk's XWalkPreferences (the web runtime's global switches): keeps the values set.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Global preferences of the web runtime, such as "remote-debugging".
 */
public class XWalkPreferences {
    private static final Map<String, Boolean> values = new HashMap<>();

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
