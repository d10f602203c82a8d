package com.ixdanix.spilsdk.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdanix.spilsdk.events.JavascriptBridge;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

/**
 * An Android Activity that shows a URL in a transparent WebView with a JavaScript bridge.
 */
public class WebViewActivity extends Activity {
    //Log thing
    private String TAG = "WebViewActivity";
    
    /**
     * Extras
     */
    WebView webView;
    Bundle extras;

    String actionListener;

    /**
     * Layout
     */
    RelativeLayout layout;
    RelativeLayout.LayoutParams layoutParams;

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggingUtil.v("Called WebViewActivity.onCreate(Bundle savedInstanceState)");

        /**
         * webView baseLayout
         */
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setPadding(0, 0, 0, 0);

        /**
         * Create a relative layout to place the webView on
         */
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rlp.setMargins(0, 0, 0, 0);

        /**
         * get the URL and the actionListener from the Bundle
         */
        extras = getIntent().getExtras();
        if (extras != null) {

            // Without this extra no WebView is created, and the activity shows only the empty
            // transparent layout.
            String URL = extras.getString("webViewUrl", null);
            // May be null; it is passed to the bridge unchanged.
            actionListener = extras.getString("actionListener");

            if (URL != null) {
                webView = new WebView(this);

                //Set transparency
                webView.setBackgroundColor(Color.TRANSPARENT);

                //Use custom webViewClient to alter background
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Transparency is set again after every finished page, in addition to the
                        // settings before and after loadUrl.
                        webView.setBackgroundColor(Color.TRANSPARENT);
                    }
                });

                // The same params are set on the view and passed to addView.
                LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                webView.setLayoutParams(webViewParams);

                //Clean cache
                webView.clearCache(true);
                // Clearing the cache makes every open fetch the page again instead of showing an
                // earlier copy.
                webView.clearHistory();

                //Enable Javascript
                webView.getSettings().setJavaScriptEnabled(true);
                // Lets page script open windows without a user gesture.
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                //Transparency settings
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                //Add JavaScript implementation
                webView.addJavascriptInterface(new JavascriptBridge(this, actionListener), "jsbridge");

                //Add WebView to the layout
                linearLayout.addView(webView, webViewParams);

                //Load the given url with a random fragment appended
                webView.loadUrl(URL + "#" + Math.random());

                //transparency threatment
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // The theme must be set before setContentView to apply to the views it adds; being
        // translucent, it lets the activity beneath show through transparent areas.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(linearLayout, rlp);
    }
}
