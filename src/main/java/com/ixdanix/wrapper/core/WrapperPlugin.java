package com.ixdanix.wrapper.core;

import android.content.Intent;
import android.content.res.Configuration;

import java.util.Map;

/**
 * Base of every module the page can call. JSWrapper creates each plugin with its no-arg
 * constructor, registers it under getName() (lowercased) and forwards the activity's lifecycle to
 * it. Plugins reach the activity and the page through JSWrapper.getInstance(). The lifecycle hooks
 * do nothing here; plugins override the ones they need and call super.
 */
public abstract class WrapperPlugin {

    /**
     * The module name the page uses to address this plugin.
     */
    public abstract String getName();

    /**
     * Handles one call from the page; reports back through exactly one method of the callback.
     */
    public abstract void call(String method, Map<String, Object> parameters, WrapperCallback resultCallback);

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Forwarded like the other hooks; a plugin should check that requestCode is one it started.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns true when this plugin lets the back press go on to the activity.
     */
    public boolean onBackPressed() {
        // Return false to keep the back press, e.g. to close the plugin's own view first.
        return true;
    }
}
