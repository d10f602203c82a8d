/*
 * Connects the game to the store's in-app billing service, lists owned items and product details,
 * opens the buy screen, and consumes purchases. startSetup binds the service, and connected()
 * keeps the binder only if the store reports in-app billing as supported; every listener waiting
 * on that bind gets the same result. Each public call first takes the single running slot through
 * claim(), which throws while another call holds it. release() frees the slot and carries out a
 * close deferred by disposeWhenFinished. Inventory and consume calls run on a new thread through
 * StoreCall, while a purchase ends when the activity passes its result to handleActivityResult. A
 * purchase from the store counts only if its signature verifies against gameKey.
 */
package com.ixdanix.spilsdk.IAP;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The game's side of in-app billing: binds the store's billing service, lists products and owned
 * items, buys and consumes in-app items. Only one call runs at a time; answers come on the main
 * thread. A purchase counts only if the store's signature of it verifies with the game's key.
 */
public class IabHelper {
    /** The store's code for a buyer who backed out. */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * STORE_OK is 0 so that it matches IabResult.isSuccess. STORE_UNAVAILABLE is reported when
     * bindService fails, so listeners get a store-style failure code.
     */
    private static final int STORE_OK = 0;
    private static final int STORE_UNAVAILABLE = 3;

    // Codes of failures found on this side, below the store's own
    private static final int NO_SERVICE = -1001;
    private static final int BAD_ANSWER = -1002;
    private static final int NOT_SIGNED = -1003;
    private static final int CLOSED_BUY_SCREEN = -1005;

    /**
     * Billing API version 3 and the in-app item type are passed with every store call.
     */
    private static final int API = 3;
    private static final String INAPP = "inapp";

    private final Context context;
    private final String gameKey;
    /**
     * StoreCall posts its results through this handler, so inventory and consume listeners run on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The connection is non-null from the first startSetup until close. The store is set only
     * after connected() gets STORE_OK, and onServiceDisconnected clears it again.
     */
    private ServiceConnection connection;
    private IInAppBillingService store;
    /**
     * Holds the listeners that called startSetup before the bind answered; connected() drains it.
     */
    private final List<OnIabSetupFinishedListener> waitingForStore = new ArrayList<OnIabSetupFinishedListener>();

    /** The listener of the call under way, null while none runs. */
    private Object running;
    /**
     * Holds the request code of the last buy screen launched; handleActivityResult ignores results
     * with any other code.
     */
    private int buyScreenRequest;
    /**
     * disposeWhenFinished sets this while a call runs, and release() then closes.
     */
    private boolean closeWhenIdle = false;

