package com.melvario.btcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvario.btcom.phone.net.NetUtils;
import com.melvario.btcom.settings.LegacyPreferences;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the Wi-Fi name, multicast address and port, TCP port and hotspot interface. The fields
 * start from the saved values; only the save button writes them, so leaving drops any edits.
 */
public class WFSettingsActivity extends Activity
{
	/**
	 * Package-visible so the button listeners can read and fill the fields directly.
	 */
	EditText					nameEdit;
	EditText					multicastIpEdit;
	EditText					multicastPortEdit;
	EditText					tcpPortEdit;
	/**
	 * Kept beside the view so hasUnsavedChanges compares the picked name; change it only through
	 * setApInterfaceName to keep both in step.
	 */
	String						apInterfaceName;
	private TextView			apInterfaceView;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wf_settings);
		setTitle(R.string.wf_settings_title);

		nameEdit = (EditText) findViewById(R.id.wf_settings_name);
		multicastIpEdit = (EditText) findViewById(R.id.wf_settings_multicast_ip);
		multicastPortEdit = (EditText) findViewById(R.id.wf_settings_multicast_port);
		tcpPortEdit = (EditText) findViewById(R.id.wf_settings_tcp_port);
		apInterfaceView = (TextView) findViewById(R.id.wf_settings_ap_interface);

		// The stored name must be a String, or the cast throws ClassCastException.
		nameEdit.setText((String) PrefStore.readValue(this, PrefKeys.wifiMyName));
		multicastIpEdit.setText(LegacyPreferences.getMulticastAddress(this));
		multicastPortEdit.setText(String.valueOf(LegacyPreferences.getMulticastPort(this)));
		tcpPortEdit.setText(String.valueOf(LegacyPreferences.getTcpPort(this)));
		// Goes through the setter so the field and the view start out equal.
		setApInterfaceName((String) PrefStore.readValue(this, PrefKeys.wifiApInterfaceName));

		findViewById(R.id.wf_settings_read_bt_name).setOnClickListener(
				new ReadBluetoothNameListener(this));
		findViewById(R.id.wf_settings_defaults).setOnClickListener(new SetDefaultsListener(this));
		findViewById(R.id.wf_settings_random).setOnClickListener(new RandomValuesListener(this));
		findViewById(R.id.wf_settings_save).setOnClickListener(new SaveSettingsListener(this));
		findViewById(R.id.wf_settings_pick_interface).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The names of the interfaces present now; the pick only changes the field.
				final List<String> names = new ArrayList<String>(NetUtils.getInterfaces().keySet());
				new AlertDialog.Builder(WFSettingsActivity.this)
						.setTitle("Hotspot interface")
						.setItems(names.toArray(new String[names.size()]),
								new DeviceSelectListener(WFSettingsActivity.this, names))
						.show();
			}
		});
	}

	void setApInterfaceName(final String name)
	{
		apInterfaceName = name;
		apInterfaceView.setText(name);
	}

	/**
	 * True when the multicast address or port, the TCP port or the hotspot interface differs from
	 * what is saved; the name is not compared, as a name change alone needs no restart.
	 */
	boolean hasUnsavedChanges()
	{
		// Ports are compared as text, so "0080" against a saved 80 counts as a change. The saved
		// interface name must not be null, as equals is called on it.
		return !LegacyPreferences.getMulticastAddress(this).equals(
				multicastIpEdit.getText().toString())
				|| !String.valueOf(LegacyPreferences.getMulticastPort(this)).equals(
						multicastPortEdit.getText().toString())
				|| !String.valueOf(LegacyPreferences.getTcpPort(this)).equals(
						tcpPortEdit.getText().toString())
				|| !PrefStore.readValue(this, PrefKeys.wifiApInterfaceName).equals(apInterfaceName);
	}
}
