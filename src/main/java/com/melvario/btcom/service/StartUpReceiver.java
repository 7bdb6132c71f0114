package com.melvario.btcom.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.state.NetworkState;
import com.melvario.eula.Eula;

/**
 * Starts the service after boot when all three conditions hold, and stops it when the device shuts
 * down.
 */
public class StartUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Start up as long as the user has accepted the EULA and
			// they've enabled auto start pref and our phone manager can
			// currently do something useful in this environment
			if (Eula.isEulaAccepted(ctx)
					&& (Boolean) PrefStore.readValue(ctx, PrefKeys.startOnBoot)
					&& NetworkState.isServiceEnabled(ctx)) {
				Intent startServiceIntent = new Intent(ctx,
						BlueFiPhoneService.class);
				ctx.startService(startServiceIntent);
			}
		} else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			Intent stopIntent = new Intent(ctx, BlueFiPhoneService.class);
			ctx.stopService(stopIntent);
		}
	}
}
