// Stand-in for the Fyber SDK (ad service): requests an interstitial; once the SDK is started it is available.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public final class InterstitialRequester {

    private final RequestCallback callback;

    private InterstitialRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }

    public void request(Context context) {
        AdRequests.request(context, AdFormat.INTERSTITIAL, callback, null, null);
    }
}
