/*
 * Errors are results, so their getData supplies the response message.
 */
package com.ixdanix.wrapper.errors;

import com.ixdanix.wrapper.core.WrapperResult;

public abstract class WrapperError implements WrapperResult {
}
