package com.ixdanix.spilsdk.IAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store offers it, read from the store's details JSON.
 */
public class SkuDetails {
    private final JSONObject json;

    /**
     * Throws JSONException when the text is not a JSON object. A missing field reads as "" or 0.
     */
    SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /** Formatted for the buyer, currency sign included (e.g. "€1,99"). */
    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    /** In millionths of the currency unit. */
    public long getPriceAmountMicros() {
        // For example, 1990000 for a price of 1.99.
        return json.optLong("price_amount_micros");
    }
}
