// Stand-in for Crosswalk's XWalkPreferences (the web runtime's global switches): setting one changes nothing.
package org.xwalk.core;

/**
 * Global preferences of the web runtime, such as "remote-debugging".
 */
public class XWalkPreferences {
    public static void setValue(String key, boolean enabled) {
    }
}
