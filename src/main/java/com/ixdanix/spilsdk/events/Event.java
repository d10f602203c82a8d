package com.ixdanix.spilsdk.events;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * An event for the Spil backend. DataSenderJob sends its name, data, customData, timestamp and
 * queued flag.
 */
public class Event {

    /**
     * Null until setName is called.
     */
    private String name;

    /**
     * The event's main data: the device and session fields SpilSdkBase adds, and game data.
     */
    public JSONObject data = new JSONObject();

    /**
     * The game's own parameters for the event.
     */
    public JSONObject customData = new JSONObject();

    /**
     * Unique per event; also the id of the Trigger job that sends it.
     */
    private final String eventId = UUID.randomUUID().toString();

    /**
     * When the event was made, in milliseconds since the epoch; kept when it is re-sent as queued.
     */
    private final long timestamp = System.currentTimeMillis();

    private boolean queued = false;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * org.json refuses a null key or a non-finite number. The refusal is logged and the event is
     * kept without that key.
     */
    public void addData(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            LoggingUtil.e("Could not add data " + key + " to event " + name + ": " + e.getMessage());
        }
    }

    public void addCustomData(String key, Object value) {
        try {
            customData.put(key, value);
        } catch (JSONException e) {
            LoggingUtil.e("Could not add custom data " + key + " to event " + name + ": " + e.getMessage());
        }
    }

    public String getEventId() {
        return eventId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setQueued(boolean queued) {
        // The timestamp is kept either way, so a re-sent event keeps the time it was made.
        this.queued = queued;
    }

    public boolean isQueued() {
        return queued;
    }

    @Override
    public String toString() {
        return "Event{name=" + name + ", data=" + data + ", customData=" + customData + ", ts=" + timestamp
                + ", queued=" + queued + "}";
    }
}
