/*
 * Tests the shop module as the page calls it, against a StandInStore that the app's billing
 * service binds to. Before each test a fresh 2048-bit RSA key pair is made: the Base64 public key
 * goes to the app as its billing key, and bindStore makes the store sign with a given private key.
 * Tests cover the init error 250 without a key or without a store, a query that lists products and
 * reports owned items, purchase, consume, cancel, a signature made with another key, and the local
 * price added to iapPurchased. Purchase results arrive as an updatedTransactions event whose state
 * the tests check: 260 after a good purchase or for an owned item, 261 after a cancel, 262 after a
 * bad signature.
 */
package com.ixdanix.wrapper.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.ixdanix.SpilWrapperSampleApp.MainActivity;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.testing.AppTest;
import com.ixdanix.testing.Page;
import com.ixdanix.wrapper.core.JSWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop as the page calls it, against the stand-in billing store set up by each test. */
public class ShopPluginTest extends AppTest {
    /**
     * Set by the tests that buy; purchase reads its shadow.
     */
    private MainActivity activity;
    /**
     * Fresh for each test; publicKey and bindStore(keys) use it.
     */
    private KeyPair keys;
    /**
     * Set by bindStore; purchase asks it for the bought-item data.
     */
    private StandInStore store;

    @Before
    public void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit modulus; the same size is used for the foreign key in
        // badSignatureFailsPurchase.
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /** The store the billing service binds to, signing with the given key pair's private key. */
    private void bindStore(KeyPair signer) {
        Application app = RuntimeEnvironment.getApplication();
        // Prices are in micros: 1990000 becomes the amount 1.99 that
        // queryReturnsProductsAndOwnedTransactions expects, and the title "100 Coins (Game)" comes
        // back as "100 Coins".
        store = new StandInStore(app, signer.getPrivate())
                .addProduct("coins", "100 Coins (Game)", "A bag of coins", "$1.99", "USD", 1990000)
                .addProduct("gems", "Gems (Game)", "A box of gems", "$4.99", "USD", 4990000);
        // A bind to this component is answered by the store; tests that skip bindStore have no
        // billing service to connect to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
    }

    private String publicKey() {
        // getEncoded gives the public key's standard X.509 encoding, Base64 with the basic
        // alphabet.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static JSONObject shop(String method, String params) {
        return Page.call("shop", method, params);
    }

    private static int errorCode(JSONObject reply) {
        assertFalse(reply.toString(), reply.optBoolean("success"));
        return reply.optJSONObject("message").optInt("code");
    }

