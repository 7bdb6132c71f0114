/*
 * Receives the result of the inventory query started by PurchaseSetupListener and switches the
 * activity to the full version when the full product is owned.
 */
package com.melvario.btcom;

import android.widget.Toast;

import com.melvario.btcom.purchase.util.IabResult;
import com.melvario.btcom.purchase.util.Inventory;
import com.melvario.btcom.purchase.util.QueryInventoryFinishedListener;

class PurchaseInventoryListener implements
		QueryInventoryFinishedListener
{
	final PurchaseSetupListener listener;
	@Override
	public void onQueryInventoryFinished(final
			IabResult result,
			final
			Inventory inventory)
	{
		boolean error = result.isFailure ();
		// a missing inventory is treated like a full version that is not owned
		boolean fullPhone = inventory != null && inventory
				.hasPurchase("blue_fi_phone_full");
		// A successful query without the purchase leaves the activity unchanged; only a failed
		// query shows a toast.
		if (!error  &&  fullPhone)
		{
			listener.activity.enableFullVersion ();
		} else if (error)
		{
			// handle error
			Toast.makeText(listener.activity,
							"Failed to get purchases : " + result.getMessage(),
							Toast.LENGTH_SHORT).show();
		}
	}
	
	PurchaseInventoryListener (PurchaseSetupListener listener)
	{
		this.listener = listener;
	}
}
