package com.ixdanix.spilsdk.IAP;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store answered to an inventory query: the owned purchases and the details of the
 * SKUs asked for, keyed by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    /** The details of every SKU the store knew of. */
    public List<SkuDetails> getAllProducts() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    /** Every owned (not yet consumed) purchase. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
