/*
 * Routes backend response events, by their type and action, to overlays, ad networks, config,
 * notifications and packages, and drives ad requests and playback across DFP, Fyber and
 * ChartBoost. Ad readiness lives in static flags on DFPUtil, FyberUtil and ChartBoostUtil.
 * requestAd clears the flags for one ad type before asking a single provider, and the play methods
 * show the first provider whose flag is set. One static NativeAdCallbacks is shared by all
 * instances and goes to startDFP, the Fyber and ChartBoost requests and every show helper.
 * Lifecycle hooks forward to ChartBoost by casting the stored context to Activity.
 */
package com.ixdanix.spilsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;
import com.ixdanix.spilsdk.ads.NativeAdCallbacks;
import com.ixdanix.spilsdk.ads.chartboost.ChartBoostUtil;
import com.ixdanix.spilsdk.ads.dfp.DFPUtil;
import com.ixdanix.spilsdk.ads.fyber.FyberUtil;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.AdvertisementResponseEvent;
import com.ixdanix.spilsdk.events.response.ConfigResponseEvent;
import com.ixdanix.spilsdk.events.response.NotificationResponseEvent;
import com.ixdanix.spilsdk.events.response.OverlayResponseEvent;
import com.ixdanix.spilsdk.events.response.PackageResponseEvent;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.pushnotifications.NotificationManager;
import com.ixdanix.spilsdk.utils.config.ConfigUtil;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.packages.PackageUtil;
import com.ixdanix.spilsdk.web.WebViewActivity;

import java.util.Map;

/**
 * SpilSdk is the default implementation of the SpilSdkBase class.
 */
@SuppressWarnings("unused")
public class SpilSdk extends SpilSdkBase {

    //region Parameters
    /**
     * logging
     **/
    private final String TAG = "SpilSDK";
    /**
     * the Context of your Application
     **/
    private Context context;
    /**
     * Static, so the value is shared by every SpilSdk instance; it stays null until
     * setNativeAdCallbacks is called and is passed on as it is.
     */
    private static NativeAdCallbacks nativeAdCallbacks;
    //endregion

    //region Constructor/Initialisation
    /**
     * Constructor.
     *
     * @param context the Context of your Application
     */
    public SpilSdk(Context context) {
        super(context);
        LoggingUtil.v("Called SpilSdk.constructor(Context context)");
        // Every helper call uses this context, and the lifecycle hooks and processNotification
        // cast it to Activity, so those fail with a ClassCastException if it is not one.
        this.context = context;
    }