    /**
     * @param gameKey the game's public key as base64 of its X.509 encoding
     */
    public IabHelper(Context context, String gameKey) {
        this.context = context;
        this.gameKey = gameKey;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** A call was made while another one has not answered yet. */
    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Binds the store's billing service; the listener hears whether it offers in-app billing.
     * Throws IllegalStateException once the store is connected.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        LoggingUtil.v("Called IabHelper.startSetup(OnIabSetupFinishedListener listener)");
        // While a bind is still pending, a second call only adds its listener to the wait list.
        if (store != null) {
            throw new IllegalStateException("The billing service is connected already");
        }
        waitingForStore.add(listener);
        if (connection != null) {
            // Already binding: the answer goes to every waiting listener
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                connected(IInAppBillingService.Stub.asInterface(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays; onServiceConnected comes again when the store is back
                store = null;
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        // When bindService returns false, connected(null) answers the listeners at once on the
        // calling thread with STORE_UNAVAILABLE.
        if (!context.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
            connected(null);
        }
    }

    private void connected(IInAppBillingService service) {
        LoggingUtil.v("Called IabHelper.connected(IInAppBillingService service)");
        IabResult result;
        try {
            // Example: with service null, code is 3, so the result fails and close() drops the
            // connection.
            int code = service == null ? STORE_UNAVAILABLE : service.isBillingSupported(API, context.getPackageName(), INAPP);
            result = new IabResult(code, code == STORE_OK ? "Store connected" : "The store offers no in-app billing here");
        } catch (RemoteException e) {
            result = new IabResult(NO_SERVICE, "The billing service failed while connecting");
        }
        if (result.isSuccess()) {
            store = service;
        } else {
            // close() also clears connection, so a later startSetup binds from scratch.
            close();
        }
        LoggingUtil.d("IabHelper: " + result);
        // The list is copied and cleared before the listeners run. A listener that calls
        // startSetup again from its callback is therefore kept for the next bind instead of being
        // cleared.
        List<OnIabSetupFinishedListener> listeners = new ArrayList<OnIabSetupFinishedListener>(waitingForStore);
        waitingForStore.clear();
        for (OnIabSetupFinishedListener listener : listeners) {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Lists the owned in-app items and, with withDetails, the details of those and of skus.
     * The shop sells no subscriptions, so subscriptionSkus is not read.
     */
    public void queryInventoryAsync(final boolean withDetails, final List<String> skus, List<String> subscriptionSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        LoggingUtil.v("Called IabHelper.queryInventoryAsync(boolean withDetails, List<String> skus, List<String> subscriptionSkus, QueryInventoryFinishedListener listener)");
        // The slot is taken before the thread starts; if it is already taken, the exception is
        // thrown and nothing starts.
        claim(listener);
        new Thread(new StoreCall() {
            // The inventory is filled on the worker thread and handed to the listener even on
            // failure, so a failed query may come with a partly filled inventory.
            final Inventory inventory = new Inventory();

            @Override
            IabResult call() throws RemoteException, JSONException {
                // When setup has not succeeded, connectedStore throws RemoteException, which
                // StoreCall turns into NO_SERVICE.
                IInAppBillingService service = connectedStore();
                // The set keeps insertion order and drops duplicates, with owned skus first.
                // Example: owning A with skus [A, B] asks for details of [A, B] once each.
                LinkedHashSet<String> asked = new LinkedHashSet<String>();
                String page = null;
                do {
                    // A null page asks for the first page; each continuation token fetches the
                    // next one.
                    Bundle owned = service.getPurchases(API, context.getPackageName(), INAPP, page);
                    ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Item i is checked against signature i, so the two lists must pair up
                    // exactly.
                    if (codeOf(owned) != STORE_OK || items == null || signatures == null || items.size() != signatures.size()) {
                        return refusal(owned, "The store did not list the owned items");
                    }
                    for (int i = 0; i < items.size(); i++) {
                        // One owned item that fails verification fails the whole query.
                        if (!signedForGame(items.get(i), signatures.get(i))) {
                            return new IabResult(NOT_SIGNED, "An owned item is not signed with the game's key");
                        }
                        Purchase purchase = new Purchase(items.get(i));
                        inventory.purchases.add(purchase);
                        asked.add(purchase.getSku());
                    }
                    page = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (page != null);

                if (skus != null) {
                    asked.addAll(skus);
                }
                // The details request is skipped when withDetails is false or no sku is known.
                if (withDetails && !asked.isEmpty()) {
                    Bundle question = new Bundle();
                    question.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(asked));
                    Bundle answer = service.getSkuDetails(API, context.getPackageName(), INAPP, question);
                    ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
                    if (codeOf(answer) != STORE_OK || details == null) {
                        return refusal(answer, "The store did not give the product details");
                    }
                    // An unreadable details string throws JSONException, which StoreCall reports
                    // as BAD_ANSWER.
                    for (String json : details) {
                        inventory.products.add(new SkuDetails(json));
                    }
                }
                return new IabResult(STORE_OK, "Inventory read");
            }

            @Override
            void answer(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        }).start();
    }

    /**
     * Opens the store's buy screen for sku. The listener is answered once the activity passes the
     * screen's result to handleActivityResult, or at once if the screen can't be opened.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        LoggingUtil.v("Called IabHelper.launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)");
        // The slot stays claimed until handleActivityResult runs, or until a failure below
        // releases it.
        claim(listener);
        buyScreenRequest = requestCode;
        IabResult failure;
        try {
            // The last argument is an empty developer payload.
            Bundle answer = connectedStore().getBuyIntent(API, context.getPackageName(), sku, INAPP, "");
            PendingIntent buyScreen = answer.getParcelable("BUY_INTENT");
            if (codeOf(answer) == STORE_OK && buyScreen != null) {
                // On success the method returns still holding the slot. Until the activity passes
                // the screen's result to handleActivityResult, every later call throws
                // IabAsyncInProgressException.
                act.startIntentSenderForResult(buyScreen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = refusal(answer, "The store has no buy screen for " + sku);
        } catch (RemoteException e) {
            failure = new IabResult(NO_SERVICE, "The billing service did not answer for " + sku);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(NO_SERVICE, "The buy screen for " + sku + " did not open");
        }
        // Releasing before answering lets the listener start a new call from inside its callback.
        release();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Answers the waiting purchase listener with the buy screen's result: the purchase when the
     * store's signature of it verifies, otherwise the reason it didn't count.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LoggingUtil.v("Called IabHelper.handleActivityResult(int requestCode, int resultCode, Intent data)");
        // Results with another request code, or arriving when no purchase is waiting, are ignored.
        // The activity can therefore pass every result it gets.
        if (requestCode != buyScreenRequest || !(running instanceof OnIabPurchaseFinishedListener)) {
            return;
        }
        OnIabPurchaseFinishedListener listener = (OnIabPurchaseFinishedListener) running;
        // Released before any outcome is decided, so every branch below leaves the slot free.
        release();
        Purchase purchase = null;
        IabResult result;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(CLOSED_BUY_SCREEN, "The buyer closed the buy screen");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(BAD_ANSWER, "The buy screen ended with result " + resultCode);
        } else if (codeOf(data.getExtras()) != STORE_OK) {
            result = refusal(data.getExtras(), "The store did not sell the item");
        } else if (!signedForGame(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            result = new IabResult(NOT_SIGNED, "The purchase is not signed with the game's key");
        } else {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new IabResult(STORE_OK, "Bought");
            } catch (JSONException e) {
                result = new IabResult(BAD_ANSWER, "The purchase could not be read: " + e.getMessage());
            }
        }
        LoggingUtil.d("IabHelper: " + result);
        listener.onIabPurchaseFinished(result, purchase);
    }

    /** Uses up an owned in-app item, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        LoggingUtil.v("Called IabHelper.consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)");
        claim(listener);
        new Thread(new StoreCall() {
            @Override
            IabResult call() throws RemoteException {
                // The purchase token names the item to use up. A non-OK store code becomes the
                // result's code unchanged.
                int code = connectedStore().consumePurchase(API, context.getPackageName(), purchase.getToken());
                return new IabResult(code, code == STORE_OK ? "Consumed " + purchase.getSku() : "The store kept " + purchase.getSku());
            }

            @Override
            void answer(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        }).start();
    }

    /** Unbinds the billing service, after the call under way has answered. */
    public synchronized void disposeWhenFinished() {
        LoggingUtil.v("Called IabHelper.disposeWhenFinished()");
        // This is synchronized together with claim and release, so the check of running and the
        // deferred close do not interleave.
        if (running == null) {
            close();
        } else {
            closeWhenIdle = true;
        }
    }

    private void close() {
        LoggingUtil.v("Called IabHelper.close()");
        // Clearing the store first makes connectedStore fail for any later call.
        store = null;
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // bindService had failed, so nothing was bound
            }
            connection = null;
        }
    }

    /**
     * This check-and-set is synchronized because release runs on the main thread while claim may
     * run on another.
     */
    private synchronized void claim(Object listener) throws IabAsyncInProgressException {
        LoggingUtil.v("Called IabHelper.claim(Object listener)");
        if (running != null) {
            throw new IabAsyncInProgressException("The previous billing call has not answered yet");
        }
        running = listener;
    }

    private synchronized void release() {
        LoggingUtil.v("Called IabHelper.release()");
        running = null;
        if (closeWhenIdle) {
            close();
        }
    }

    private IInAppBillingService connectedStore() throws RemoteException {
        LoggingUtil.v("Called IabHelper.connectedStore()");
        if (store == null) {
            // A message-less RemoteException stands for "not connected". Callers handle it like a
            // service failure and report NO_SERVICE.
            throw new RemoteException();
        }
        return store;
    }

    /** The store's response code in an answer; BAD_ANSWER when it carries none. */
    private static int codeOf(Bundle answer) {
        LoggingUtil.v("Called IabHelper.codeOf(Bundle answer)");
        // Example: with no RESPONSE_CODE key the code is null and the result is BAD_ANSWER
        // (-1002). An Integer 0 gives 0.
        Object code = answer == null ? null : answer.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : BAD_ANSWER;
    }

    /** A failed answer: the store's code, or BAD_ANSWER when the store said OK but left parts out. */
    private static IabResult refusal(Bundle answer, String message) {
        LoggingUtil.v("Called IabHelper.refusal(Bundle answer, String message)");
        int code = codeOf(answer);
        // Example: the store says 0 but leaves out a list, which gives BAD_ANSWER; the store says
        // 7, which gives 7.
        return new IabResult(code == STORE_OK ? BAD_ANSWER : code, message);
    }

    /** Whether signature is the store's SHA1withRSA signature of json for the game's key. */
    private boolean signedForGame(String json, String signature) {
        LoggingUtil.v("Called IabHelper.signedForGame(String json, String signature)");
        if (json == null || signature == null) {
            return false;
        }
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            // The game's key is decoded and parsed again on every check.
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(gameKey, Base64.DEFAULT))));
            // The signature covers the JSON text's UTF-8 bytes, so the string must be verified
            // exactly as the store sent it.
            check.update(json.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            LoggingUtil.e("IabHelper: the game's key or the signature is unusable: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            LoggingUtil.e("IabHelper: the game's key or the signature is not base64");
        } catch (UnsupportedEncodingException e) {
            LoggingUtil.e("IabHelper: no UTF-8 to check the signature with");
        }
        // A key or signature that cannot be used counts the same as a signature that does not
        // match.
        return false;
    }

    /** A call to the store made off the main thread; its result is answered on the main thread. */
    private abstract class StoreCall implements Runnable {
        /**
         * call() runs on the worker thread and answer() runs on the main thread. A RemoteException
         * or JSONException from call() becomes a failed result instead of escaping.
         */
        abstract IabResult call() throws RemoteException, JSONException;

        abstract void answer(IabResult result);

        @Override
        public void run() {
            IabResult result;
            try {
                result = call();
            } catch (RemoteException e) {
                result = new IabResult(NO_SERVICE, "The billing service did not answer");
            } catch (JSONException e) {
                result = new IabResult(BAD_ANSWER, "The store's answer could not be read: " + e.getMessage());
            }
            final IabResult outcome = result;
            main.post(new Runnable() {
                @Override
                public void run() {
                    // The slot is released before answer, so the listener may claim it again at
                    // once.
                    release();
                    answer(outcome);
                }
            });
        }
    }
}
