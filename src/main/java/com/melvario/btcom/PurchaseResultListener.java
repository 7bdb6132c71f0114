/*
 * Enables the full version on the activity once a purchase flow reports success; a failed purchase
 * changes nothing.
 */
package com.melvario.btcom;

import com.melvario.btcom.purchase.util.IabResult;
import com.melvario.btcom.purchase.util.OnIabPurchaseFinishedListener;
import com.melvario.btcom.purchase.util.Purchase;

class PurchaseResultListener implements
		OnIabPurchaseFinishedListener
{
	final BFActivity	activity;
	@Override
	public void onIabPurchaseFinished(final
			IabResult result,
			final
			Purchase purchase)
	{
	    // The purchase object itself is not inspected.
	    if (result.isSuccess())
	    {
	    	activity.enableFullVersion ();
	    } 
	}
	
	PurchaseResultListener (BFActivity activity)
	{
		this.activity = activity;
	}
}
