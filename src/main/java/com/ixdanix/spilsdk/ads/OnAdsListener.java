package com.ixdanix.spilsdk.ads;

/**
 * Receives the ad events of every network, as passed on by NativeAdCallbacks.
 */
public interface OnAdsListener {

    /**
     * An ad of this type ("interstitial", "rewardVideo", "moreApps") can be played.
     */
    void AdAvailable(String type);

    /**
     * No ad of this type could be had.
     */
    void AdNotAvailable(String type);

    /**
     * An ad is being shown.
     */
    void AdStart();

    /**
     * An ad was closed; response is the JSON object with network, type, reason and, for a Fyber
     * rewarded video, reward.
     */
    void AdFinished(String response);
}
