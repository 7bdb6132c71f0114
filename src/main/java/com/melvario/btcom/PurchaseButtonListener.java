/*
 * Starts the in-app purchase flow through the activity's license helper when the dialog button is
 * clicked.
 */
package com.melvario.btcom;

import android.content.DialogInterface;

class PurchaseButtonListener implements DialogInterface.OnClickListener
{
	final BFActivity	activity;

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		activity.licenseHelper.startPurchase(activity);
	}
	
	PurchaseButtonListener (BFActivity activity)
	{
		this.activity = activity;
	}
}
