/*
 * Forwards the EULA outcome to the activity: acceptance makes it sync its service state, and
 * refusal does nothing.
 */
package com.melvario.btcom;

import com.melvario.eula.EulaCallback;

class ActivityCallbackListener implements EulaCallback
{
	final BFActivity activity;
	ActivityCallbackListener(BFActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onAccepted ()
	{
		activity.syncServiceState ();
	}
	
	@Override
	public void onRefused ()
	{
		
	}
}
