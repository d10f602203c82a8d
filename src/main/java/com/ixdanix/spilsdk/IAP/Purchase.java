package com.ixdanix.spilsdk.IAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app item the store sold, read from the purchase JSON whose signature IabHelper checked.
 */
public class Purchase {
    private final JSONObject json;

    /**
     * Throws JSONException when the text is not a JSON object. The getters use opt, so a missing
     * field reads as "" or 0.
     */
    Purchase(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /** IabHelper deals in in-app items only. */
    public String getItemType() {
        return "inapp";
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getSku() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    /** 0 when bought; the store uses 1 for cancelled and 2 for refunded. */
    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getToken() {
        return json.optString("purchaseToken");
    }
}