    /** Buys a product: the buy screen opens, a test's answer comes back as its activity result. */
    private JSONArray purchase(String productId, int resultCode, boolean bought) throws Exception {
        // The position lets the purchase reply be taken as the first message posted afterwards,
        // and the script count keeps older events out.
        List<String> posted = JSWrapper.getInstance().getPostedMessages();
        int before = posted.size();
        int scripts = Page.scriptCount();
        // The message carries id 7, but the reply is picked by position, not by id.
        JSWrapper.getInstance().onMessage(1, "{\"id\":7,\"module\":\"shop\",\"method\":\"purchase\","
                + "\"parameters\":{\"productId\":\"" + productId + "\"}}");
        ShadowActivity shadow = shadowOf(activity);
        // Waits until the app has launched the buy screen through an intent sender.
        Page.idleUntil(() -> shadow.getLastIntentSenderRequest() != null);
        // Answers with the request code the app used; a purchase brings the store's bought-item
        // data, a cancel brings none.
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, resultCode,
                bought ? store.buy() : null);
        // The event is waited for first, then the reply to the purchase call.
        JSONArray transactions = (JSONArray) Page.awaitEvent("updatedTransactions", scripts);
        Page.idleUntil(() -> posted.size() > before);
        // The call itself is expected to succeed even on cancel or a bad signature; the outcome is
        // only in the transaction's state.
        assertTrue(new JSONObject(posted.get(before)).getBoolean("success"));
        return transactions;
    }

    @Test
    public void noKeyGivesInitError() {
        startApp();
        // Without setBillingKey the shop is not set up, so query gives 250.
        assertEquals(250, errorCode(shop("query", "{\"products\":[\"coins\"]}")));
    }

    @Test
    public void keyWithoutStoreGivesInitError() {
        startApp();
        // Setting the key works even with no store bound, yet query still gives 250.
        assertTrue(shop("setBillingKey", "{\"billingKey\":\"" + publicKey() + "\"}").optBoolean("success"));
        assertEquals(250, errorCode(shop("query", "{\"products\":[\"coins\"]}")));
    }

    @Test
    public void queryReturnsProductsAndOwnedTransactions() throws Exception {
        bindStore(keys);
        // Owned before the app starts, so the query reports it as a transaction.
        store.own("gems");
        startApp();
        assertTrue(shop("setBillingKey", "{\"billingKey\":\"" + publicKey() + "\"}").optBoolean("success"));
        int scripts = Page.scriptCount();
        // "unknown" is not among the store's products.
        JSONObject reply = shop("query", "{\"products\":[\"coins\",\"unknown\"]}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        JSONArray products = reply.getJSONObject("message").getJSONArray("products");
        assertEquals(2, products.length());
        JSONObject coins = products.getJSONObject(1);
        assertEquals("coins", coins.getString("productId"));
        assertEquals("100 Coins", coins.getString("title"));
        assertEquals("$1.99", coins.getString("price"));
        assertEquals("USD", coins.getString("currency"));
        // 1990000 micros divided by one million is 1.99.
        assertEquals(1.99, coins.getDouble("amount"), 1e-9);
        // The owned item comes as an event after the query, not in its reply.
        JSONArray owned = (JSONArray) Page.awaitEvent("updatedTransactions", scripts);
        assertEquals(1, owned.length());
        assertEquals("gems", owned.getJSONObject(0).getString("productId"));
        assertEquals(260, owned.getJSONObject(0).getInt("state"));
    }

    @Test
    public void purchaseThenConsume() throws Exception {
        bindStore(keys);
        activity = startApp();
        shop("setBillingKey", "{\"billingKey\":\"" + publicKey() + "\"}");
        JSONObject bought = purchase("coins", Activity.RESULT_OK, true).getJSONObject(0);
        assertEquals(260, bought.getInt("state"));
        assertEquals("coins", bought.getString("productId"));
        assertEquals("inapp", bought.getString("itemType"));
        assertFalse(bought.getString("token").isEmpty());

        JSONObject consumed = shop("consume", "{\"productId\":\"coins\"}");
        assertTrue(consumed.toString(), consumed.getBoolean("success"));
        // Consuming hands back the same token the purchase produced.
        assertEquals(bought.getString("token"), consumed.getJSONObject("message").getString("token"));
        // A product that is not owned cannot be consumed: 253.
        assertEquals(253, errorCode(shop("consume", "{\"productId\":\"unknown\"}")));
    }

    @Test
    public void cancelledPurchase() throws Exception {
        bindStore(keys);
        activity = startApp();
        shop("setBillingKey", "{\"billingKey\":\"" + publicKey() + "\"}");
        // A cancel with no result data yields state 261.
        JSONObject cancelled = purchase("coins", Activity.RESULT_CANCELED, false).getJSONObject(0);
        assertEquals(261, cancelled.getInt("state"));
        assertEquals("coins", cancelled.getString("productId"));
    }

    @Test
    public void badSignatureFailsPurchase() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The app checks with publicKey(), from keys, so the signature does not verify and the
        // purchase ends in state 262.
        bindStore(generator.generateKeyPair()); // the store signs with a key that isn't the app's
        activity = startApp();
        shop("setBillingKey", "{\"billingKey\":\"" + publicKey() + "\"}");
        JSONObject failed = purchase("coins", Activity.RESULT_OK, true).getJSONObject(0);
        assertEquals(262, failed.getInt("state"));
        assertEquals("coins", failed.getString("productId"));
    }

    @Test
    public void iapPurchasedSendsLocalPriceAndCurrency() {
        bindStore(keys);
        // a key saved by an earlier run of the shop
        Context app = RuntimeEnvironment.getApplication();
        // The key is read from the stored preferences at startup, so no setBillingKey message is
        // sent.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("googleIAPKey", publicKey()).commit();
        activity = startApp();
        // Idling lets the billing service connect before the event asks for product details.
        shadowOf(Looper.getMainLooper()).idle(); // the billing service connects
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("skuId", "coins");
        // Only skuId is given; localPrice and localCurrency must be added from the store's details
        // for coins.
        SpilSdk.getInstance(activity).trackSpecialEvent("iapPurchased", data);
        JSONObject[] event = new JSONObject[1];
        // Each pass scans all backend events and keeps the last iapPurchased seen.
        Page.idleUntil(() -> {
            for (JSONObject e : backend.getEvents()) {
                if (e.optString("name").equals("iapPurchased")) {
                    event[0] = e;
                }
            }
            return event[0] != null;
        });
        JSONObject custom = event[0].optJSONObject("customData");
        assertEquals("coins", custom.optString("skuId"));
        // The price comes through as the string "1.99", from 1990000 micros.
        assertEquals("1.99", custom.optString("localPrice"));
        assertEquals("USD", custom.optString("localCurrency"));
    }
}
