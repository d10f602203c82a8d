/*
 * Uses the malformed-request code 1, not a dedicated code, and names the module in the
 * description.
 */
package com.ixdanix.wrapper.errors;

public class WrapperModuleNotFoundError extends WrapperBasicError {
    public WrapperModuleNotFoundError(String module) {
        super(Error.MALFORMED_REQUEST, "Module " + module + " not found");
    }
}
