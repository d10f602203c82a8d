// Stand-in for the Google Play store's billing service behind IInAppBillingService: a plain store that sells nothing unless a test sets it up.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The store side of in-app billing. Nothing binds to it on its own: a test makes one with the
 * private key it signs purchases with (the test's own key pair), adds products and earlier
 * purchases, and hands it out as the bound billing service. The buy screen is a PendingIntent;
 * its answer (bought) is made by buy(), and a test gives it back as the activity result.
 */
public class StandInStore extends IInAppBillingService.Stub {
    /** The action of the buy screen's intent; its extras name the SKU ("sku"). */
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PrivateKey signingKey;
    private final Map<String, String> details = new LinkedHashMap<String, String>();   // sku -> details JSON
    private final Map<String, String> owned = new LinkedHashMap<String, String>();     // token -> purchase JSON
    private String pendingSku;
    private int orders = 0;

    /** A store that signs its purchases with signingKey; it offers nothing until products are added. */
    public StandInStore(Context context, PrivateKey signingKey) {
        this.context = context;
        this.signingKey = signingKey;
    }

    /** Offers an in-app product at a price (formatted, e.g. "€1,99") in a currency. */
    public synchronized StandInStore addProduct(String sku, String title, String description, String price,
                                                String currencyCode, long priceAmountMicros) {
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("title", title);
            o.put("description", description);
            o.put("price", price);
            o.put("price_currency_code", currencyCode);
            o.put("price_amount_micros", priceAmountMicros);
            details.put(sku, o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** Records an earlier purchase of sku that is not consumed yet. */
    public synchronized StandInStore own(String sku) {
        recordPurchase(sku);
        return this;
    }

    /**
     * The buy screen's answer "bought" for the SKU it shows: the purchase is owned from now on and
     * the returned result data carries its JSON and signature.
     */
    public synchronized Intent buy() {
        if (pendingSku == null) {
            throw new IllegalStateException("no buy screen is open");
        }
        String json = recordPurchase(pendingSku);
        pendingSku = null;
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", sign(json));
        return data;
    }

    private String recordPurchase(String sku) {
        String token = UUID.randomUUID().toString();
        try {
            JSONObject o = new JSONObject();
            // Play purchase data also carries packageName and developerPayload; here the payload
            // given to getBuyIntent is not kept.
            o.put("orderId", "GPA.0000-" + (++orders));
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("purchaseToken", token);
            owned.put(token, o.toString());
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String ownedToken(String sku) throws JSONException {
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (new JSONObject(e.getValue()).getString("productId").equals(sku)) {
                return e.getKey();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // IInAppBillingService
    // ------------------------------------------------------------------------
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> list = new ArrayList<String>();
        for (String sku : skus) {
            if (details.containsKey(sku)) {
                list.add(details.get(sku));
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", list);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle answer = new Bundle();
        try {
            if (!details.containsKey(sku)) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return answer;
            }
            if (ownedToken(sku) != null) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return answer;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        pendingSku = sku;
        Intent buyScreen = new Intent(ACTION_BUY).putExtra("sku", sku).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String json : owned.values()) {
            data.add(json);
            signatures.add(sign(json));
        }
        // The Play store also returns INAPP_PURCHASE_ITEM_LIST and may page with
        // INAPP_CONTINUATION_TOKEN; this ignores the token and sends everything at once without
        // both.
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
