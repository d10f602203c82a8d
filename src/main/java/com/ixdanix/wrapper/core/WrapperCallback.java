/*
 * A plugin calls one of these when done, and JSWrapper turns it into the response.
 */
package com.ixdanix.wrapper.core;

import com.ixdanix.wrapper.errors.WrapperError;

public interface WrapperCallback {

    public void onSuccess(WrapperResult result);

    public void onError(WrapperError error);

}
