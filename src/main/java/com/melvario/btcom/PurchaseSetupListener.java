/*
 * Runs after in-app billing setup. On success it queries owned purchases asynchronously and hands
 * the answer to PurchaseInventoryListener. On failure it only logs.
 */
package com.melvario.btcom;

import android.util.Log;
import android.widget.Toast;

import com.melvario.btcom.purchase.util.IabHelper.IabAsyncInProgressException;
import com.melvario.btcom.purchase.util.IabResult;
import com.melvario.btcom.purchase.util.OnIabSetupFinishedListener;

class PurchaseSetupListener implements
		OnIabSetupFinishedListener
{
	final BFActivity										activity;

	@Override
	public void onIabSetupFinished(IabResult result)
	{
		// Without a working setup no query is made, so the full version is not enabled here.
		if (!result.isSuccess())
		{
			Log.d(BasePhoneActivity.logTag, "Problem setting up In-app Billing: " + result);
			return;
		}

		try
		{
			activity.billingHelper.queryInventoryAsync(
					new PurchaseInventoryListener(this));
		}
		catch (final IabAsyncInProgressException e)
		{
			Toast.makeText(activity, "Failed to query for purchases + " + e.getMessage(),
					Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	PurchaseSetupListener (BFActivity activity)
	{
		this.activity = activity;
	}
}
