package com.ixdanix.spilsdk.events.response;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A response that sets up the ad networks (action "init") or asks for an ad (action "show"). Its
 * data holds one object per network present: "DFP", "Fyber" and "ChartBoost".
 */
public class AdvertisementResponseEvent extends ResponseEvent {

    /**
     * The DFP settings, or null when the response names no DFP.
     */
    public DFPObject getDfpObject() {
        // Not null-checked: data starts as an empty object and setData never stores null. A "DFP"
        // value that is not an object also gives null.
        JSONObject dfp = data.optJSONObject("DFP");
        return dfp == null ? null : new DFPObject(dfp);
    }

    /**
     * The Fyber settings, or null when the response names no Fyber.
     */
    public FyberObject getFyberObject() {
        JSONObject fyber = data.optJSONObject("Fyber");
        return fyber == null ? null : new FyberObject(fyber);
    }

    /**
     * The ChartBoost settings, or null when the response names no ChartBoost.
     */
    public ChartBoostObject getChartBoostObject() {
        JSONObject chartBoost = data.optJSONObject("ChartBoost");
        return chartBoost == null ? null : new ChartBoostObject(chartBoost);
    }

    /**
     * Null for a missing key or a JSON null; optString alone would give "" for a missing key and
     * "null" for a JSON null.
     */
    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Null when customTargeting is absent or not an object; an empty object gives an empty map.
     * Every value is turned into its string form, e.g. 5 becomes "5".
     */
    private static Map<String, String> targeting(JSONObject json) {
        JSONObject targeting = json.optJSONObject("customTargeting");
        if (targeting == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = targeting.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, targeting.optString(key));
        }
        return map;
    }

    /**
     * Reads through to the given JSON on every call, so getCustomTargeting builds a new map each
     * time.
     */
    public static class DFPObject {
        private final JSONObject json;

        DFPObject(JSONObject json) {
            this.json = json;
        }

        public String getAdUnitId() {
            return string(json, "adUnitId");
        }

        public Map<String, String> getCustomTargeting() {
            return targeting(json);
        }

        public String getAdType() {
            return string(json, "adType");
        }
    }

    public static class FyberObject {
        private final JSONObject json;

        FyberObject(JSONObject json) {
            this.json = json;
        }

        public String getAppId() {
            return string(json, "appId");
        }

        public String getToken() {
            return string(json, "token");
        }

        public Map<String, String> getCustomTargeting() {
            return targeting(json);
        }

        public String getAdType() {
            return string(json, "adType");
        }
    }

    public static class ChartBoostObject {
        private final JSONObject json;

        ChartBoostObject(JSONObject json) {
            this.json = json;
        }

        public String getAppId() {
            return string(json, "appId");
        }

        public String getAppSignature() {
            return string(json, "appSignature");
        }

        public String getAdType() {
            return string(json, "adType");
        }

        /**
         * False when parentalGate is absent or can't be read as a boolean.
         */
        public boolean isParentalGate() {
            return json.optBoolean("parentalGate", false);
        }
    }
}
