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

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the store's billing service (version 3 of its interface, in-app items).
 * Set up with startSetup, then query the inventory, buy through the store's buy screen (its answer
 * comes back through handleActivityResult) and consume owned items. Every purchase's signature is
 * checked against the app's base64 X.509 RSA public key; one that doesn't verify is a failure.
 * One asynchronous operation runs at a time; results are answered on the main thread.
 */
public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_NOT_SET_UP = -1007;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ServiceConnection mServiceConn;
    private IInAppBillingService mService;
    private boolean mSetupDone = false;
    private final List<OnIabSetupFinishedListener> mSetupListeners = new ArrayList<OnIabSetupFinishedListener>();

    private final Object mAsyncLock = new Object();
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private boolean mDisposeAfterAsync = false;

    // The running purchase flow
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param context         the context that binds the billing service
     * @param base64PublicKey the app's public key (base64 of its X.509 encoding) that purchases are signed for
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mSignatureBase64 = base64PublicKey;
    }

    // ------------------------------------------------------------------------
    // Listeners and exceptions
    // ------------------------------------------------------------------------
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

    /** Thrown when an asynchronous operation is started while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** A failed step inside an operation, carrying the result to answer. */
    private static class IabException extends Exception {
        private final IabResult mResult;

        IabException(int response, String message) {
            super(message);
            mResult = new IabResult(response, message);
        }
    }

    // ------------------------------------------------------------------------
    // Setup
    // ------------------------------------------------------------------------

    /**
     * Binds the store's billing service and checks that it supports in-app billing. The listener
     * is told the result on the main thread. Setting up a helper that is already set up throws
     * IllegalStateException; while a setup runs, a second listener is told its result too.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mSetupListeners.add(listener);
        if (mServiceConn != null) {
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (mServiceConn != this) {
                    return;
                }
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            mService = service;
                            mSetupDone = true;
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                        } else {
                            result = new IabResult(response, "Error checking for billing v3 support.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                if (!mSetupDone) {
                    unbind();
                }
                finishSetup(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (mServiceConn == this) {
                    mService = null;
                    mSetupDone = false;
                    mServiceConn = null;
                }
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            unbind();
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private void finishSetup(IabResult result) {
        LoggingUtil.d("IabHelper setup finished: " + result);
        List<OnIabSetupFinishedListener> listeners = new ArrayList<OnIabSetupFinishedListener>(mSetupListeners);
        mSetupListeners.clear();
        for (OnIabSetupFinishedListener l : listeners) {
            if (l != null) {
                l.onIabSetupFinished(result);
            }
        }
    }

    private void unbind() {
        ServiceConnection conn = mServiceConn;
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        if (conn != null) {
            try {
                mContext.unbindService(conn);
            } catch (IllegalArgumentException e) {
                // was not bound
            }
        }
    }

    /** Unbinds the billing service now, or once the running asynchronous operation has answered. */
    public void disposeWhenFinished() {
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                mDisposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    private void dispose() {
        mPurchaseListener = null;
        mSetupListeners.clear();
        unbind();
    }

    // ------------------------------------------------------------------------
    // Inventory
    // ------------------------------------------------------------------------

    /**
     * Queries the owned purchases and, when querySkuDetails is set, the details of the owned SKUs
     * and of moreItemSkus, in the background. The listener is answered on the main thread.
     * Subscriptions are not offered: a non-empty moreSubsSkus fails the query.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!mSetupDone) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(notSetUp(), null);
                }
            });
            return;
        }
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (IabException e) {
                    result = e.mResult;
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }, "IabHelper-query").start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        if (moreSubsSkus != null && !moreSubsSkus.isEmpty()) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Subscriptions are not supported.");
        }
        IInAppBillingService service = mService;
        if (service == null) {
            throw new IabException(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
        }
        String packageName = mContext.getPackageName();
        Inventory inv = new Inventory();
        try {
            // Owned purchases, page by page
            String continueToken = null;
            do {
                Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < dataList.size(); i++) {
                    if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                        throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
                    }
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i)));
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && continueToken.length() > 0);

            if (querySkuDetails) {
                ArrayList<String> skus = new ArrayList<String>();
                for (Purchase p : inv.getAllPurchases()) {
                    skus.add(p.getSku());
                }
                if (moreItemSkus != null) {
                    for (String sku : moreItemSkus) {
                        if (sku != null && !skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                    int response = getResponseCode(details);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                    }
                    ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                    if (detailsList == null) {
                        throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() doesn't contain a details list.");
                    }
                    for (String json : detailsList) {
                        inv.addSkuDetails(new SkuDetails(json));
                    }
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inv;
    }

    // ------------------------------------------------------------------------
    // Purchase flow
    // ------------------------------------------------------------------------

    /**
     * Opens the store's buy screen for an in-app item. Its answer reaches the listener through
     * handleActivityResult, which the activity must forward its results to.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(notSetUp(), null);
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item");
            } else if (pendingIntent == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for item");
            } else {
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Turns the buy screen's answer into a Purchase (its signature checked) or a failure / cancel
     * result for the purchase flow's listener.
     *
     * @return true if the result belonged to the running purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        LoggingUtil.d("IabHelper purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // ------------------------------------------------------------------------
    // Consume
    // ------------------------------------------------------------------------

    /** Consumes an owned in-app item in the background; the listener is answered on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!mSetupDone) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConsumeFinished(purchase, notSetUp());
                }
            });
            return;
        }
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    private IabResult consume(Purchase purchase) {
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        if (token == null || token.length() == 0) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Can't consume " + purchase.getSku() + ". No token.");
        }
        IInAppBillingService service = mService;
        if (service == null) {
            return notSetUp();
        }
        try {
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            }
            return new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
        }
    }

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    /**
     * Checks the store's signature of the purchase data against the app's public key
     * (SHA1withRSA). A missing or malformed key or signature does not verify.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (mSignatureBase64 == null || signedData == null || signature == null || signature.length() == 0) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            LoggingUtil.e("IabHelper: signature verification failed: " + e);
            return false;
        } catch (IllegalArgumentException e) {
            LoggingUtil.e("IabHelper: bad base64 in key or signature");
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        Object o = bundle.get("RESPONSE_CODE");
        if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    private static IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncInProgress = true;
            mAsyncOperation = operation;
        }
    }

    private void flagEndAsync() {
        boolean dispose;
        synchronized (mAsyncLock) {
            mAsyncInProgress = false;
            mAsyncOperation = "";
            dispose = mDisposeAfterAsync;
            mDisposeAfterAsync = false;
        }
        if (dispose) {
            dispose();
        }
    }
}
