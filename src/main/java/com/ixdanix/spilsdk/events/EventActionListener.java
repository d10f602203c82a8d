package com.ixdanix.spilsdk.events;

import com.ixdanix.spilsdk.events.response.ResponseEvent;

/**
 * Told the backend's response to a tracked event (or a "queued" response when none came in time).
 */
public interface EventActionListener {

    /**
     * Check getType() first: an "error" response has no name or action, and its data is an empty
     * object.
     */
    void onResponse(ResponseEvent responseEvent);
}
