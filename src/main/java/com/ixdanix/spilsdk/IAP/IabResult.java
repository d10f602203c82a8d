package com.ixdanix.spilsdk.IAP;

/**
 * How a billing call ended: the store's response code (0 when it went through) or one of
 * IabHelper's negative codes, and what happened in words.
 */
public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 0 is IabHelper's STORE_OK; every other code counts as a failure, whether it is the store's
     * or one of IabHelper's negative codes.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return response != 0;
    }

    @Override
    public String toString() {
        return message + " [" + response + "]";
    }
}
