/*
 * Wraps the Fyber SDK for interstitials and rewarded videos through shared static state.
 * startFyber starts the SDK with the app id, token and targeting, and turns off completion and
 * reward notices. requestFyberAd records the ad type and asks Fyber for an ad. When an ad is
 * available, it stores the returned intent for FyberActivity, sets the matching enabled flag and
 * reports adAvailable. showFyber reports adStarted and launches FyberActivity, which plays the
 * stored intent. For rewarded video, a virtual currency requester stores a reward JSON and reports
 * close on success, and reports dismiss on either error path.
 */
package com.ixdanix.spilsdk.ads.fyber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.ads.NativeAdCallbacks;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FyberUtil {
	
	private static Fyber.Settings fyberSettings;
	/**
	 * This is the last type passed to requestFyberAd, kept in the caller's case and spacing;
	 * FyberActivity reads it to decide how to handle the result.
	 */
	private static String adType;

	/**
	 * Set by a successful currency response and read through getReward; it keeps the last value
	 * until it is replaced.
	 */
	private static JSONObject reward;

	private static String TAG = "SpilSDK-Fyber";
	
	public static boolean isVideoEnabled = false;
	public static boolean isInterstitialEnabled = false;

	/**
	 * This holds the ad intent from the latest onAdAvailable; FyberActivity consumes it and sets
	 * it back to null.
	 */
	private static Intent requestIntent;

	public static void startFyber(Context context, String appId, String token, Map<String, String> customTargeting) {
		LoggingUtil.v("Called FyberUtil.startFyber(Context context, String appId, String token, Map<String, String> customTargeting)");
		LoggingUtil.d("Start Fyber");
		try{

			// The cast makes a non-Activity context throw ClassCastException, which the catch
			// below prints, leaving fyberSettings unset.
			fyberSettings = Fyber.with(appId, (Activity) context)
					.withSecurityToken(token)
					.withParameters(customTargeting)
					.start();
			fyberSettings.notifyUserOnCompletion(false);
			fyberSettings.notifyUserOnReward(false);

		}catch (Exception e) {
			e.printStackTrace();
		}	
	}

	public static void setNotifyUserOnReward(boolean value){
		LoggingUtil.v("Called FyberUtil.setNotifyUserOnReward(boolean value)");
		// This does nothing before startFyber has succeeded.
		if(fyberSettings != null){
			fyberSettings.notifyUserOnReward(value);
		}
	}

	public static void requestFyberAd(final Context context, String adType, final NativeAdCallbacks nativeAdCallbacks){
		LoggingUtil.v("Called FyberUtil.requestFyberAd(final Context context, String adType, final NativeAdCallbacks nativeAdCallbacks)");
		FyberUtil.adType = adType;
		// Matching ignores case and outer spaces, so " RewardVideo " selects the rewarded branch;
		// any other value stores the type but requests nothing and sends no callback.
		switch(adType.toLowerCase().trim()){
		case "interstitial" :
			RequestCallback requestCallback = new RequestCallback() {

				@Override
				public void onAdAvailable(Intent intent) {
					LoggingUtil.v("Called FyberUtil.onAdAvailable(Intent intent)");
					LoggingUtil.d("Ad is available");
					requestIntent = intent;

					// The flag is only ever set to true here; nothing in this class resets it.
					isInterstitialEnabled = true;

					nativeAdCallbacks.adAvailable("interstitial");
				}

				@Override
				public void onAdNotAvailable(AdFormat adFormat) {
					LoggingUtil.v("Called FyberUtil.onAdNotAvailable(AdFormat adFormat)");
					LoggingUtil.d("No ad available");

					nativeAdCallbacks.adNotAvailable("interstitial");
				}

				@Override
				public void onRequestError(RequestError requestError) {
					LoggingUtil.v("Called FyberUtil.onRequestError(RequestError requestError)");
					LoggingUtil.d("Something went wrong with the request: "
							+ requestError.getDescription());

					// A request error is reported the same way as no ad available.
					nativeAdCallbacks.adNotAvailable("interstitial");
				}
			
			};

			// set up an InterstitialRequester, and then perform the actual request
			InterstitialRequester.create(requestCallback).request(context);

			break;
			
		case "rewardvideo" :

			RequestCallback requestCallbackRewarded = new RequestCallback() {

				@Override
				public void onAdAvailable(Intent intent) {
					LoggingUtil.v("Called FyberUtil.onAdAvailable(Intent intent)");
					LoggingUtil.d("Ad is available");
					requestIntent = intent;
					isVideoEnabled = true;

					nativeAdCallbacks.adAvailable("rewardVideo");
				}

				@Override
				public void onRequestError(RequestError requestError) {
					LoggingUtil.v("Called FyberUtil.onRequestError(RequestError requestError)");
					LoggingUtil.d("Something went wrong with the request: "
							+ requestError.getDescription());

					nativeAdCallbacks.adNotAvailable("rewardVideo");
				}

				@Override
				public void onAdNotAvailable(AdFormat adFormat) {
					LoggingUtil.v("Called FyberUtil.onAdNotAvailable(AdFormat adFormat)");
					LoggingUtil.d("No ad available: " + adFormat );

					nativeAdCallbacks.adNotAvailable("rewardVideo");
				}
			
			};

			VirtualCurrencyCallback virtualCurrencyCallback = new VirtualCurrencyCallback() {

				@Override
				public void onError(
						VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {						
					LoggingUtil.v("Called FyberUtil.onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse)");
					LoggingUtil.d("Virtual Currency Server error received - "
							+ virtualCurrencyErrorResponse.getErrorMessage());
					nativeAdCallbacks.adFinished("Fyber", "rewardVideo", "dismiss");
				}

				@Override
				public void onSuccess(
						VirtualCurrencyResponse virtualCurrencyResponse) {
					LoggingUtil.v("Called FyberUtil.onSuccess(VirtualCurrencyResponse virtualCurrencyResponse)");

					try{
						reward = new JSONObject();
						reward.put("currencyName", virtualCurrencyResponse.getCurrencyName());
						reward.put("currencyId", virtualCurrencyResponse.getCurrencyId());
						// getDeltaOfCoins is cast to int, which truncates, and stored as a string,
						// so a delta of 25.7 becomes "25".
						reward.put("reward", String.valueOf((int)virtualCurrencyResponse.getDeltaOfCoins()));

						// The reward is stored before close is reported, so a listener reacting to
						// close can already read it through getReward.
						nativeAdCallbacks.adFinished("Fyber", "rewardVideo", "close");

					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}

				@Override
				public void onRequestError(RequestError requestError) {
					LoggingUtil.v("Called FyberUtil.onRequestError(RequestError requestError)");
					LoggingUtil.d("request error: " + requestError.getDescription());
					nativeAdCallbacks.adFinished("Fyber", "rewardVideo", "dismiss");

				}
			};

			// Attaching this requester to the video request routes the reward outcome into the
			// currency callback above.
			final VirtualCurrencyRequester virtualCurrencyRequester = VirtualCurrencyRequester.create(virtualCurrencyCallback);

			RewardedVideoRequester.create(requestCallbackRewarded)
			.withVirtualCurrencyRequester(virtualCurrencyRequester)
			.notifyUserOnCompletion(false)
			.request(context);

			break;

		default:

			break;
		}
	}

	public static void showFyber(Context context, NativeAdCallbacks nativeAdCallbacks) {
		LoggingUtil.v("Called FyberUtil.showFyber(Context context, NativeAdCallbacks nativeAdCallbacks)");
		
		LoggingUtil.d("Show Fyber");

		// There is no availability check here; if the stored intent is missing, FyberActivity's
		// failed start reports dismiss.
		Intent intent = new Intent(context.getApplicationContext(), FyberActivity.class);			
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		nativeAdCallbacks.adStarted();

		context.startActivity(intent);
	}

	private void sendEvent(Context context, String eventName){
		LoggingUtil.v("Called FyberUtil.sendEvent(Context context, String eventName)");
		Event event = new Event();
		event.setName(eventName);
		event.addCustomData("provider", "Fyber");
		SpilSdk.getInstance(context).trackEvent(event, null);
	}

	public static Intent getRequestIntent() {
		return requestIntent;
	}

	public static void setRequestIntent(Intent requestIntent) {
		// FyberActivity passes null here after each launch attempt, so every show needs a new
		// onAdAvailable.
		FyberUtil.requestIntent = requestIntent;
	}

	public static JSONObject getReward() {
		return reward;
	}

	public static void setReward(JSONObject reward) {
		FyberUtil.reward = reward;
	}

	public static String getAdType() {
		return adType;
	}

}
