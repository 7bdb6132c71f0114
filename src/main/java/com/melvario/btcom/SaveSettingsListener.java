/*
 * Validates the settings form and saves the changes on click. Checks run in order: name length,
 * multicast address, multicast port and TCP port. The first check that fails shows a toast, and
 * nothing is saved. Changed Wi-Fi values are written and followed by a restart broadcast, a
 * changed name is written separately, and the activity closes only after something was saved.
 */
package com.melvario.btcom;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.settings.LegacyPreferences;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;

class SaveSettingsListener implements View.OnClickListener
{
	final WFSettingsActivity	activity;

	SaveSettingsListener (WFSettingsActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(final View v)
	{
		// A 3-character name is rejected and a 4-character name passes.
		if (activity.nameEdit.getText().toString().length() < 4)
		{
			Toast.makeText(activity, "Name must be more than 4 characters long.", Toast.LENGTH_LONG)
					.show();
		}
		else if (!WifiConnectivityManager.isMulticastAddress(activity.multicastIpEdit.getText()
				.toString()))
		{
			Toast.makeText(
					activity,
					"Invalid Class D IP Address.  Allowed range is 225.0.0.0 ~ 239.255.255.255.",
					Toast.LENGTH_LONG).show();
		}
		else if (!WifiConnectivityManager.isValidPortString(activity.multicastPortEdit.getText()
				.toString()))
		{
			Toast.makeText(activity, "Invalid Multicast port. Allowed range is 1000 ~ 65535.",
					Toast.LENGTH_LONG).show();
		}
		else if (!WifiConnectivityManager.isValidPortString(activity.tcpPortEdit.getText()
				.toString()))
		{
			Toast.makeText(activity, "Invalid TCP port. Allowed range is 1000 ~ 65535.",
					Toast.LENGTH_LONG).show();
		}
		else
		{
			// The activity decides whether the Wi-Fi fields changed, while the name is compared
			// with the stored wifiMyName value.
			final boolean wifiChanged = activity.hasUnsavedChanges();
			final boolean nameChanged = !((String) PrefStore.readValue(activity,
					PrefKeys.wifiMyName)).equals(activity.nameEdit.getText().toString());
			
			if (wifiChanged)
			{
				LegacyPreferences.setMulticastAddress(activity, activity.multicastIpEdit
								.getText().toString());
				// Both port strings were already accepted by isValidPortString before they are
				// parsed here.
				LegacyPreferences.setMulticastPort(activity, Integer.parseInt(activity.multicastPortEdit
								.getText().toString()));
				LegacyPreferences.setTcpPort(activity, Integer.parseInt(activity.tcpPortEdit.getText()
								.toString()));
				PrefStore.writeValue(activity, PrefKeys.wifiApInterfaceName, activity.apInterfaceName);
				// The restart broadcast goes out only after all Wi-Fi values, including the access
				// point interface name, have been written.
				activity.sendBroadcast(new Intent(
						"com.melvario.btcom.BTSERVICE_RESTART_PHONE"));
			}
			
			if (nameChanged)
			{
				PrefStore.writeValue(activity, PrefKeys.wifiMyName, activity.nameEdit.getText()
						.toString());
			}
			
			// With nothing changed, the screen stays open so the user can keep editing.
			if (!wifiChanged  &&  !nameChanged)
			{
				Toast.makeText(activity, "No changes detected, use back button to cancel!",
						Toast.LENGTH_LONG).show();
			}
			else
			{
				String message = "";
				if (wifiChanged)
					message = "Settings succesfully saved, restarting blueFiPhone service...";
				else
					message = "Settings succesfully saved!";
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}
	}
}
