/*
 * Connects the JavaScript wrapper to the SpilSdk singleton under the plugin name "spilsdk".
 * Activity lifecycle callbacks are passed on to the SDK. onCreate also installs the ad callbacks
 * and starts polling for this app's config entry. The call method dispatches string actions sent
 * from script, reads their parameters from the map, starts SDK work and answers through the
 * WrapperCallback; several actions report success as soon as the work is queued. SDK results that
 * arrive later, such as tracking responses, ad state changes and notification payloads, go back to
 * script as named events through JSWrapper.fireEvent.
 */
package com.ixdanix.wrapper.plugins;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.google.gson.JsonParser;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.ads.NativeAdCallbacks;
import com.ixdanix.spilsdk.ads.OnAdsListener;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.utils.gcm.GCMUtils;
import com.ixdanix.wrapper.core.JSWrapper;
import com.ixdanix.wrapper.core.WrapperCallback;
import com.ixdanix.wrapper.core.WrapperPlugin;
import com.ixdanix.wrapper.core.WrapperResult;
import com.ixdanix.wrapper.core.WrapperSimpleResult;
import com.ixdanix.wrapper.core.WrapperStringResult;
import com.ixdanix.wrapper.errors.WrapperBasicError;
import com.ixdanix.wrapper.errors.WrapperMethodNotFoundError;
import com.ixdanix.wrapper.errors.WrapperParameterError;
import com.ixdanix.wrapper.util.Serializer;
import com.ixdanix.wrapper.util.StringUtil;

import java.util.Map;

public class SpilPlugin extends WrapperPlugin {

    public static final String NAME = "spilsdk";
    private static final String LOG_TAG = "SpilPlugin";

