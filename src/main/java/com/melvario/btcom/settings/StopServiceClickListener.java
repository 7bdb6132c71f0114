/*
 * Handles Yes in the stop-service confirmation: it unchecks the service checkbox and stops the
 * service, using the activity and checkbox held by ServiceRunningChangeListener.
 */
package com.melvario.btcom.settings;

import android.content.DialogInterface;
import android.content.Intent;

import com.melvario.btcom.service.BlueFiPhoneService;

class StopServiceClickListener implements DialogInterface.OnClickListener {
	
	final ServiceRunningChangeListener listener;
	
	StopServiceClickListener(ServiceRunningChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Calling setChecked directly does not go through the change listener, so no second
		// confirmation dialog appears.
		listener.preference.setChecked(false);
		listener.activity.stopService(new Intent(listener.activity, BlueFiPhoneService.class));
	}
    
    
}
