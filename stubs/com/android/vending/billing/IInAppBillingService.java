// Stand-in for the Google Play store's in-app billing service interface (AIDL): only the calls IabHelper makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The store's billing service as IabHelper binds to it. Answers are Bundles keyed as the store
 * keys them ("RESPONSE_CODE", "DETAILS_LIST", "BUY_INTENT", "INAPP_PURCHASE_DATA_LIST", ...).
 */
public interface IInAppBillingService extends IInterface {

    /** Response code of the api version / item type: 0 when supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Details (JSON strings in "DETAILS_LIST") of the SKUs in skusBundle's "ITEM_ID_LIST". */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** The buy screen for one SKU as a PendingIntent in "BUY_INTENT". */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** Owned purchases: "INAPP_PURCHASE_DATA_LIST" and "INAPP_DATA_SIGNATURE_LIST", paged by continuation token. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Response code of consuming the purchase with that token: 0 when consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** The service side: a Binder that hands itself out to clients in this process. */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a bound binder; null when the binder is null or not the billing service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Generated AIDL code wraps a remote binder in a Proxy; here it gives null.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
