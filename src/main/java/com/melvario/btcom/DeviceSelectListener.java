/*
 * Passes the device name picked in a list dialog to the settings activity as its access point
 * interface name.
 */
package com.melvario.btcom;

import android.content.DialogInterface;

import java.util.List;

class DeviceSelectListener implements DialogInterface.OnClickListener
{
	final WFSettingsActivity activity;
	final List	deviceNames;
	DeviceSelectListener (WFSettingsActivity activity, List deviceNames)
	{
		this.activity = activity;
		this.deviceNames = deviceNames;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// The index which must match the order of the dialog's items.
		activity.setApInterfaceName((String) deviceNames.get(which));
	}
}
