/*
 * Runs a web app inside a Crosswalk view, with a splash image that can be swapped in its place,
 * and passes the activity's lifecycle, configuration, back-button and activity-result callbacks on
 * to a JSWrapper. onCreate sets up crash reporting, the layout, the user agent and a request for
 * external storage write permission, but does not create the wrapper. A subclass must call
 * initializeWrapper before onStart, because every lifecycle override dereferences wrapperExtension
 * and would throw a NullPointerException while it is null. Permission answers go to SpilSdk rather
 * than to the wrapper.
 */
package com.ixdanix.wrapper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.wrapper.core.JSWrapper;
import com.ixdanix.wrapper.core.WrapperPlugin;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

public class WrapperActivity extends Activity {
    private static final String LOG_TAG = "WrapperActivity";
    private XWalkView xWalkView;
    private JSWrapper wrapperExtension;
    private ImageView splash;

    /**
     * The splash and the web view are shown one at a time, and GONE rather than INVISIBLE means
     * the hidden view takes no layout space. Both views are looked up in onCreate, so these calls
     * only work after it.
     */
    public void showSplash() {
        splash.setVisibility(View.VISIBLE);
        xWalkView.setVisibility(View.GONE);
    }

    public void hideSplash() {
        splash.setVisibility(View.GONE);
        xWalkView.setVisibility(View.VISIBLE);
    }

    public XWalkView getXWalkView() {
        return xWalkView;
    }

    public void setSplashImage(int resourceId) {
        Drawable image = ContextCompat.getDrawable(getApplicationContext(), resourceId);
        this.splash.setImageDrawable(image);
    }

    /**
     * When the layout has no Crosswalk view, the uri is dropped and only an error is logged.
     */
    public void load(String uri) {
        if (xWalkView != null) {
            Log.d(LOG_TAG, "Loading " + uri);
            xWalkView.load(uri, "");
        } else {
            Log.e(LOG_TAG, "Could not find crosswalk view, cannot load");
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        Fabric.with(this, crashlyticsKit);
        // remote debugging only in a debuggable build
        XWalkPreferences.setValue("remote-debugging", (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The layout must be set before the two findViewById lookups below, or both would return
        // null.
        setContentView(R.layout.wrapper_activity);
        xWalkView = findViewById(R.id.xWalkView);
        if (xWalkView != null) {
            String originalUserAgent = xWalkView.getUserAgentString();
            // The default agent string is kept, and the marker token is appended after it.
            String modifiedUserAgent = originalUserAgent + " AndroidSpilWrapper";
            xWalkView.setUserAgentString(modifiedUserAgent);
        } else {
            Log.wtf(LOG_TAG, "No Crosswalk WebView found. The wrapper will not work properly");
        }

        splash = findViewById(R.id.splashImage);
        AndroidBug5497Workaround.assistActivity(this);

        // The dialog is only requested while the permission is missing, so it is skipped once the
        // permission is granted. Request code 0 comes back through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    /**
     * Uses "spilWrapper" as the global object name.
     */
    protected void initializeWrapper(List<Class<? extends WrapperPlugin>> enabledPlugins) {
        this.initializeWrapper("spilWrapper", enabledPlugins);
    }

    protected void initializeWrapper(String globalObjectName, List<Class<? extends WrapperPlugin>> enabledPlugins) {
        wrapperExtension = new JSWrapper(globalObjectName, this, enabledPlugins);
        wrapperExtension.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        wrapperExtension.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wrapperExtension.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wrapperExtension.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        wrapperExtension.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wrapperExtension.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The wrapper sees the new configuration before the framework's default handling runs.
        wrapperExtension.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The default back handling, which finishes the activity, runs only when the wrapper
        // returns true. On false, the press ends here.
        if (wrapperExtension.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        wrapperExtension.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every request code, including 0 from onCreate, goes only to SpilSdk. Neither super nor the
     * wrapper is called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The answer releases the events SpilSdk queued while no user id could be made.
        SpilSdk.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
