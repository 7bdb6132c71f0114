/*
 * Reports a failure to the activity whenever its dialog button is clicked, whichever button it is.
 */
package com.melvario.btcom;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
	final BFActivity activity;

	CancelClickListener(BFActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		activity.onFailure();
	}
}
