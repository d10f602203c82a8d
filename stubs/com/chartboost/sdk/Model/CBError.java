// Stand-in for the Chartboost SDK (ad service): the reasons a Chartboost ad could not be had.
package com.chartboost.sdk.Model;

public final class CBError {

    private CBError() {
    }

    public enum CBImpressionError {
        /** startWithAppId was not called with an app id and signature. */
        SESSION_NOT_STARTED,
        /** Nothing is cached for that location. */
        NO_AD_FOUND
    }
}
