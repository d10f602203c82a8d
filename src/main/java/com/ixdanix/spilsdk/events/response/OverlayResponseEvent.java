package com.ixdanix.spilsdk.events.response;

/**
 * A response that shows (action "show") or closes (action "close") a web page over the game.
 */
public class OverlayResponseEvent extends ResponseEvent {

    /**
     * The page to show, from data.url; null when absent.
     */
    public String getUrl() {
        // isNull first: optString would read a JSON null url as "null".
        return data.isNull("url") ? null : data.optString("url");
    }
}