    @Override
    public void processResponseEvent(ResponseEvent responseEvent,
                                     final String listenerId) {
        LoggingUtil.v("Called SpilSdk.processResponseEvent(ResponseEvent responseEvent, final String listenerId)");
        // With a null id, or an id missing from actionListenerList, the listener stays null and
        // only the global listener can be notified.
        EventActionListener actionListener = null;
        if (listenerId != null) {
            actionListener = actionListenerList.get(listenerId);
        }

        // A null event is ignored entirely, and no listener is removed.
        if (responseEvent != null) {
            LoggingUtil.i("eventReceived: " + responseEvent);
            if (responseEvent instanceof OverlayResponseEvent) {
                // Actions are lowercased and trimmed before comparison, so " Show " matches
                // "show".
                if (responseEvent.getAction().toLowerCase().trim().equals("show")) {
                    LoggingUtil.i("showOverlay");
                    //show the url as an overlay
                    Intent intent = new Intent(context.getApplicationContext(), WebViewActivity.class);
                    // The listener id travels with the url so the web view activity gets the same
                    // id that a later close event carries.
                    intent.putExtra("webViewUrl", ((OverlayResponseEvent) responseEvent).getUrl());
                    intent.putExtra("actionListener", listenerId);
                    // Required because the activity is started from the application context rather
                    // than from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(intent);
                    if (globalEventActionListener != null) {
                        globalEventActionListener.onResponse(responseEvent);
                    }
                }
                //make sure the client knows when the event is closed
                if (responseEvent.getAction().toLowerCase().trim().equals("close")) {
                    // On close, the specific listener fires and is then removed; the event is then
                    // tracked again with its ts copied into its data, through the singleton and
                    // with no listener.
                    LoggingUtil.i("webresponse event");
                    if (actionListener != null) {
                        LoggingUtil.i("with action listener");
                        actionListener.onResponse(responseEvent);
                    }
                    actionListenerList.remove(listenerId);
                    responseEvent.addData("ts", responseEvent.getTs());
                    Event event = ResponseEvent.toEvent(responseEvent);
                    getInstance(context).trackEvent(event, null);
                }
            } else if (responseEvent instanceof AdvertisementResponseEvent) {
                /**
                 * if the responseEvent has been triggered by a AdvertisementResponseEvent.
                 * An "event:advertisement" has gotten a response.
                 */
                if (responseEvent.getAction().toLowerCase().trim().equals("init")) {
                    //DFP
                    if (((AdvertisementResponseEvent) responseEvent).getDfpObject() != null) {
                        // Init starts every network whose object is present, whereas show below
                        // asks only the first one present.
                        startDFP(((AdvertisementResponseEvent) responseEvent).getDfpObject().getAdUnitId(),
                                ((AdvertisementResponseEvent) responseEvent).getDfpObject().getCustomTargeting());
                    }
                    //Fyber
                    if (((AdvertisementResponseEvent) responseEvent).getFyberObject() != null) {
                        startFyber(((AdvertisementResponseEvent) responseEvent).getFyberObject().getAppId(),
                                ((AdvertisementResponseEvent) responseEvent).getFyberObject().getToken(),
                                ((AdvertisementResponseEvent) responseEvent).getFyberObject().getCustomTargeting());
                    }
                    //ChartBoost
                    if (((AdvertisementResponseEvent) responseEvent).getChartBoostObject() != null) {
                        setupChartBoost(((AdvertisementResponseEvent) responseEvent).getChartBoostObject().getAppId(),
                                ((AdvertisementResponseEvent) responseEvent).getChartBoostObject().getAppSignature());
                    }

                } else if (responseEvent.getAction().toLowerCase().trim().equals("show")) {
                    /**
                     * Request one ad from the first network present in the response (DFP, Fyber, ChartBoost).
                     */
                    //DFP
                    if (((AdvertisementResponseEvent) responseEvent).getDfpObject() != null) {
                        // DFP and Fyber always pass parentalGate false; only ChartBoost takes the
                        // flag from the response. If no network object is present, no ad is
                        // requested and the global listener is not called.
                        requestAd("DFP", ((AdvertisementResponseEvent) responseEvent).getDfpObject().getAdType(), false);
                        if (globalEventActionListener != null) {
                            globalEventActionListener.onResponse(responseEvent);
                        }
                    }
                    //Fyber
                    else if (((AdvertisementResponseEvent) responseEvent).getFyberObject() != null) {
                        requestAd("Fyber", ((AdvertisementResponseEvent) responseEvent).getFyberObject().getAdType(), false);
                        if (globalEventActionListener != null) {
                            globalEventActionListener.onResponse(responseEvent);
                        }
                    }
                    //ChartBoost
                    else if (((AdvertisementResponseEvent) responseEvent).getChartBoostObject() != null) {
                        requestAd("ChartBoost", ((AdvertisementResponseEvent) responseEvent).getChartBoostObject().getAdType(),
                                ((AdvertisementResponseEvent) responseEvent).getChartBoostObject().isParentalGate());
                        if (globalEventActionListener != null) {
                            globalEventActionListener.onResponse(responseEvent);
                        }
                    }
                }
            } else if (responseEvent instanceof ConfigResponseEvent) {
                // Config, notification and package events call no listener and leave their
                // listener in actionListenerList.
                String configJSON = ((ConfigResponseEvent) responseEvent).getConfigJSON();
                ConfigUtil.processConfigJSON(configJSON, context);
            } else if (responseEvent instanceof NotificationResponseEvent) {
                if (responseEvent.getAction().toLowerCase().trim().equals("show")) {
                    // Only the "show" action displays a notification; other actions are ignored.
                    NotificationManager.processNotificationForShowing(context, ((NotificationResponseEvent) responseEvent).data);
                }
            } else if (responseEvent instanceof PackageResponseEvent) {
                String packageJSON = ((PackageResponseEvent) responseEvent).getPackageJSON();
                PackageUtil.processPackageJSON(packageJSON, context);
            } else {
                //fire the call back that is bound to this event!
                if (actionListener != null) {
                    // For any other event type, the specific listener fires, then the global one,
                    // and the specific listener is then removed so it fires at most once.
                    actionListener.onResponse(responseEvent);
                }
                if (globalEventActionListener != null) {
                    globalEventActionListener.onResponse(responseEvent);
                }
                actionListenerList.remove(listenerId);
            }
        }
    }

