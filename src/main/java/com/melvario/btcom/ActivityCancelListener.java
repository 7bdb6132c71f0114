/*
 * Treats cancelling a dialog, for example with the back button, as a failure reported to the
 * activity.
 */
package com.melvario.btcom;

import android.content.DialogInterface;

class ActivityCancelListener implements DialogInterface.OnCancelListener
{
	final BFActivity activity;
	ActivityCancelListener(BFActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.onFailure ();
	}
}
