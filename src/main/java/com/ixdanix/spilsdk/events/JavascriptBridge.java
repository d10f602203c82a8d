package com.ixdanix.spilsdk.events;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.response.OverlayResponseEvent;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

/**
 * Added to the overlay's WebView as "jsbridge" so the overlay page can close itself.
 */
public class JavascriptBridge {

    private final Activity activity;
    /**
     * Id of the listener that asked for the overlay; the close response is delivered to it.
     */
    private final String actionListenerId;

    public JavascriptBridge(Activity activity, String actionListenerId) {
        LoggingUtil.v("Called JavascriptBridge.constructor(Activity activity, String actionListenerId)");
        this.activity = activity;
        this.actionListenerId = actionListenerId;
    }

    /**
     * Called by the overlay page (jsbridge.closeWebView()). Hands SpilSdk an overlay "close"
     * response for the listener, which tells it and tracks the close, then finishes the overlay.
     */
    @JavascriptInterface
    public void closeWebView() {
        LoggingUtil.v("Called JavascriptBridge.closeWebView()");
        // The page calls in on the WebView's own thread; the SDK is only used from the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built here with the same name, type and action fields Build would fill, so the
                // listener reads it like any overlay response.
                OverlayResponseEvent responseEvent = new OverlayResponseEvent();
                responseEvent.setName("overlay");
                responseEvent.setType("overlay");
                responseEvent.setAction("close");
                SpilSdk.getInstance(activity).processResponseEvent(responseEvent, actionListenerId);
                // Finished only after the response is handled, so the listener hears of the close
                // before the overlay goes away.
                activity.finish();
            }
        });
    }
}
