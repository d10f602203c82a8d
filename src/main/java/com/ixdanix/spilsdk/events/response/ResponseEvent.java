package com.ixdanix.spilsdk.events.response;

import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The backend's response to a tracked event.
 * <p>
 * Reply format (the body the backend sends back for each event), one JSON object:
 * <pre>
 * {"name": "levelComplete", "type": "event", "action": "received", "data": {...}, "ts": 1700000000000}
 * </pre>
 * name: the event answered; type: what kind of response it is; action: what to do with it; data: its
 * content; ts (optional): its time in milliseconds, the time it was read when absent. The type
 * picks the kind Build makes:
 * <ul>
 * <li>"overlay" - OverlayResponseEvent, action "show" or "close", data.url the page to show;</li>
 * <li>"advertisement" - AdvertisementResponseEvent, action "init" or "show", data holds one object
 * per network: "DFP" {adUnitId, customTargeting {..}, adType}, "Fyber" {appId, token,
 * customTargeting {..}, adType}, "ChartBoost" {appId, appSignature, adType, parentalGate};</li>
 * <li>"config" - ConfigResponseEvent, data is the whole game config;</li>
 * <li>"packages" - PackageResponseEvent, data is {"packages": [{"packageId": ..}, ..],
 * "promotions": [{"packageId": ..}, ..]};</li>
 * <li>"notification" - NotificationResponseEvent, action "show", data is the notification
 * handed to NotificationManager;</li>
 * <li>anything else (the backend's plain answer has type "event") - a plain ResponseEvent.</li>
 * </ul>
 * SpilSdkBase makes a type "queued" response itself when no reply comes within 10 seconds, and a
 * body that is not such an object (an empty body after a failed request) gives type "error".
 */
public class ResponseEvent {

    private String name;
    private String type;
    private String action;
    /**
     * Defaults to the moment the object is made; Build replaces it only when the body carries a
     * ts.
     */
    private long ts = System.currentTimeMillis();

    /**
     * The response's content, handed on to the game as it is.
     */
    public JSONObject data = new JSONObject();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        // Never stores null, so the typed getters and toEvent read data without a check.
        this.data = data != null ? data : new JSONObject();
    }

    /**
     * A null value removes the key; a put that fails, such as a NaN or infinite number, is logged
     * and leaves data unchanged.
     */
    public void addData(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            LoggingUtil.e("Could not add data " + key + " to response " + name + ": " + e.getMessage());
        }
    }

    /**
     * The response in the reply format above.
     */
    public String toJSONString() {
        // A null name, type or action is left out of the JSON rather than written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("type", type);
            json.put("action", action);
            json.put("data", data);
            json.put("ts", ts);
        } catch (JSONException e) {
            LoggingUtil.e("Could not convert response " + name + " to JSON: " + e.getMessage());
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", type=" + type + ", action=" + action + ", data="
                + data + ", ts=" + ts + "}";
    }

    /**
     * Turns a reply body into a response of the kind its type names. Never returns null: a body
     * that can't be read gives a response of type "error".
     */
    public static ResponseEvent Build(String body) {
        LoggingUtil.v("Called ResponseEvent.Build(String body)");
        JSONObject json = null;
        // A null or blank body is not parsed and ends as the error response.
        if (body != null && body.trim().length() > 0) {
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                LoggingUtil.e("SpilSDKEvent: Could not read response: " + body);
            }
        }
        // The error response has no name or action and an empty data object.
        if (json == null) {
            ResponseEvent error = new ResponseEvent();
            error.setType("error");
            return error;
        }

        // isNull first, since optString would read a JSON null as "null". The type keeps its case:
        // " Overlay " builds an OverlayResponseEvent, but getType returns " Overlay ".
        String type = json.isNull("type") ? null : json.optString("type");
        String kind = type == null ? "" : type.toLowerCase().trim();
        ResponseEvent responseEvent;
        switch (kind) {
            case "overlay":
                responseEvent = new OverlayResponseEvent();
                break;
            case "advertisement":
                responseEvent = new AdvertisementResponseEvent();
                break;
            case "config":
                responseEvent = new ConfigResponseEvent();
                break;
            case "packages":
                responseEvent = new PackageResponseEvent();
                break;
            case "notification":
                responseEvent = new NotificationResponseEvent();
                break;
            default:
                responseEvent = new ResponseEvent();
                break;
        }
        responseEvent.setName(json.isNull("name") ? null : json.optString("name"));
        responseEvent.setType(type);
        responseEvent.setAction(json.isNull("action") ? null : json.optString("action"));
        // Missing or non-object data becomes an empty object through setData.
        responseEvent.setData(json.optJSONObject("data"));
        // A ts that can't be read as a number keeps the read time.
        if (json.has("ts")) {
            responseEvent.setTs(json.optLong("ts", responseEvent.getTs()));
        }
        return responseEvent;
    }

    /**
     * The event that reports this response back to the backend: its name, its data and its
     * action.
     */
    public static Event toEvent(ResponseEvent responseEvent) {
        LoggingUtil.v("Called ResponseEvent.toEvent(ResponseEvent responseEvent)");
        Event event = new Event();
        event.setName(responseEvent.getName());
        // Data keys are copied to the event's top level; type and ts are not carried over.
        for (Iterator<String> keys = responseEvent.data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            event.addData(key, responseEvent.data.opt(key));
        }
        // Added after the data, so it overwrites a data key named "action".
        if (responseEvent.getAction() != null) {
            event.addData("action", responseEvent.getAction());
        }
        return event;
    }
}
