/*
 * Shows the DFP interstitial that DFPUtil already holds. onCreate puts up a transparent
 * full-screen container with a loading spinner. It then shows the stored ad if it has finished
 * loading. If there is no stored ad, or it has not loaded, the activity logs the reason and
 * finishes at once. The static activity field is set in onCreate and cleared in onDestroy only if
 * it still points at this instance, so destroying an older instance never clears a newer one.
 */
package com.ixdanix.spilsdk.ads.dfp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ixdanix.spilsdk.ads.NativeAdCallbacks;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

public class DFPAdActivity extends Activity {

	PublisherInterstitialAd interstitialAdView;
	public static Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LoggingUtil.v("Called DFPAdActivity.onCreate(Bundle savedInstanceState)");

		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);
		rootLayout.setPadding(0, 0, 0, 0);

		// Held statically, until destroyed, so code outside this activity can reach and finish the
		// current instance.
		activity = this;

		RelativeLayout containerLayout = new RelativeLayout(this);
		containerLayout.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, 0, 0, 0);

		containerLayout.addView(NativeAdCallbacks.showSpinner(this));
		
		setContentView(containerLayout, layoutParams);	
		
		// This is null until DFPUtil.startDFP has created the ad; this activity never creates or
		// loads one itself.
		interstitialAdView = DFPUtil.getPublisherInterstitialAd();
		
		if(interstitialAdView != null){
			if (interstitialAdView.isLoaded()) {
				interstitialAdView.show();
			} else {
				LoggingUtil.d("Could not play DFP interstitial, interstitialAdView was not loaded");
				activity.finish();
			}
		}else{
			LoggingUtil.d("Could not play DFP interstitial, interstitialAdView was null");
			activity.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the finished host is let go
		if (activity == this) {
			activity = null;
		}
	}
}
