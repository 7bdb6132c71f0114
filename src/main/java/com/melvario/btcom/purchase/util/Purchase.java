package com.melvario.btcom.purchase.util;

/**
 * A product the user has bought, named by its SKU.
 */
public class Purchase {
    /**
     * The key under which Inventory stores this purchase.
     */
    String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
