package com.ixdanix.spilsdk.ads.chartboost;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError.CBImpressionError;
import com.ixdanix.spilsdk.ads.NativeAdCallbacks;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

/**
 * Static state for ChartBoost: which ad types are cached and ready, the last requested type and the
 * callbacks its delegate reports to.
 */
public class ChartBoostUtil {

    /**
     * Every cache and show call uses this one location, so requests and shows of a type meet.
     */
    private static final String LOCATION = "Default";

    /**
     * Set by the delegate when an ad of the type is cached, and cleared by showChartBoost when it
     * is shown.
     */
    public static boolean isInterstitialEnabled = false;
    public static boolean isVideoEnabled = false;
    public static boolean isMoreAppsEnabled = false;

    /**
     * The type as the caller spelled it. showChartBoost prefers it over the cached flags.
     */
    private static String adType;
    /**
     * Lets didDismissRewardedVideo tell whether didCompleteRewardedVideo already reported the
     * finish; reset on each rewarded show.
     */
    private static boolean rewardCompleted = false;
    /**
     * The latest callbacks given to a request or show. Until then, delegate events are dropped.
     */
    private static NativeAdCallbacks nativeAdCallbacks;

    /**
     * Keeps the ids in the shared preferences that SpilSdk.onCreate reads on the next start, sets
     * the delegate ChartBoost reports to and starts ChartBoost with the ids.
     */
    public static void setupChartBoost(Context context, String appId, String appSignature) {
        LoggingUtil.v("Called ChartBoostUtil.setupChartBoost(Context context, String appId, String appSignature)");
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // These are the ids SpilSdk.onCreate reads on the next start.
        prefs.edit().putString("chartBoostAppId", appId).putString("chartBoostAppSignature", appSignature).apply();

        // The delegate is set before ChartBoost starts, so events from the start reach it.
        Chartboost.setDelegate(delegate);
        // startWithAppId takes an Activity. With any other context, only the ids are kept and the
        // delegate is set.
        if (context instanceof Activity) {
            Chartboost.startWithAppId((Activity) context, appId, appSignature);
        }
    }

    public static void cacheChartBoostItems() {
        LoggingUtil.v("Called ChartBoostUtil.cacheChartBoostItems()");
        Chartboost.cacheInterstitial(LOCATION);
        Chartboost.cacheRewardedVideo(LOCATION);
        Chartboost.cacheMoreApps(LOCATION);
    }

    /**
     * Caches an ad of the given type ("interstitial", "rewardVideo" or "moreApps", any case); the
     * delegate reports whether it filled. parentalGate makes ChartBoost ask for confirmation before
     * a click leaves the app.
     */
    public static void requestChartBoostAd(Context context, String adType, boolean parentalGate, NativeAdCallbacks nativeAdCallbacks) {
        LoggingUtil.v("Called ChartBoostUtil.requestChartBoostAd(Context context, String adType, boolean parentalGate, NativeAdCallbacks nativeAdCallbacks)");
        ChartBoostUtil.adType = adType;
        ChartBoostUtil.nativeAdCallbacks = nativeAdCallbacks;
        Chartboost.setShouldPauseClickForConfirmation(parentalGate);

        // Lower-cased and trimmed, so " RewardVideo " matches. The delegate reports types in its
        // own spelling.
        switch (adType.toLowerCase().trim()) {
            case "interstitial":
                Chartboost.cacheInterstitial(LOCATION);
                break;
            case "rewardvideo":
                Chartboost.cacheRewardedVideo(LOCATION);
                break;
            case "moreapps":
                Chartboost.cacheMoreApps(LOCATION);
                break;
            default:
                // An unknown type is answered at once, with the type as it was given.
                nativeAdCallbacks.adNotAvailable(adType);
                break;
        }
    }

    /**
     * Shows the type of the latest request or, when nothing was requested since the start, the
     * first cached type; the shown ad is used up, so its flag is cleared.
     */
    public static void showChartBoost(Context context, NativeAdCallbacks nativeAdCallbacks) {
        LoggingUtil.v("Called ChartBoostUtil.showChartBoost(Context context, NativeAdCallbacks nativeAdCallbacks)");
        ChartBoostUtil.nativeAdCallbacks = nativeAdCallbacks;
        // When nothing was requested, the flags are tried in this order, and moreApps is shown
        // even if none is cached.
        String type = adType != null ? adType
                : isInterstitialEnabled ? "interstitial" : isVideoEnabled ? "rewardVideo" : "moreApps";

        LoggingUtil.d("Show ChartBoost " + type);
        nativeAdCallbacks.adStarted();
        switch (type.toLowerCase().trim()) {
            case "interstitial":
                isInterstitialEnabled = false;
                Chartboost.showInterstitial(LOCATION);
                break;
            case "rewardvideo":
                isVideoEnabled = false;
                // Reset so that the completion of an earlier video does not silence this video's
                // dismiss.
                rewardCompleted = false;
                Chartboost.showRewardedVideo(LOCATION);
                break;
            case "moreapps":
                isMoreAppsEnabled = false;
                Chartboost.showMoreApps(LOCATION);
                break;
        }
    }

    private static void adAvailable(String type) {
        if (nativeAdCallbacks != null) {
            nativeAdCallbacks.adAvailable(type);
        }
    }

    private static void adNotAvailable(String type, CBImpressionError error) {
        LoggingUtil.d("ChartBoost " + type + " not available: " + error);
        if (nativeAdCallbacks != null) {
            nativeAdCallbacks.adNotAvailable(type);
        }
    }

    private static void adFinished(String type, String reason) {
        if (nativeAdCallbacks != null) {
            nativeAdCallbacks.adFinished("ChartBoost", type, reason);
        }
    }

    /**
     * A cached type is marked ready; closing an ad reports close, except a rewarded video closed
     * before it completed, which reports dismiss.
     */
    private static final ChartboostDelegate delegate = new ChartboostDelegate() {

        @Override
        public void didCacheInterstitial(String location) {
            isInterstitialEnabled = true;
            adAvailable("interstitial");
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBImpressionError error) {
            adNotAvailable("interstitial", error);
        }

        @Override
        public void didDismissInterstitial(String location) {
            adFinished("interstitial", "close");
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            isVideoEnabled = true;
            adAvailable("rewardVideo");
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBImpressionError error) {
            adNotAvailable("rewardVideo", error);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            LoggingUtil.d("ChartBoost rewarded video completed, reward: " + reward);
            // Marked before reporting, so the dismiss that follows stays silent and only one
            // finish goes out.
            rewardCompleted = true;
            adFinished("rewardVideo", "close");
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            if (!rewardCompleted) {
                adFinished("rewardVideo", "dismiss");
            }
        }

        @Override
        public void didCacheMoreApps(String location) {
            isMoreAppsEnabled = true;
            adAvailable("moreApps");
        }

        @Override
        public void didFailToLoadMoreApps(String location, CBImpressionError error) {
            adNotAvailable("moreApps", error);
        }

        @Override
        public void didDismissMoreApps(String location) {
            adFinished("moreApps", "close");
        }
    };
}