    /**
     * The activity is looked up on each call and not cached, so every SDK call uses whatever
     * activity the wrapper holds at that moment.
     */
    private static Context getContext() {
        return JSWrapper.getInstance().getActivity();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK gets onCreate before the native ad callbacks are attached; the nativeAdCallbacks
        // field is set when the instance is built, so it is ready here.
        SpilSdk.getInstance(getContext()).onCreate();
        SpilSdk.getInstance(getContext()).setNativeAdCallbacks(nativeAdCallbacks);

        // The package name is the key of this app's entry in the SDK config.
        final String appId = getContext().getPackageName();
        // A Handler built with no looper binds to the calling thread's looper, so the polling
        // runnable runs on the thread that called onCreate.
        final Handler h = new Handler();

        // Poll until the SDK has loaded its config, then pass this app's entry on
        h.post(new Runnable() {
            public void run() {
                String config = SpilSdk.getInstance(getContext()).getConfigValue(appId);

                if (config != null) {
                    JSWrapper.getInstance().processConfig(config);
                } else {
                    // A null full config is taken to mean the config has not loaded yet. A full
                    // config that is present but lacks this app's key stops the polling with a log
                    // entry instead.
                    String allConfig = SpilSdk.getInstance(getContext()).getConfigAll();

                    if (allConfig != null) {
                        Log.wtf(LOG_TAG, "Cannot find " + appId + " in " + allConfig);
                    } else {
                        // Re-posting the same runnable retries once a second until one of the two
                        // lookups returns a value.
                        h.postDelayed(this, 1000);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SpilSdk.getInstance(getContext()).onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        SpilSdk.getInstance(getContext()).onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        SpilSdk.getInstance(getContext()).onResume();


        // The SDK is asked for a notification on every resume; a non-null payload is passed to
        // script as the data of a spilNotification event.
        final String payload = SpilSdk.getInstance(getContext()).processNotification();

        if (payload != null) {
            JSWrapper.getInstance().fireEvent("spilNotification", new WrapperResult() {
                @Override
                public Object getData() {
                    return payload;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SpilSdk.getInstance(getContext()).onPause();
    }

    @Override
    public boolean onBackPressed() {
        // The SDK is told of the back press first; the returned value comes only from the
        // superclass.
        SpilSdk.getInstance(getContext()).onBackPressed();
        return super.onBackPressed();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Actions are matched by exact, case-sensitive string comparison, and an unknown action ends
     * in WrapperMethodNotFoundError. Each branch calls resultCallback exactly once.
     */
    @Override
    public void call(String action, final Map<String, Object> parameters, final WrapperCallback resultCallback) {
        if (action.equals("registerDevice")) {
            // A missing projectId fails with WrapperParameterError before the SDK is touched.
            String projectId = StringUtil.getPropertyFrom(parameters, "projectId");

            if (projectId != null) {
                registerDevice(projectId);
                resultCallback.onSuccess(null);
            } else {
                resultCallback.onError(new WrapperParameterError(getName(), action, parameters));
            }
        } else if (action.equals("trackEvent")) {
            // The parameter map is converted into EventData. For example,
            // {"name":"levelStart","data":{"level":"3"}} becomes an event named levelStart with
            // custom data level=3.
            EventData eventData = Serializer.fromJson(parameters, EventData.class);

            if (eventData != null) {
                trackEvent(eventData);
                // Success means only that the event was handed to the SDK; its reply comes later
                // through eventListener as a spilTrackingResponse event.
                resultCallback.onSuccess(null);
            } else {
                resultCallback.onError(new WrapperParameterError(getName(), action, parameters));
            }
        } else if (action.equals("getConfig")) {
            // The full config string is parsed into a Map once and captured, so the result holds
            // the config as it was at the time of this call.
            final Object allConfig = Serializer.fromJson(SpilSdk.getInstance(getContext()).getConfigAll(), Map.class);
            resultCallback.onSuccess(new WrapperResult() {
                public Object getData() {
                    return allConfig;
                }
            });
        } else if (action.equals("requestRewardVideo")) {
            SpilSdk.getInstance(getContext()).requestRewardVideo();
            resultCallback.onSuccess(null);
        } else if (action.equals("requestMoreApps")) {
            SpilSdk.getInstance(getContext()).requestMoreApps();
            resultCallback.onSuccess(null);
        } else if (action.equals("getSpilUserId")) {
            String id = SpilSdk.getInstance(getContext()).getSpilUID();
            if (id != null) {
                resultCallback.onSuccess(new WrapperSimpleResult("id", id));
            } else {
                // A null UID is reported as SPIL_PROFILE_NOT_AVAILABLE.
                resultCallback.onError(new WrapperBasicError(com.ixdanix.wrapper.errors.Error.SPIL_PROFILE_NOT_AVAILABLE));
            }
        } else if (action.equals("playVideo")) {
            // Playback is posted to the UI thread and success is reported right away, so success
            // means the request was queued, not that the video played.
            JSWrapper.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    SpilSdk.getInstance(getContext()).playVideo();
                }
            });
            resultCallback.onSuccess(null);
        } else if (action.equals("playInterstitial")) {
            // Same queued pattern as playVideo.
            JSWrapper.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    SpilSdk.getInstance(getContext()).playInterstitial();
                }
            });
            resultCallback.onSuccess(null);
        } else if (action.equals("playMoreApps")) {
            // Same queued pattern as playVideo.
            JSWrapper.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    SpilSdk.getInstance(getContext()).playMoreApps();
                }
            });
            resultCallback.onSuccess(null);
        } else if (action.equals("getPushToken")) {
            String token = GCMUtils.getGCMID(getContext());
            if (token != null) {
                resultCallback.onSuccess(new WrapperSimpleResult("token", token));
            } else {
                // When there is no token, onError is called with no error object.
                resultCallback.onError(null);
            }
        } else if (action.equals("initializeVideoService")) {
            // Fields absent from the parameters stay null, and initializeVideoServices skips any
            // network whose settings are missing.
            VideoServiceConfig config = Serializer.fromJson(parameters, VideoServiceConfig.class);

            if (config != null) {
                initializeVideoServices(config);
                resultCallback.onSuccess(null);
            } else {
                resultCallback.onError(new WrapperParameterError(getName(), action, parameters));
            }
        } else if (action.equals("requestDFPInterstitial")) {
            // Each of the request actions below maps to a fixed network name and ad type, which
            // are passed to requestAd.
            requestAd("DFP", "interstitial");
            resultCallback.onSuccess(null);
        } else if (action.equals("requestFyberVideo")) {
            requestAd("Fyber", "rewardVideo");
            resultCallback.onSuccess(null);
        } else if (action.equals("requestChartboostInterstitial")) {
            requestAd("Chartboost", "interstitial");
            resultCallback.onSuccess(null);
        } else if (action.equals("requestChartboostVideo")) {
            requestAd("Chartboost", "rewardVideo");
            resultCallback.onSuccess(null);
        } else if (action.equals("requestChartboostMoreApps")) {
            requestAd("Chartboost", "moreApps");
            resultCallback.onSuccess(null);
        } else {
            resultCallback.onError(new WrapperMethodNotFoundError(action));
        }
    }


    /**
     * Public; passes projectId to the SDK with no checks. The call action checks it for null
     * first.
     */
    public void registerDevice(String projectId) {
        SpilSdk.getInstance(getContext()).registerDevice(projectId);
    }

    /**
     * Copies the name and every data entry into an SDK Event; a null or empty data map gives an
     * event with no custom data. The response goes to the shared eventListener.
     */
    private void trackEvent(EventData eventData) {
        Event event = new Event();
        event.setName(eventData.name);

        if (eventData.data != null && !eventData.data.isEmpty()) {
            for (Map.Entry<String, String> entry : eventData.data.entrySet()) {
                event.addCustomData(entry.getKey(), entry.getValue());
            }
        }

        SpilSdk.getInstance(getContext()).trackEvent(event, eventListener);
    }

    /**
     * Shared by every trackEvent call. The SDK processes each response first, even a null one.
     * Only a non-null response is then copied into ResponseEventWrapper and fired to script.
     */
    private EventActionListener eventListener = new EventActionListener() {
        @Override
        public void onResponse(ResponseEvent responseEvent) {
            SpilSdk.getInstance(getContext()).processResponseEvent(responseEvent, null);
            if (responseEvent != null) {
                final ResponseEventWrapper wrapper = new ResponseEventWrapper();
                wrapper.name = responseEvent.getName();
                wrapper.action = responseEvent.getAction();
                wrapper.type = responseEvent.getType();
                // String.valueOf turns a null data field into the text "null", which parses to a
                // JSON null and does not throw. Any other value is re-parsed from its string form
                // into a Gson JsonElement.
                wrapper.data = JsonParser.parseString(String.valueOf(responseEvent.data));
                JSWrapper.getInstance().fireEvent("spilTrackingResponse", new WrapperResult() {
                    @Override
                    public Object getData() {
                        return wrapper;
                    }
                });
            } else {
                Log.d(LOG_TAG, "received an event response with empty data");
            }
        }
    };

    /**
     * Turns SDK ad callbacks into script events: the availability events carry the reward type as
     * a string, spilAdStart carries no data, and spilAdFinished carries the parsed response.
     */
    private NativeAdCallbacks nativeAdCallbacks = new NativeAdCallbacks(new OnAdsListener() {
        @Override
        public void AdAvailable(String rewardType) {
            Log.d("Ad Callbacks", "Ad " + rewardType + " is available!");
            JSWrapper.getInstance().fireEvent("spilAdAvailable", new WrapperStringResult(rewardType));
        }

        @Override
        public void AdNotAvailable(String rewardType) {
            Log.d("Ad Callbacks", "Ad " + rewardType + " is not available!");
            JSWrapper.getInstance().fireEvent("spilAdNotAvailable", new WrapperStringResult(rewardType));
        }

        @Override
        public void AdStart() {
            Log.d("Ad Callbacks", "Ad started");
            JSWrapper.getInstance().fireEvent("spilAdStart");
        }

        @Override
        public void AdFinished(final String response) {
            // The raw JSON is parsed into AdFinishedResponse so that script receives a structured
            // object; the raw string is only logged.
            final AdFinishedResponse typedResponse = Serializer.fromJson(response, AdFinishedResponse.class);
            Log.d("Ad Callbacks", "Ad finished! Response = " + response);
            JSWrapper.getInstance().fireEvent("spilAdFinished", new WrapperResult() {
                @Override
                public Object getData() {
                    return typedResponse;
                }
            });
        }
    });


    /**
     * Starts a network only when all of its settings are non-null and non-empty: DFP needs an ad
     * unit id, Fyber an app id and a token, Chartboost an app id and a signature. For example, a
     * config with only chartboostAppId set starts nothing for Chartboost.
     */
    private void initializeVideoServices(VideoServiceConfig config) {
        SpilSdk sdk = SpilSdk.getInstance(getContext());

        if (config.dfpAdUnitId != null && !config.dfpAdUnitId.equals("")) {
            sdk.startDFP(config.dfpAdUnitId, null);
        }

        if (config.fyberAppId != null && config.fyberToken != null && !config.fyberAppId.equals("") && !config.fyberToken.equals("")) {
            sdk.startFyber(config.fyberAppId, config.fyberToken, null);
        }

        if (config.chartboostAppId != null && config.chartboostSignature != null && !config.chartboostAppId.equals("") && !config.chartboostSignature.equals("")) {
            sdk.setupChartBoost(config.chartboostAppId, config.chartboostSignature);
            // Chartboost's own onCreate and onStart are called here with the current activity,
            // right after SDK setup.
            Chartboost.onCreate(JSWrapper.getInstance().getActivity());
            Chartboost.onStart(JSWrapper.getInstance().getActivity());
        }
    }

    /**
     * Every ad request from this plugin passes false as the third argument.
     */
    private void requestAd(String monetization, String type) {
        SpilSdk.getInstance(getContext()).requestAd(monetization, type, false);
    }


    /**
     * Target of Serializer.fromJson; its field names are the keys read from the trackEvent
     * parameter map.
     */
    private class EventData {
        String name;
        Map<String, String> data;
    }

    private class VideoServiceConfig {
        String dfpAdUnitId;
        String fyberAppId;
        String fyberToken;
        String chartboostAppId;
        String chartboostSignature;
    }

    /**
     * Snapshot of a ResponseEvent that is handed to script; data holds the re-parsed JSON element.
     */
    private static class ResponseEventWrapper {
        public String name;
        public String action;
        public String type;
        public Object data;
    }

    /**
     * Shape of the ad-finished JSON as passed to script; reward is kept as an untyped Object.
     */
    private class AdFinishedResponse {
        public String network;
        public String reason;
        public Object reward;
        public String type;
    }
}