    @Override
    public void sendDataToUnity(String data) {
        LoggingUtil.v("Called SpilSdk.sendDataToUnity(String data)");
        /**
         * This does nothing in this implementation.
         */
    }

    /**
     * calls FyberUtil.setNotifyUserOnReward
     *
     * @param enabled whether the user is notified on a video reward
     */
    public void showToastOnVideoReward(boolean enabled) {
        LoggingUtil.v("Called SpilSdk.showToastOnVideoReward(boolean enabled)");
        // The flag is static on FyberUtil, so it applies to every SpilSdk instance.
        FyberUtil.setNotifyUserOnReward(enabled);
    }
    //endregion

    //region Advertising
    /**
     * creates a response event for the backend to track.
     */
    @Override
    protected void advertisementInit() {
        LoggingUtil.v("Called SpilSdk.advertisementInit()");
        // The event is tracked with no listener attached.
        Event event = new Event();
        event.setName("advertisementInit");
        trackEvent(event, null);
    }


    /**
     * startDFP
     *
     * @param adUnitId        String
     * @param customTargeting Map<String, String>
     */
    public void startDFP(String adUnitId, Map<String, String> customTargeting) {
        LoggingUtil.v("Called SpilSdk.startDFP(String adUnitId, Map<String, String> customTargeting)");
        DFPUtil.startDFP(context, adUnitId, customTargeting, nativeAdCallbacks);
    }

    /**
     * startFyber
     *
     * @param appId           String
     * @param token           String
     * @param customTargeting Map<String, String>
     */
    public void startFyber(String appId, String token, Map<String, String> customTargeting) {
        LoggingUtil.v("Called SpilSdk.startFyber(String appId, String token, Map<String, String> customTargeting)");
        FyberUtil.startFyber(context, appId, token, customTargeting);
    }

    /**
     * setup the ChartBoost config
     *
     * @param appId        String
     * @param appSignature String
     */
    public void setupChartBoost(String appId, String appSignature) {
        LoggingUtil.v("Called SpilSdk.setupChartBoost(String appId, String appSignature)");
        ChartBoostUtil.setupChartBoost(context, appId, appSignature);
    }

    /**
     * call this method to request a rewarded video
     */
    public void requestRewardVideo() {
        LoggingUtil.v("Called SpilSdk.requestRewardVideo()");
        Event event = new Event();
        event.setName("requestRewardVideo");
        trackEvent(event, null);
    }

    /**
     * requestAd
     *
     * @param provider     "DFP", "Fyber" or "ChartBoost"
     * @param adType       "interstitial", "moreApps" or otherwise a video ad
     * @param parentalGate passed on to ChartBoost when requesting an ad there.
     */
    public void requestAd(String provider, String adType, boolean parentalGate) {
        LoggingUtil.v("Called SpilSdk.requestAd(String provider, String adType, boolean parentalGate)");
        LoggingUtil.d(provider + " Ad requested! " + "Type = " + adType);
        // Example: requestAd("Fyber", " Interstitial", false) normalises the type to
        // "interstitial", clears the Fyber and ChartBoost interstitial flags, leaves DFP's flag
        // unchanged and then calls requestFyberAd.
        if (adType.toLowerCase().trim().equals("interstitial")) {
            FyberUtil.isInterstitialEnabled = false;
            ChartBoostUtil.isInterstitialEnabled = false;
        } else if (adType.toLowerCase().trim().equals("moreapps")) {
            ChartBoostUtil.isMoreAppsEnabled = false;
        } else {
            // Any other type, including an unknown one, is treated as video and clears both video
            // flags.
            FyberUtil.isVideoEnabled = false;
            ChartBoostUtil.isVideoEnabled = false;
        }
        // A provider that matches no case only gets the flag reset above, and no ad is requested.
        switch (provider.toLowerCase().trim()) {
            case "dfp":
                DFPUtil.requestDFPAd();
                if (adType.toLowerCase().trim().equals("interstitial")) {
                    // DFP sets its own flag right after requesting; for "interstitial" that flag
                    // is true when playInterstitial checks DFP first, so showDFP runs at once.
                    DFPUtil.isInterstitialEnabled = true;
                } else {
                    DFPUtil.isVideoEnabled = true;
                }
                playInterstitial();
                break;
            case "fyber":
                // Fyber and ChartBoost requests do not play anything; showing is left to
                // playVideo, playInterstitial or playMoreApps.
                FyberUtil.requestFyberAd(context, adType, nativeAdCallbacks);
                break;
            case "chartboost":
                ChartBoostUtil.requestChartBoostAd(context, adType, parentalGate, nativeAdCallbacks);
                break;
        }
    }

