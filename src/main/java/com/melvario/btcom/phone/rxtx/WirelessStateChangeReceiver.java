/*
 * Keeps the background service in line with the user's setting whenever a subscribed broadcast
 * arrives. It starts the service when it is enabled and not running, stops it when it is disabled
 * and running, and does nothing in the two matching cases.
 */
package com.melvario.btcom.phone.rxtx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvario.eula.Eula;
import com.melvario.btcom.BasePhoneActivity;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.state.NetworkState;

public class WirelessStateChangeReceiver extends BroadcastReceiver {
	/**
	 * Listening for network state changes.
	 * 
	 *    o We should not start a service, if a service is already running. 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Until the agreement is accepted, no broadcast starts or stops the service.
		if (Eula.isEulaAccepted(context)) {
			if (NetworkState.isServiceEnabled(context) && !BasePhoneActivity.isServiceRunning(context)) {
				if (PhoneController.DEBUG){
					Log.d(this.getClass().getSimpleName(), String.format("action [%s]", intent.getAction()));
				}
				if (PhoneController.DEBUG){
					Log.d(this.getClass().getSimpleName(), String.format("Starting Service"));
				}
				// startService is sent only when no running instance was found, so a running
				// service is not started twice.
				context.startService( new Intent(context, BlueFiPhoneService.class));
				
			} else if (!NetworkState.isServiceEnabled(context) && BasePhoneActivity.isServiceRunning(context)) {
				if (PhoneController.DEBUG) {
					Log.d(this.getClass().getSimpleName(), String.format("action [%s]", intent.getAction()));					
				}
				if (PhoneController.DEBUG) {
					Log.d(this.getClass().getSimpleName(), String.format("Stopping Service"));
				}
				context.stopService( new Intent(context, BlueFiPhoneService.class));
			}
		}
	}

}
