// Stand-in for the Fyber SDK (ad service): the kinds of Fyber ads.
package com.fyber.ads;

public enum AdFormat {
    INTERSTITIAL,
    REWARDED_VIDEO
}
