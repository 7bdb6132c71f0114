package com.melvario.btcom;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.service.ServiceBinder;

/**
 * Fills the activity's service and phone fields from the binder. These callbacks run on the main
 * thread.
 */
class PhoneServiceConnection implements ServiceConnection
{
	final BasePhoneActivity activity;
	
	PhoneServiceConnection ( BasePhoneActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(final ComponentName className,
			final IBinder service)
	{
		if (PhoneController.DEBUG)
			Log.i(BasePhoneActivity.logTag,
					"onServiceConnected(...)" + Thread.currentThread());
		// This is called when the connection with the service has been
		// established; the binder gives access to the service object.

		activity.phoneService = ((ServiceBinder) service).getService();
		// Both fields are set before onPhoneServiceReady, so the callback can use them.
		activity.phone = activity.phoneService.getPhoneManager();
		if (PhoneController.DEBUG)
			Log.i(BasePhoneActivity.logTag,
					"onServiceConnected(...) mPhoneService = " + activity.phoneService);

		activity.onPhoneServiceReady();
	}

	@Override
	public void onServiceDisconnected(final ComponentName className)
	{
		if (PhoneController.DEBUG)
			Log.e(BasePhoneActivity.logTag,
					"onServiceDisconnected(...)" + Thread.currentThread());
		// This is called when the connection with the service has been lost.

		activity.phoneService = null;
		// Only the references are cleared. The bound flag stays set, so a later unbind still
		// releases the binding.
		activity.phone = null;

	}

}
