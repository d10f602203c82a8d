// Stand-in for the Chartboost SDK (ad service): once started, caching fills; showing displays the ad and then dismisses it or, for a rewarded video, completes it with its reward, all through the delegate on the main thread.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {

    /** Coins granted for a rewarded video watched to its end. */
    private static final int REWARD = 10;

    private enum Kind { INTERSTITIAL, REWARDED_VIDEO, MORE_APPS }

    private static String appId;
    private static String appSignature;
    private static ChartboostDelegate delegate;
    /** Cached ads, as kind + ":" + location. */
    private static final Set<String> cached = new HashSet<>();
    /** The ad on screen, as kind + ":" + location, or null. */
    private static String showing;

    private Chartboost() {
    }

    public static synchronized void startWithAppId(Activity activity, String appId, String appSignature) {
        if (appId == null || !appId.equals(Chartboost.appId) || appSignature == null || !appSignature.equals(Chartboost.appSignature)) {
            cached.clear();
        }
        Chartboost.appId = appId;
        Chartboost.appSignature = appSignature;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /** The host activity stops: an ad still on screen is dismissed. */
    public static void onStop(Activity activity) {
        closeShowing();
    }

    /** Closes the ad on screen, if any, without completing it; true when there was one. */
    public static boolean onBackPressed() {
        return closeShowing();
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        Chartboost.delegate = delegate;
    }

    /**
     * Ignored here; the real SDK then holds a click until the app confirms it.
     */
    public static void setShouldPauseClickForConfirmation(boolean shouldPause) {
    }

    public static void cacheInterstitial(String location) {
        cache(Kind.INTERSTITIAL, location);
    }

    public static void showInterstitial(String location) {
        show(Kind.INTERSTITIAL, location);
    }

    public static void cacheRewardedVideo(String location) {
        cache(Kind.REWARDED_VIDEO, location);
    }

    public static void showRewardedVideo(String location) {
        show(Kind.REWARDED_VIDEO, location);
    }

    public static void cacheMoreApps(String location) {
        cache(Kind.MORE_APPS, location);
    }

    public static void showMoreApps(String location) {
        show(Kind.MORE_APPS, location);
    }

    private static boolean started() {
        return appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty();
    }

    private static synchronized void cache(final Kind kind, final String location) {
        if (!started()) {
            post(() -> failed(kind, location, CBImpressionError.SESSION_NOT_STARTED));
            return;
        }
        // Fills at once, with no network fetch, so once started caching never fails here, unlike
        // the real SDK.
        cached.add(kind + ":" + location);
        post(() -> {
            if (delegate == null) {
                return;
            }
            switch (kind) {
                case INTERSTITIAL: delegate.didCacheInterstitial(location); break;
                case REWARDED_VIDEO: delegate.didCacheRewardedVideo(location); break;
                default: delegate.didCacheMoreApps(location); break;
            }
        });
    }

    /** Uses up the cached ad and puts it on screen; it plays to its end on the next turn of the main loop. */
    private static synchronized void show(final Kind kind, final String location) {
        if (!started()) {
            post(() -> failed(kind, location, CBImpressionError.SESSION_NOT_STARTED));
            return;
        }
        if (!cached.remove(kind + ":" + location)) {
            post(() -> failed(kind, location, CBImpressionError.NO_AD_FOUND));
            return;
        }
        final String ad = kind + ":" + location;
        showing = ad;
        post(() -> {
            synchronized (Chartboost.class) {
                if (!ad.equals(showing)) {
                    return;
                }
            }
            if (kind == Kind.REWARDED_VIDEO && delegate != null) {
                delegate.didCompleteRewardedVideo(location, REWARD);
            }
            closeShowing();
        });
    }

    private static boolean closeShowing() {
        String ad;
        synchronized (Chartboost.class) {
            ad = showing;
            showing = null;
        }
        if (ad == null) {
            return false;
        }
        Kind kind = Kind.valueOf(ad.substring(0, ad.indexOf(':')));
        String location = ad.substring(ad.indexOf(':') + 1);
        if (delegate != null) {
            switch (kind) {
                case INTERSTITIAL: delegate.didDismissInterstitial(location); break;
                case REWARDED_VIDEO: delegate.didDismissRewardedVideo(location); break;
                default: delegate.didDismissMoreApps(location); break;
            }
        }
        return true;
    }

    private static void failed(Kind kind, String location, CBImpressionError error) {
        if (delegate == null) {
            return;
        }
        switch (kind) {
            case INTERSTITIAL: delegate.didFailToLoadInterstitial(location, error); break;
            case REWARDED_VIDEO: delegate.didFailToLoadRewardedVideo(location, error); break;
            default: delegate.didFailToLoadMoreApps(location, error); break;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
