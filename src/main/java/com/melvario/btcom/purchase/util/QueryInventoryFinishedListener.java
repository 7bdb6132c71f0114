package com.melvario.btcom.purchase.util;

/**
 * Told when an inventory query ends; the inventory is only meaningful if the result succeeded.
 */
public interface QueryInventoryFinishedListener {
    /**
     * Check result.isSuccess() before reading inv.
     */
    void onQueryInventoryFinished(IabResult result, Inventory inv);
}
