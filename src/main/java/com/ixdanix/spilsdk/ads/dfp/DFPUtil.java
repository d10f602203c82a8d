/*
 * Keeps one process-wide DFP interstitial and drives it through static methods. startDFP creates
 * the ad on its first call, attaches a listener that forwards close and load-failure events to the
 * given NativeAdCallbacks, and stores the custom targeting. It then posts a load to the main
 * thread unless the ad is already loaded. requestDFPAd builds a request from the stored targeting
 * and posts loadAd to the main thread. showDFP either reloads and reports no ad, or reports the
 * start and launches DFPAdActivity, which reads the ad back through getPublisherInterstitialAd.
 * requestDFPAd expects startDFP to have created the ad first.
 */
package com.ixdanix.spilsdk.ads.dfp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.ads.NativeAdCallbacks;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.util.Map;

public class DFPUtil {

	private static PublisherInterstitialAd mPublisherInterstitialAd;

	public static boolean isVideoEnabled = false;
	public static boolean isInterstitialEnabled = false;

	/**
	 * This is captured only when the ad is first created; while it is null, requests carry no
	 * custom targeting.
	 */
	private static Map<String, String>	dfpCustomTargeting;

	public static PublisherInterstitialAd getPublisherInterstitialAd() {
		LoggingUtil.v("Called DFPUtil.getPublisherInterstitialAd()");
		return mPublisherInterstitialAd;
	}

	public void setPublisherInterstitialAd(PublisherInterstitialAd mPublisherInterstitialAd) {
		LoggingUtil.v("Called DFPUtil.setPublisherInterstitialAd(PublisherInterstitialAd mPublisherInterstitialAd)");
		DFPUtil.mPublisherInterstitialAd = mPublisherInterstitialAd;
	}

	public static void startDFP(Context context, String adUnitId, Map<String, String> customTargeting, final NativeAdCallbacks nativeAdCallbacks) {
		LoggingUtil.v("Called DFPUtil.startDFP(Context context, String adUnitId, Map<String, String> customTargeting, final NativeAdCallbacks nativeAdCallbacks)");
		LoggingUtil.d("Start DFP");
		try{
			// Only the first call builds the ad, so the ad unit id, callbacks and targeting passed
			// on later calls are ignored.
			if(mPublisherInterstitialAd == null){
				mPublisherInterstitialAd = new PublisherInterstitialAd(context);
				mPublisherInterstitialAd.setAdUnitId(adUnitId);
				mPublisherInterstitialAd.setAdListener(new AdListener() {
					
					@Override
					public void onAdClosed() {
						nativeAdCallbacks.adFinished("DFP", "interstitial", "close");
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						// Every load error code is reported the same way, as no interstitial
						// available, and the code itself is dropped.
						nativeAdCallbacks.adNotAvailable("interstitial");
					}
					
					// Opening sends nothing because showDFP has already reported adStarted before
					// launching the activity.
					@Override
					public void onAdOpened() {
					}

				});

				DFPUtil.dfpCustomTargeting = customTargeting;

			}
			
			// The loaded check runs later, on the main looper, so startDFP can be called from any
			// thread.
			Handler handlerEvent = new Handler(Looper.getMainLooper());
			handlerEvent.post(new Runnable() {
				public void run() {
					if (! mPublisherInterstitialAd.isLoaded()) {
						requestDFPAd();
					}
				}
			});
			
		}catch (Exception e) {
			// A failure while creating or configuring the ad is only printed, and the caller gets
			// no callback.
			e.printStackTrace();
		}	
	}
	
	/**
	 * Builds a request carrying the stored custom targeting as the publisher's custom targeting,
	 * or a plain request when no targeting was stored.
	 */
	public static void requestDFPAd() {
		LoggingUtil.v("Called DFPUtil.requestDFPAd()");
		
		PublisherAdRequest adRequest;

		if (dfpCustomTargeting != null) {
			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
			// Each key/value pair becomes one custom targeting pair; a duplicate key cannot occur
			// because the source is a Map.
			for(Map.Entry<String, String> entry : dfpCustomTargeting.entrySet()) {
				builder.addCustomTargeting(entry.getKey(), entry.getValue());
			}
			adRequest = builder.build();
		}else{
			adRequest = new PublisherAdRequest.Builder().build();
		}
		// loadAd is posted again to the main thread; when reached from startDFP's posted runnable,
		// it runs one message later.
		Handler handlerEvent = new Handler(Looper.getMainLooper());
		handlerEvent.post(new Runnable() {
			public void run() {
				mPublisherInterstitialAd.loadAd(adRequest);
			}
		});
	}

	public static void showDFP(final Context context, final NativeAdCallbacks nativeAdCallbacks) {
		LoggingUtil.v("Called DFPUtil.showDFP(final Context context, final NativeAdCallbacks nativeAdCallbacks)");

		Handler handlerEvent = new Handler(Looper.getMainLooper());
		handlerEvent.post(new Runnable() {
			public void run() {
				// Before startDFP has created an ad, this does nothing and sends no callback.
				if(mPublisherInterstitialAd != null) {
					
					// An unloaded ad triggers a new load and is reported not available; nothing
					// is launched.
					if (! mPublisherInterstitialAd.isLoaded()) {
						requestDFPAd();
						nativeAdCallbacks.adNotAvailable("interstitial");
						return;
					}
					
					LoggingUtil.d("Show DFP");
	
					Intent intent = new Intent(context, DFPAdActivity.class);			
					// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// adStarted fires before startActivity, so it is reported before DFPAdActivity
					// has shown anything.
					nativeAdCallbacks.adStarted();
					
					context.startActivity(intent);
				}
			}
		});
		
	}

	private void sendEvent(Context context, String eventName){
		LoggingUtil.v("Called DFPUtil.sendEvent(Context context, String eventName)");
		Event event = new Event();
		event.setName(eventName);
		event.addCustomData("provider", "DFP");
		SpilSdk.getInstance(context).trackEvent(event, null);
	}

	public static Map<String, String> getDfpCustomTargeting() {
		// This returns the map stored on the first start, or null.
		return dfpCustomTargeting;
	}

}
