/*
 * Opens the system Wi-Fi settings screen from a dialog button.
 */
package com.melvario.btcom;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

class WifiSettingsClickListener implements DialogInterface.OnClickListener
{
	final BFActivity activity;

	WifiSettingsClickListener(BFActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// Any Throwable, such as no activity being able to handle the intent, is caught and shown
		// as a toast instead of crashing.
		try
		{
			activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
		catch (final Throwable t)
		{
			Toast.makeText(activity, "Failed find WiFi Settings Activity", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
