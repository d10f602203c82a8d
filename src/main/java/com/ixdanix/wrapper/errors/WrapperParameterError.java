/*
 * A malformed-request error whose description names the module and method and lists the given
 * parameters serialized as JSON.
 */
package com.ixdanix.wrapper.errors;

import com.ixdanix.wrapper.util.Serializer;

import java.util.Map;

public class WrapperParameterError extends WrapperBasicError {
    public WrapperParameterError(String module, String method, Map<String, Object> parameters) {
        super(Error.MALFORMED_REQUEST, "Parameter mismatch in module <" + module + ">. Method <" + method + "> was given parameters " + Serializer.toJson(parameters));
    }
}
