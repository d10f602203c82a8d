// Stand-in for Google Mobile Ads (DFP, ad service): a load with an ad unit id fills the ad; show opens it and then closes it through the listener, on the main thread.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private volatile boolean loaded;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Fills the ad when it has an ad unit id, otherwise reports an invalid request. */
    public void loadAd(PublisherAdRequest request) {
        final boolean fills = adUnitId != null && !adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (fills) {
                    // A fill only sets loaded here, while the real ad also calls onAdLoaded on its
                    // listener.
                    loaded = true;
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(AdListener.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /** Opens a loaded ad, which uses it up; it is closed on the next turn of the main loop. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
