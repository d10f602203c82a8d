// Stand-in for Crosswalk's XWalkView (the web runtime's view): keeps what is loaded and evaluated; runs no JavaScript.
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain View in place of the Crosswalk renderer. It can be inflated from a layout, keeps the
 * user agent, the last URL passed to load and every script passed to evaluateJavascript.
 */
public class XWalkView extends View {
    private String userAgent = "Mozilla/5.0 (Linux; Android " + android.os.Build.VERSION.RELEASE
            + ") AppleWebKit/537.36 (KHTML, like Gecko) Crosswalk Mobile Safari/537.36";
    private volatile String loadedUrl;
    private final List<String> evaluatedScripts = new CopyOnWriteArrayList<>();

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getUserAgentString() {
        return userAgent;
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Loads the given URL (or, when content is not empty, that content under the URL). Only the
     * URL is kept here.
     */
    public void load(String url, String content) {
        this.loadedUrl = url;
    }

    /**
     * Keeps the script; nothing runs it, so the callback (if any) receives "null", as for a
     * script without a result.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluatedScripts.add(script);
        if (callback != null) {
            // The callback runs at once on the caller's thread, whereas the real view answers only
            // after the script runs.
            callback.onReceiveValue("null");
        }
    }

    /** The last URL passed to load, null before any. */
    public String getLoadedUrl() {
        return loadedUrl;
    }

    /** Every script passed to evaluateJavascript, in order (a live, thread-safe list). */
    public List<String> getEvaluatedScripts() {
        return evaluatedScripts;
    }
}
