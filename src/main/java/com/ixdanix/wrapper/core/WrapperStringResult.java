/*
 * A result whose data is a bare string, so the response message is a JSON string rather than an
 * object.
 */
package com.ixdanix.wrapper.core;

public class WrapperStringResult implements WrapperResult {
    String message;

    public WrapperStringResult(String message) {
        this.message = message;
    }

    @Override
    public Object getData() {
        return message;
    }
}
