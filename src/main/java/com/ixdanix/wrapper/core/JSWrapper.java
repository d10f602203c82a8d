/*
 * Bridges a Crosswalk web page to native plugins. The page posts JSON requests through the
 * injected script; onMessage decodes each one, routes it by module name to a registered plugin,
 * and the plugin's callback sends back a JSON response tagged with the request id to the same
 * instance. Native code can also push events to the page with fireEvent, which evaluates a
 * triggerEvent call in the view on the UI thread. The hosting activity forwards its lifecycle
 * callbacks here, and they are passed on to every plugin. It also calls processConfig, which sets
 * up plugins from a JSON config and chooses the URL to load. Each constructor call stores the new
 * object as the static instance.
 */
package com.ixdanix.wrapper.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import com.ixdanix.wrapper.WrapperActivity;
import com.ixdanix.wrapper.errors.WrapperBasicError;
import com.ixdanix.wrapper.errors.WrapperError;
import com.ixdanix.wrapper.errors.WrapperModuleNotFoundError;
import com.ixdanix.wrapper.plugins.AdjustPlugin;
import com.ixdanix.wrapper.plugins.GoogleAnalyticsPlugin;
import com.ixdanix.wrapper.plugins.SpilPlugin;
import com.ixdanix.wrapper.plugins.UserInterfacePlugin;
import com.ixdanix.wrapper.util.Serializer;

import java.util.HashMap;
import java.util.List;

import org.xwalk.core.XWalkExtension;

public class JSWrapper extends XWalkExtension {

    private static String LOG_TAG = "JSWrapper";

    private static JSWrapper instance;

    /**
     * The injected script gives the page postMessage and passes every native reply to
     * exports.respond, so the page must assign exports.respond before replies arrive.
     */
    private static final String jsSource = "exports.postMessage = function(msg) {"
            + "   extension.postMessage(msg);"
            + "};"
            + "extension.setMessageListener(function(msg) {"
            + "   exports.respond(msg);"
            + "});";

    private WrapperActivity mainActivity;

    /**
     * Keys are each plugin's getName() in lower case, while onMessage looks up msg.module
     * unchanged, so requests must use the lowercase name.
     */
    private HashMap<String, WrapperPlugin> plugins;
    private String name;

    /**
     * Each plugin class is created through its no-argument constructor. A class that cannot be
     * instantiated is logged and skipped, and when two classes report the same name, the one
     * earlier in pluginsList keeps it.
     */
    public JSWrapper(String name, WrapperActivity mainActivity, List<Class<? extends WrapperPlugin>> pluginsList) {
        super(name, jsSource);
        this.mainActivity = mainActivity;
        this.name = name;

        // initialize plugins
        this.plugins = new HashMap<>();
        for (Class<? extends WrapperPlugin> c : pluginsList) {
            try {
                WrapperPlugin impl = c.newInstance();
                String pluginName = impl.getName().toLowerCase();
                if (this.plugins.containsKey(pluginName)) { // a plugin is already registered under this name
                    Log.e(LOG_TAG, c.getSimpleName() + " tries to register as " + pluginName + " which is already registered for " + this.plugins.get(pluginName).getClass().getSimpleName());
                    continue;
                }
                Log.d(LOG_TAG, "Adding class " + c.getSimpleName() + " as " + pluginName);
                this.plugins.put(pluginName, impl);
            } catch (InstantiationException e) {
                Log.e(LOG_TAG, "Could not instantiate " + c.getSimpleName());
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "Illegal access while instantiating " + c.getSimpleName());
            }
        }

