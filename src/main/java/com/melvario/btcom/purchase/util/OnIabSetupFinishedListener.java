package com.melvario.btcom.purchase.util;

/**
 * Told when in-app billing setup ends, successfully or not.
 */
public interface OnIabSetupFinishedListener {
    /**
     * result.isFailure() is true for every response but OK.
     */
    void onIabSetupFinished(IabResult result);
}
