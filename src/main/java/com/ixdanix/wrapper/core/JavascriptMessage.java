/*
 * A decoded page request: id is echoed in the reply, module selects the plugin, and method and
 * parameters go to its call.
 */
package com.ixdanix.wrapper.core;

import java.util.Map;

public class JavascriptMessage {
    public int id;
    public String module;
    public String method;
    public Map<String, Object> parameters;
}