        // set as singleton
        setInstance(this);
    }

    /**
     * Returns the wrapper from the most recent constructor call, or null before any has run.
     */
    public static JSWrapper getInstance() {
        return instance;
    }

    private static void setInstance(JSWrapper instance) {
        JSWrapper.instance = instance;
    }

    /**
     * Success and error replies both pass through here, so every response is serialized the same
     * way and posted only to the instance that asked.
     */
    private void sendMessage(int instanceId, JavascriptResponse response) {
        String responseMessage = Serializer.toJson(response);
        Log.d(LOG_TAG, "Responding with " + responseMessage);
        postMessage(instanceId, responseMessage);
    }

    /**
     * A null error still sends a fresh empty object as message, so a failed response always
     * carries a non-null message.
     */
    private void sendError(int instanceId, int messageId, WrapperError error) {
        JavascriptResponse r = new JavascriptResponse();
        r.id = messageId;
        r.success = false;
        if (error != null) {
            r.message = error.getData();
        } else {
            r.message = new Object();
        }
        sendMessage(instanceId, r);
    }

    /**
     * Mirrors sendError with success set; a null result likewise becomes an empty object.
     */
    private void sendSuccess(int instanceId, int messageId, WrapperResult message) {
        JavascriptResponse r = new JavascriptResponse();
        r.id = messageId;
        r.success = true;
        if (message != null) {
            r.message = message.getData();
        } else {
            r.message = new Object();
        }
        sendMessage(instanceId, r);
    }

    /**
     * A message that cannot be decoded is answered with id 0, because its real id is unknown. An
     * unknown module gets an error carrying the request's id. Otherwise the plugin may finish at
     * any later time, and the callback reuses the instanceId and msg.id captured here so the page
     * can match the reply to its request.
     */
    @Override
    public void onMessage(int instanceId, String message) {
        Log.d(LOG_TAG, "Received " + message);
        final JavascriptMessage msg = Serializer.fromJson(message, JavascriptMessage.class);

        if (msg == null) { // could not decode message
            sendError(instanceId, 0, new WrapperBasicError(com.ixdanix.wrapper.errors.Error.MALFORMED_REQUEST));
        } else if (!plugins.containsKey(msg.module)) { // could not find backend module
            sendError(instanceId, msg.id, new WrapperModuleNotFoundError(msg.module));
        } else { // found module, forward call

            WrapperPlugin backend = plugins.get(msg.module);
            backend.call(msg.method, msg.parameters, new WrapperCallback() {
                @Override
                public void onSuccess(WrapperResult result) {
                    sendSuccess(instanceId, msg.id, result);
                }

                @Override
                public void onError(WrapperError error) {
                    sendError(instanceId, msg.id, error);
                }
            });
        }
    }

    /**
     * Synchronous messages are not served and always get null.
     */
    @Override
    public String onSyncMessage(int instanceId, String message) {
        return null; // not implemented
    }

    /**
     * This and the lifecycle methods below visit plugins in HashMap order, which is unspecified,
     * so no plugin can rely on being called before another.
     */
    public void onCreate() {
        for (WrapperPlugin backend : plugins.values()) {
            backend.onCreate();
        }
    }

    public void onDestroy() {
        for (WrapperPlugin backend : plugins.values()) {
            backend.onDestroy();
        }
    }

    public void onStart() {
        for (WrapperPlugin backend : plugins.values()) {
            backend.onStart();
        }
    }

    public void onStop() {
        for (WrapperPlugin backend : plugins.values()) {
            backend.onStop();
        }
    }

    public void onResume() {
        for (WrapperPlugin backend : plugins.values()) {
            backend.onResume();
        }
    }

    public void onPause() {
        for (WrapperPlugin backend : plugins.values()) {
            backend.onPause();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (WrapperPlugin backend : plugins.values()) {
            backend.onConfigurationChanged(newConfig);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WrapperPlugin backend : plugins.values()) {
            backend.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every plugin is asked, even after one returns false. The result is true only if all return
     * true, and it is true when there are no plugins; for example, true, false, true gives false.
     */
    public boolean onBackPressed() {
        boolean result = true;
        for (WrapperPlugin backend : plugins.values()) {
            if (!backend.onBackPressed()) {
                result = false;
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    /**
     * The activity's splash methods run on the UI thread, so this may be called from any thread.
     */
    public void showSplash() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.showSplash();
            }
        });
    }

    public void hideSplash() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.hideSplash();
            }
        });
    }

    /**
     * Gives the application context; use getActivity when the activity itself is needed.
     */
    public Context getContext() {
        return mainActivity.getApplicationContext();
    }

    public void fireEvent(String name) {
        fireEvent(name, null);
    }

    /**
     * Builds a script such as wrapper.triggerEvent('resume', null) for a wrapper named "wrapper"
     * with no payload, or with the payload's data as JSON in place of null. The event name goes
     * between single quotes without escaping, so it must not contain a quote. The result of
     * evaluation is only logged.
     */
    public void fireEvent(String name, WrapperResult payload) {
        String payloadJson = payload != null ? Serializer.toJson(payload.getData()) : "null";
        final String callString = getName() + ".triggerEvent('" + name + "', " + payloadJson + ")";
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.getXWalkView().evaluateJavascript(callString, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d(LOG_TAG, "Called " + callString + ", received " + value);
                    }
                });
            }
        });
    }

    /**
     * Malformed JSON only logs an error and loads nothing. Each plugin is set up only when its
     * config field is non-null and a plugin is registered under that exact lowercase key. The
     * casts assume the plugin under that key is of the named class.
     */
    public void processConfig(String configString) {
        WrapperConfig config = Serializer.fromJson(configString, WrapperConfig.class);
        if (config != null) {
            if (config.adjustAppToken != null && plugins.containsKey("adjust")) {
                AdjustPlugin adjust = (AdjustPlugin) plugins.get("adjust");
                adjust.initializeAdjust(config.adjustAppToken);
            }
            if (config.projectId != null && plugins.containsKey("spilsdk")) {
                SpilPlugin spil = (SpilPlugin) plugins.get("spilsdk");
                spil.registerDevice(config.projectId);
            }
            if (config.googleAnalytics != null && plugins.containsKey("ga")) {
                GoogleAnalyticsPlugin ga = (GoogleAnalyticsPlugin) plugins.get("ga");
                ga.initializeGoogleAnalytics(config.googleAnalytics);
            }

            // Orientation and fullscreen are applied only when a plugin is registered as "ui".
            if (plugins.containsKey("ui")) {
                UserInterfacePlugin uiPlugin = (UserInterfacePlugin) plugins.get("ui");

                // combine the allowed orientations from the config into flags
                int flags = 0;
                // When both portrait directions are enabled, the sensor-driven portrait mode is
                // chosen instead of either single direction.
                if (config.portrait > 0 && config.upsideDown > 0) {
                    flags = flags | ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                } else {
                    flags = (flags | ActivityInfo.SCREEN_ORIENTATION_PORTRAIT * config.portrait) | (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT * config.upsideDown);
                }

                // The same choice for landscape: both sides enabled selects sensor-driven
                // landscape.
                if (config.landscapeRight > 0 && config.landscapeLeft > 0) {
                    flags = flags | ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                } else {
                    flags = (flags | ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE * config.landscapeLeft) | ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE * config.landscapeRight;
                }
                uiPlugin.setOrientations(flags);

                // Any value of zero or below disables fullscreen.
                if (config.fullscreen > 0) {
                    uiPlugin.enableFullscreen();
                } else {
                    uiPlugin.disableFullscreen();
                }
            }

            // The URL defaults to liveUrl. If the settings package is installed, its content
            // provider is queried with this app's package name: code 1 selects qaUrl, code 2
            // selects stagingUrl, and any other code keeps liveUrl. If the package is missing,
            // NameNotFoundException leaves liveUrl in place. Example: code 2 with no stagingUrl
            // gives null, so the error below is logged and nothing loads.
            String url = config.liveUrl;
            PackageManager packageManager = getActivity().getPackageManager();
            try {
                packageManager.getPackageInfo("com.ixdanix.wrappersettings", PackageManager.GET_META_DATA);
                Cursor c = getActivity().getContentResolver().query(Uri.parse("content://com.ixdanix.wrappersettings.Provider/environment/" + getContext().getPackageName()), null, null, null, null);
                // An empty cursor keeps liveUrl.
                if (c != null && c.moveToFirst()) {
                    int code = c.getInt(c.getColumnIndex("environment"));
                    Log.d(LOG_TAG, "Received code " + code + " from provider");
                    if (code == 1) { // QA
                        url = config.qaUrl;
                    } else if (code == 2) { // Staging
                        url = config.stagingUrl;
                    }
                }
                if (c != null) {
                    c.close();
                }
            } catch (PackageManager.NameNotFoundException e) {
            }

            // The load runs on the UI thread, and finalUrl exists because the anonymous Runnable
            // can only capture an effectively final variable.
            if (url != null) {
                Log.d(LOG_TAG, "Loading " + url);
                final String finalUrl = url;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.load(finalUrl);
                    }
                });
            } else {
                Log.e(LOG_TAG, "Could not find a URL to load, don't know what to do");
            }

        } else {
            Log.e(LOG_TAG, "Could not process config, malformed JSON: " + configString);
        }
    }

    public void runOnUiThread(Runnable action) {
        mainActivity.runOnUiThread(action);
    }

    /**
     * Returns the activity itself, unlike getContext.
     */
    public Activity getActivity() {
        return mainActivity;
    }

    /**
     * Fields are filled from the config JSON by name. The int fields count as enabled only when
     * greater than zero.
     */
    private static class WrapperConfig {
        public String adjustAppToken;
        public String googleAnalytics;
        public String projectId;
        public String stagingUrl;
        public String liveUrl;
        public String qaUrl;
        public int portrait;
        public int landscapeLeft;
        public int landscapeRight;
        public int upsideDown;
        public int fullscreen;
    }
}
