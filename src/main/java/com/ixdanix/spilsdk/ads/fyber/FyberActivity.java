/*
 * Launches the Fyber ad intent that FyberUtil prepared and turns its result into NativeAdCallbacks
 * reports. onCreate shows a transparent spinner screen, starts the stored intent for a result,
 * then clears the stored intent; if starting throws, it reports the ad dismissed and finishes.
 * onActivityResult branches on FyberUtil's current ad type. An interstitial logs its close reason,
 * reports close and finishes. A rewarded video reports dismiss only when its engagement status is
 * not CLOSE_FINISHED. The static activity field points at the live instance until onDestroy.
 */
package com.ixdanix.spilsdk.ads.fyber;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.ads.NativeAdCallbacks;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

public class FyberActivity extends Activity{

	public static Activity activity;

	String TAG = "SpilSDK-Fyber";
	int requestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LoggingUtil.v("Called FyberActivity.onCreate(Bundle savedInstanceState)");
		
		activity = this;
		// onActivityResult matches this same code, and results with any other code are ignored.
		requestCode = 1234;

		RelativeLayout containerLayout = new RelativeLayout(this);
		containerLayout.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, 0, 0, 0);

		containerLayout.addView(NativeAdCallbacks.showSpinner(this));

		setContentView(containerLayout, layoutParams);	

		Intent intent = FyberUtil.getRequestIntent();

		try {
			startActivityForResult(intent, requestCode);
		} catch (Exception ex) {
			ex.printStackTrace();
			if(intent == null){
				LoggingUtil.d("Intent == null");
			}else{
				LoggingUtil.d("Intent: "+intent.toString());
				LoggingUtil.d("Intent getAction: "+intent.getAction());
			}
			LoggingUtil.d("Could not play Fyber rewardVideo, exception while calling startActivityForResult()");
			// The dismiss is reported under whatever ad type the last FyberUtil.requestFyberAd
			// call stored.
			SpilSdk.getInstance(this).getNativeAdCallbacks().adFinished("Fyber", FyberUtil.getAdType(), "dismiss");
			finish();
		}
		
		// Cleared after one use so a later show needs a fresh availability callback; with a null
		// intent startActivityForResult throws and the catch reports the ad dismissed and finishes
		// the activity.
		FyberUtil.setRequestIntent(null);

	}

	@Override
	protected void onActivityResult(int code, int resultCode, Intent data) {
		LoggingUtil.v("Called FyberActivity.onActivityResult(int code, int resultCode, Intent data)");
		// An OK result for this request code is handled below; any other result for it reports
		// the ad dismissed, which finishes the activity.
		if (resultCode != Activity.RESULT_OK && requestCode == code) {
			SpilSdk.getInstance(this).getNativeAdCallbacks().adFinished("Fyber", FyberUtil.getAdType(), "dismiss");
		} else if (resultCode == Activity.RESULT_OK && requestCode == code) {
			// This expects the result data to carry an AD_STATUS extra of type
			// InterstitialAdCloseReason; an error close only adds the message to the log, and the
			// report is still close.
			if(FyberUtil.getAdType().toLowerCase().trim().equals("interstitial")){
				InterstitialAdCloseReason adStatus = (InterstitialAdCloseReason) data.getSerializableExtra("AD_STATUS");
				LoggingUtil.d("Interstitial closed with status - " + adStatus);
				
				if (adStatus.equals(InterstitialAdCloseReason.ReasonError)) {
					String error = data.getStringExtra("ERROR_MESSAGE");
					LoggingUtil.d("Interstitial closed and error - " + error);
				}
				SpilSdk.getInstance(this).getNativeAdCallbacks().adFinished("Fyber", "interstitial", "close");
				finish();
			}else if(FyberUtil.getAdType().toLowerCase().trim().equals("rewardvideo")){
				String result = data.getStringExtra("ENGAGEMENT_STATUS");
				LoggingUtil.d(result);
				// A finished view sends nothing here; in FyberUtil, the close report for a
				// rewarded video comes from the currency callback's success.
				if(!result.toUpperCase().trim().equals("CLOSE_FINISHED")){
					SpilSdk.getInstance(this).getNativeAdCallbacks().adFinished("Fyber", "rewardVideo", "dismiss");
				}
			}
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
