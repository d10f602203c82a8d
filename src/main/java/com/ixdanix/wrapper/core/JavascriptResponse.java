/*
 * The reply serialized for the page: the request id, a success flag, and the result or error data.
 */
package com.ixdanix.wrapper.core;

public class JavascriptResponse {
    public int id;
    public boolean success;
    public Object message;
}
