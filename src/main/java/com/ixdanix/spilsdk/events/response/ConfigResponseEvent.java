package com.ixdanix.spilsdk.events.response;

/**
 * A response carrying the game config; its data is the whole config.
 */
public class ConfigResponseEvent extends ResponseEvent {

    /**
     * The config as the JSON string ConfigUtil stores.
     */
    public String getConfigJSON() {
        // A response without data gives "{}", since setData never stores null.
        return data.toString();
    }
}
