/*
 * Writes false to the Wi-Fi sleep policy check preference when its dialog button is clicked.
 */
package com.melvario.btcom;

import android.content.DialogInterface;

import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;

class SettingsDisableListener implements DialogInterface.OnClickListener
{
	final BFActivity activity;

	SettingsDisableListener(BFActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		PrefStore.writeValue(activity, PrefKeys.wifiCheckSleepPolicy, false);
	}
}
