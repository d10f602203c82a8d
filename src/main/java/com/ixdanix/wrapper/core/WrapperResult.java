/*
 * Supplies the object that is serialized as a response message or event payload.
 */
package com.ixdanix.wrapper.core;

public interface WrapperResult {

    public Object getData();

}