    /**
     * requests a ChartBoost "more apps" ad
     */
    public void requestMoreApps() {
        LoggingUtil.v("Called SpilSdk.requestMoreApps()");
        // "moreApps" normalises to "moreapps", so only ChartBoost's more-apps flag is cleared
        // before the request.
        requestAd("ChartBoost", "moreApps", false);
    }

    public void playVideo() {
        LoggingUtil.v("Called SpilSdk.playVideo()");
        // Fyber is checked before ChartBoost, so when both video flags are set only Fyber is
        // shown.
        if (FyberUtil.isVideoEnabled) {
            LoggingUtil.d("playVideo Fyber");
            showFyber();
        } else if (ChartBoostUtil.isVideoEnabled) {
            LoggingUtil.d("playVideo ChartBoost");
            showChartBoost();
        } else {
            LoggingUtil.d("playVideo called but ChartBoost and Fyber are not enabled.");
        }
    }

    public void playInterstitial() {
        // priority: DFP, ChartBoost, Fyber
        LoggingUtil.v("Called SpilSdk.playInterstitial()");
        if (DFPUtil.isInterstitialEnabled) {
            LoggingUtil.d("playInterstitial DFP");
            showDFP();
        } else if (ChartBoostUtil.isInterstitialEnabled) {
            LoggingUtil.d("playInterstitial ChartBoost");
            showChartBoost();
        } else if (FyberUtil.isInterstitialEnabled) {
            LoggingUtil.d("playInterstitial Fyber");
            showFyber();
        } else {
            LoggingUtil.d("playInterstitial called but ChartBoost, Fyber and DFP are not enabled.");
        }
    }

    public void playMoreApps() {
        LoggingUtil.v("Called SpilSdk.playMoreApps()");
        // ChartBoost is the only provider consulted for more-apps ads.
        if (ChartBoostUtil.isMoreAppsEnabled) {
            showChartBoost();
        } else {
            LoggingUtil.d("playMoreApps called but ChartBoost is not enabled.");
        }
    }

    private void showDFP() {
        LoggingUtil.v("Called SpilSdk.showDFP()");
        // Each show helper passes the stored context and the shared static callbacks.
        DFPUtil.showDFP(context, nativeAdCallbacks);
    }

    private void showFyber() {
        LoggingUtil.v("Called SpilSdk.showFyber()");
        FyberUtil.showFyber(context, nativeAdCallbacks);
    }

    private void showChartBoost() {
        LoggingUtil.v("Called SpilSdk.showChartBoost()");
        ChartBoostUtil.showChartBoost(context, nativeAdCallbacks);
    }

    //endregion

    //region ConfigUtil
    @Override
    public void requestConfig() {
        LoggingUtil.v("Called SpilSdk.requestConfig()");
        //get the config from the API.
        ConfigUtil.requestConfig(context);
    }

    @Override
    public String getConfigAll() {
        // Returns whatever ConfigUtil holds for this context.
        LoggingUtil.v("Called SpilSdk.getConfigAll()");
        //get the whole config JSON
        return ConfigUtil.getConfigAll(context);
    }

    @Override
    public String getConfigValue(String key) {
        // Reads one key from the same config; onCreate uses this as the fallback for the
        // ChartBoost credentials.
        LoggingUtil.v("Called SpilSdk.getConfigValue(String key)");
        //get a specific value out of the config
        return ConfigUtil.getConfigValue(key, context);
    }
    //endregion

    //region PushNotificationUtil

