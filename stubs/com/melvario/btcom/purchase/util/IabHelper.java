// Stand-in for IabHelper, the in-app billing helper that talks to Google Play's billing service,
// which cannot be reached here. It always answers UNPAID: setup succeeds, the inventory holds no
// purchase and every purchase flow ends as cancelled. Only a test's own call to
// setOwnedForTesting makes an SKU owned.
package com.melvario.btcom.purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * In-app billing helper. Every answer is posted to the main Looper, none after dispose().
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * Thrown when an inventory query is asked for while another one still runs.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mOwnedSkus = new HashSet<String>();

    private boolean mDisposed = false;
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // The purchase flow awaiting handleActivityResult.
    private int mRequestCode;
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        mContext = ctx;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    listener.onIabSetupFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        // The inventory is read here on the caller's thread; the real helper queries Play on a
        // worker thread.
        final Inventory inv = new Inventory();
        for (String sku : mOwnedSkus) {
            inv.addPurchase(new Purchase(sku));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!mDisposed) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
                }
            }
        });
    }

    /**
     * No Play Store screen can be shown, so the flow returns at once as if that screen ended:
     * cancelled, unless a test made the SKU owned. The answer reaches the listener through
     * handleActivityResult with the given request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
            OnIabPurchaseFinishedListener listener) {
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPurchaseListener = listener;
        final int resultCode = mOwnedSkus.contains(sku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, null);
            }
        });
    }

    /**
     * Returns true if requestCode is that of the purchase flow in progress, whose listener then
     * gets the answer; false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores data; the real helper reports an error result when a matching request returns
        // null data.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_OK && mOwnedSkus.contains(mPurchasingSku)) {
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mPurchasingSku));
        } else {
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    public void dispose() {
        // Only sets a flag; the real helper also unbinds from the billing service, and later calls
        // throw IllegalStateException.
        mDisposed = true;
        mPurchaseListener = null;
    }

    /**
     * For tests only: makes the inventory hold sku and a purchase of it succeed.
     */
    public void setOwnedForTesting(String sku) {
        mOwnedSkus.add(sku);
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
