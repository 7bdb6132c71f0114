package com.melvario.btcom.purchase.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's purchases, by SKU, as answered by an inventory query.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Only code in this package can create an inventory and fill it.
     */
    Inventory() {
    }

    /**
     * False for any SKU that no added purchase carried.
     */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addPurchase(Purchase p) {
        // Keyed by SKU, so a second purchase of the same SKU replaces the first.
        mPurchaseMap.put(p.getSku(), p);
    }
}