    /**
     * Processes the notification when the app is started via a notification
     */
    public String processNotification() {
        LoggingUtil.v("Called SpilSdk.processNotification()");
        // This requires the context to be the Activity whose launch intent holds the notification
        // extras.
        Activity activity = (Activity) context;
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            // Each extra is read independently, and a missing key gives null.
            String uniqueNotificationId = bundle.getString("uniqueNotificationID", null);
            String destination = bundle.getString("destination", null);
            String notificationData = bundle.getString("notificationData", null);
            if (uniqueNotificationId != null) {
                // The open is reported through the singleton whenever an id is present, whatever
                // the other extras hold.
                getInstance(context).sendNotificationEvent(uniqueNotificationId, "notificationOpened");
            }
            if (destination != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + destination));
                context.startActivity(intent);
                activity.finish();
            }
            if (notificationData != null) {
                // The data is still returned after the activity was finished above; null comes
                // back when there are no extras or no data key.
                return notificationData;
            }
        }
        return null;
    }
    //endregion

    //region PackageUtil
    @Override
    public void requestPackages() {
        LoggingUtil.v("Called SpilSdk.requestPackages()");
        PackageUtil.requestPackages(context);
    }

    @Override
    public String getAllPackages() {
        LoggingUtil.v("Called SpilSdk.getAllPackages()");
        return PackageUtil.getAllPackages(context);
    }

    @Override
    public String getPackage(String packageId) {
        LoggingUtil.v("Called SpilSdk.getPackage(String packageId)");
        return PackageUtil.getPackage(context, packageId);
    }

    @Override
    public String getPromotion(String packageId) {
        LoggingUtil.v("Called SpilSdk.getPromotion(String packageId)");
        return PackageUtil.getPromotion(context, packageId);
    }
    //endregion

    //region AdUtilListenerReturn
    public void setNativeAdCallbacks(NativeAdCallbacks nativeAdCallbacks) {
        LoggingUtil.v("Called SpilSdk.setNativeAdCallbacks(NativeAdCallbacks nativeAdCallbacks)");
        SpilSdk.nativeAdCallbacks = nativeAdCallbacks;
    }

    public NativeAdCallbacks getNativeAdCallbacks() {
        LoggingUtil.v("Called SpilSdk.getNativeAdCallbacks()");
        return nativeAdCallbacks;
    }
    //endregion

    //region Default Android Application Methods
    @Override
    public void onCreate() {
        super.onCreate();
        LoggingUtil.v("Called SpilSdk.onCreate()");
        LoggingUtil.d("Enabling ChartBoost");
        //if chartboost is configured, set it up
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        // The preferences file is named after the package; stored values take precedence, and the
        // config value is fetched in every case to serve as the default.
        String appId = prefs.getString("chartBoostAppId", getConfigValue("chartBoostAppId"));
        String appSignature = prefs.getString("chartBoostAppSignature", getConfigValue("chartBoostAppSignature"));
        // Both values must be non-null and non-empty. Example: an appId with an empty signature
        // logs the error and skips setup, but Chartboost.onCreate below still runs.
        if (appId != null && appId.length() > 0 && appSignature != null && appSignature.length() > 0) {
            // Setup is recorded before ChartBoost starts, and caching happens only after the start
            // call.
            ChartBoostUtil.setupChartBoost(context, appId, appSignature);
            //now initiate those settings
            Chartboost.startWithAppId((Activity) context, appId, appSignature);
            ChartBoostUtil.cacheChartBoostItems();
            LoggingUtil.d("ChartBoost initialised");
        } else {
            LoggingUtil.e("Could not initialise ChartBoost. " +
                    "Please make sure that there is a defaultGameConfig.json file present and that it contains a key " +
                    "and value for \"chartBoostAppId\" and \"chartBoostAppSignature\". " +
                    "In Unity defaultGameConfig.json should be placed in the StreamingAssets directory.");
        }
        //The onCreate method MUST be called! (ChartBoost)
        Chartboost.onCreate((Activity) context);
    }

    @Override
    public void onStart() {
        // Each lifecycle hook runs the base method first and then the ChartBoost counterpart.
        super.onStart();
        LoggingUtil.v("Called SpilSdk.onStart()");
        //The onStart method MUST be called! (ChartBoost)
        Chartboost.onStart((Activity) context);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoggingUtil.v("Called SpilSdk.onResume()");
        //The onResume method MUST be called! (ChartBoost)
        Chartboost.onResume((Activity) context);
    }

    @Override
    public void onPause() {
        super.onPause();
        LoggingUtil.v("Called SpilSdk.onPause()");
        //The onPause method MUST be called! (ChartBoost)
        Chartboost.onPause((Activity) context);
    }

    @Override
    public void onDestroy() {
        // ChartBoost's stop hook is tied to destroy, since this class has no onStop override.
        super.onDestroy();
        LoggingUtil.v("Called SpilSdk.onDestroy()");
        //stop ChartBoost
        Chartboost.onStop((Activity) context);
    }

    @Override
    public void onBackPressed() {
        // The ChartBoost result only decides an early return, and super is never called, so no
        // other back handling happens here.
        LoggingUtil.v("Called SpilSdk.onBackPressed()");
        //The onBackPressed method MUST be called! (ChartBoost)
        if (Chartboost.onBackPressed()) {
            // If a Chartboost view exists, close it and return
            return;
        }
    }
    //endregion
}
