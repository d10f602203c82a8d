/*
 * A result holding one key/value pair.
 */
package com.ixdanix.wrapper.core;

import java.util.HashMap;
import java.util.Map;

public class WrapperSimpleResult implements WrapperResult {

    private Map<String, String> map;

    public WrapperSimpleResult(String key, String value) {
        this.map = new HashMap<>();
        this.map.put(key, value);
    }

    /**
     * Returning the map makes the JSON an object with one entry, e.g. {"token":"abc"}.
     */
    @Override
    public Object getData() {
        return map;
    }
}
