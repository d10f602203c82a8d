// Stand-in for the Fyber SDK (ad service): how an interstitial was closed, carried as the "AD_STATUS" extra of its result.
package com.fyber.ads.interstitials;

public enum InterstitialAdCloseReason {
    ReasonUserClosedAd,
    ReasonError
}
