// Stand-in for the Fyber SDK (ad service): the virtual currency server's error answer.
package com.fyber.currency;

public final class VirtualCurrencyErrorResponse {

    private final String errorMessage;

    public VirtualCurrencyErrorResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
