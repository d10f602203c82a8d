// Stand-in for Google Mobile Ads (DFP, ad service): the listener a PublisherInterstitialAd reports to; each callback does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
