/*
 * Resets the multicast address field, the multicast port field and the TCP port field to fixed
 * default values; saving is left to the save button.
 */
package com.melvario.btcom;

import android.view.View;

class SetDefaultsListener implements View.OnClickListener
{
	final WFSettingsActivity	activity;

	@Override
	public void onClick(final View v)
	{
		activity.multicastIpEdit.setText("228.123.234.197");
		activity.multicastPortEdit.setText(String.valueOf(20938));
		activity.tcpPortEdit.setText(String.valueOf(30494));	
	}
	
	SetDefaultsListener (WFSettingsActivity activity)
	{
		this.activity = activity;
	}
}
