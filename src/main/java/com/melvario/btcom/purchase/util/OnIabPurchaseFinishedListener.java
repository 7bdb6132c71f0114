package com.melvario.btcom.purchase.util;

/**
 * Told when a purchase flow ends; the purchase is null unless the result succeeded.
 */
public interface OnIabPurchaseFinishedListener {
    /**
     * Check result.isSuccess() before reading info.
     */
    void onIabPurchaseFinished(IabResult result, Purchase info);
}
