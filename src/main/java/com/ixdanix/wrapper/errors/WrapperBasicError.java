/*
 * An error whose data is the object itself, so its public code, error and description fields form
 * the JSON sent to the page.
 */
package com.ixdanix.wrapper.errors;

public class WrapperBasicError extends WrapperError {
    public int code;
    public String error;
    public String description;

    /**
     * Uses an empty description when no detail is given.
     */
    public WrapperBasicError(Error e) {
        this(e, "");
    }

    public WrapperBasicError(Error e, String additionalDescription) {
        this.code =  e.getCode();
        this.error =  e.getError();
        this.description = additionalDescription;
    }

    @Override
    public Object getData() {
        return this;
    }
}
