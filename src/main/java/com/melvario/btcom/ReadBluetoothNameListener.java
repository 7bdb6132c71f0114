/*
 * Copies the local Bluetooth adapter's name into the settings name field on click, and refuses
 * with a toast while Bluetooth is off.
 */
package com.melvario.btcom;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.Toast;

class ReadBluetoothNameListener implements View.OnClickListener
{
	final WFSettingsActivity activity;

	ReadBluetoothNameListener(WFSettingsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(final View v)
	{
		final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

		if (!bluetooth.isEnabled())
		{
			Toast.makeText(activity, "Bluetooth must be on in order to read the name",
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Any exception from reading the name is caught and shown as a toast, and the field is
			// left unchanged.
			try
			{
				activity.nameEdit.setText(bluetooth.getName());
			}
			catch (final Exception e)
			{
				Toast.makeText(activity, "Unable to retreive bluetooth name.", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
