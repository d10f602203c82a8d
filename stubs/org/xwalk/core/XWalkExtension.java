// Stand-in for Crosswalk's XWalkExtension (the web runtime's native extension base): keeps every reply posted to the page.
package org.xwalk.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of a native extension the page talks to. The page's messages arrive at onMessage /
 * onSyncMessage; postMessage hands a reply to the page, here kept in order so a caller can read
 * what the page would receive.
 */
public abstract class XWalkExtension {
    private final String name;
    private final String jsApi;
    private final List<String> postedMessages = new CopyOnWriteArrayList<>();

    public XWalkExtension(String name, String jsApi) {
        this.name = name;
        this.jsApi = jsApi;
    }

    /** An asynchronous message from the page instance with the given id. */
    public abstract void onMessage(int instanceId, String message);

    /** A synchronous message from the page; the returned string is the page's answer. */
    public abstract String onSyncMessage(int instanceId, String message);

    /** Hands a message to the page instance with the given id. */
    public void postMessage(int instanceId, String message) {
        // The instanceId is ignored, so all replies share one list.
        postedMessages.add(message);
    }

    /** Every message handed to the page by postMessage, in order (a live, thread-safe list). */
    public List<String> getPostedMessages() {
        return postedMessages;
    }
}
