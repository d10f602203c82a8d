/*
 * Code 2, with "Method <name> not found" as description.
 */
package com.ixdanix.wrapper.errors;

public class WrapperMethodNotFoundError extends WrapperBasicError {
    public WrapperMethodNotFoundError(String method) {
        super(Error.COMMAND_NOT_FOUND, "Method " + method + " not found");
    }
}
