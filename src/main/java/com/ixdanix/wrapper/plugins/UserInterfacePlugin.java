/*
 * Lets script show and hide the splash screen, open an external app or URI, and read the app's
 * package name, under the plugin name "ui". call dispatches on the action string and answers
 * through the WrapperCallback. The openExternal work is posted to the UI thread, so that callback
 * fires later from that thread. The fullscreen and orientation methods are public helpers that act
 * directly on the wrapper's current activity.
 */
package com.ixdanix.wrapper.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.ixdanix.wrapper.core.JSWrapper;
import com.ixdanix.wrapper.core.WrapperCallback;
import com.ixdanix.wrapper.core.WrapperPlugin;
import com.ixdanix.wrapper.core.WrapperSimpleResult;
import com.ixdanix.wrapper.errors.WrapperMethodNotFoundError;
import com.ixdanix.wrapper.errors.WrapperParameterError;
import com.ixdanix.wrapper.util.StringUtil;

import java.util.Map;

public class UserInterfacePlugin extends WrapperPlugin {

    public static final String NAME = "ui";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void call(final String action, final Map<String, Object> parameters, final WrapperCallback resultCallback) {
        if (action.equals("showSplash")) {
            JSWrapper.getInstance().showSplash();
            resultCallback.onSuccess(null);
        } else if (action.equals("hideSplash")) {
            JSWrapper.getInstance().hideSplash();
            resultCallback.onSuccess(null);
        } else if (action.equals("openExternal")) {
            JSWrapper.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A missing uri leads to WrapperParameterError. A uri that no app can handle
                    // leads to onError with no error object.
                    String uriString = StringUtil.getPropertyFrom(parameters, "uri");

                    Uri uri = null;

                    if (uriString != null) {
                        uri = Uri.parse(uriString);
                    }

                    if (uri != null) {
                        if (openExternal(uri)) {
                            resultCallback.onSuccess(null);
                        } else {
                            resultCallback.onError(null);
                        }
                    } else {
                        resultCallback.onError(new WrapperParameterError(getName(), action, parameters));
                    }
                }
            });
        } else if (action.equals("getAppId")){
            resultCallback.onSuccess(new WrapperSimpleResult("appId", JSWrapper.getInstance().getContext().getPackageName()));

        } else {
            resultCallback.onError(new WrapperMethodNotFoundError(action));
        }
    }

    /**
     * Returns false only when the fallback intent finds no activity. For example,
     * "com.example.game" launches that app if it is installed, while a text that matches no
     * package is opened as a data intent.
     */
    private boolean openExternal(Uri uri) {
        boolean result = true;

        // The uri may be a package name; launch that app if installed, otherwise open the uri
        Intent intent = JSWrapper.getInstance().getActivity().getPackageManager().getLaunchIntentForPackage(uri.toString());

        if (intent != null) {
            JSWrapper.getInstance().getActivity().startActivity(intent);
        } else {
            try {
                intent = new Intent();
                intent.setData(uri);
                JSWrapper.getInstance().getActivity().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                result = false;
            }
        }

        return result;
    }




    public void enableFullscreen() {
        View decorView = JSWrapper.getInstance().getActivity().getWindow().getDecorView();

        // Flags are OR-ed into the current visibility, so other flags already set are kept.
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Sticky immersive mode exists only from KITKAT on, so older versions get just the hide
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }

    public void disableFullscreen() {
        View decorView = JSWrapper.getInstance().getActivity().getWindow().getDecorView();

        int uiOptions = decorView.getSystemUiVisibility();
        // Clears only the flags that enableFullscreen sets and leaves the rest of the visibility
        // as it was.
        uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * conf is an ActivityInfo orientation constant. 0 would otherwise mean
     * SCREEN_ORIENTATION_LANDSCAPE, so it is remapped to SCREEN_ORIENTATION_UNSPECIFIED (-1).
     * Other values, such as 1 for portrait, pass through unchanged.
     */
    public void setOrientations(int conf) {
        // 0 means no preference
        if (conf == 0) {
            conf = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        JSWrapper.getInstance().getActivity().setRequestedOrientation(conf);
    }

}
