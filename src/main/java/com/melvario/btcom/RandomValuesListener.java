/*
 * Fills the Wi-Fi settings fields with a random multicast address and random ports; nothing is
 * saved until the save listener runs.
 */
package com.melvario.btcom;

import android.view.View;

import com.melvario.btcom.phone.net.WifiConnectivityManager;

class RandomValuesListener implements View.OnClickListener
{
	final WFSettingsActivity	activity;

	@Override
	public void onClick(final View v)
	{
		activity.multicastIpEdit.setText(WifiConnectivityManager.randomMulticastAddress());
		activity.multicastPortEdit.setText(String.valueOf(WifiConnectivityManager
				.randomMulticastPort()));
		// The TCP port comes from the same random port generator as the multicast port.
		activity.tcpPortEdit.setText(String.valueOf(WifiConnectivityManager.randomMulticastPort()));
	}
	
	RandomValuesListener (WFSettingsActivity activity)
	{
		this.activity = activity;
	}
}
