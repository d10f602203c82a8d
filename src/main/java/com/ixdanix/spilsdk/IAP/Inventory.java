package com.ixdanix.spilsdk.IAP;

import java.util.ArrayList;
import java.util.List;

/**
 * The owned in-app items and the product details the store gave for one inventory query.
 */
public class Inventory {
    /**
     * Filled by IabHelper on its worker thread. The getters return these same lists, not copies.
     */
    final List<SkuDetails> products = new ArrayList<SkuDetails>();
    final List<Purchase> purchases = new ArrayList<Purchase>();

    Inventory() {
    }

    public List<SkuDetails> getAllProducts() {
        return products;
    }

    /** The owned items that are not consumed yet. */
    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
