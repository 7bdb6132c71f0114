/*
 * Lists bonded bluetooth devices and devices found by discovery, with buttons to scan or become
 * discoverable. onCreate wires two list views to one shared click listener and registers one
 * receiver for device-found, bond-change and discovery-finished broadcasts. It then fills the
 * paired list and may ask the system to enable bluetooth with request code 0, whose success
 * reloads that list. The activity result defaults to cancelled. Discovery is cancelled on pause
 * and on destroy, and the receiver is unregistered on destroy.
 */
package com.melvario.btcom;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.melvario.btcom.settings.PhoneSettings;

import java.util.Iterator;
import java.util.Set;

public class BTDeviceListActivity extends Activity{
	
	/**
	 * Extra key under which a result carries the chosen address; BluetoothPhoneMain reads it for
	 * its request code 1.
	 */
	public static String deviceAddressExtra;
	private AdapterView.OnItemClickListener deviceClickListener = new DeviceClickListener(this);
	
	private final BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(this);
	ArrayAdapter pairedDevicesAdapter;
	ArrayAdapter newDevicesAdapter;
	BluetoothAdapter bluetoothAdapter;
	Button scanButton;
	Button discoverableButton;
	
	static {
		deviceAddressExtra = "device_bt_address";
	}
	private void loadPairedDevices() {
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		// Clearing first lets repeated calls, such as the one after bluetooth is enabled, replace
		// rows rather than duplicate them. Each row is name, newline, address; with no bonded
		// devices a single placeholder row from none_paired is added instead, and the
		// paired-devices title is not made visible.
		pairedDevicesAdapter.clear();
		
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(0);
			
			for (Iterator iterator = pairedDevices.iterator(); iterator.hasNext();) {
				BluetoothDevice pairedDevice = (BluetoothDevice)iterator.next();
				pairedDevicesAdapter.add(pairedDevice.getName() + "\n" + pairedDevice.getAddress());
				
			}
		} else {
			String none = getResources().getText(R.string.none_paired).toString();
			pairedDevicesAdapter.add(none);
		}
	}
	
	// Starts a fresh device discovery, cancelling one already in progress
	static void doDiscovery(BTDeviceListActivity activity) {
		Log.d("DeviceListActivity", "doDiscovery()");
		activity.setProgressBarIndeterminateVisibility(true);
		activity.setTitle(R.string.scanning);
		activity.findViewById(R.id.title_new_devices).setVisibility(0);
		// Cancelling first means each call restarts discovery instead of issuing startDiscovery
		// while a scan is already running.
		if (activity.bluetoothAdapter.isDiscovering()) {
			activity.bluetoothAdapter.cancelDiscovery();
		}
		activity.bluetoothAdapter.startDiscovery();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 0 && resultCode == RESULT_OK) 
		{	
			loadPairedDevices();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list_bluetooth);
		// Leaving without a pick reports RESULT_CANCELED, which BluetoothPhoneMain ignores because
		// it acts only on RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.height = LayoutParams.FILL_PARENT;
		getWindow().setAttributes(layoutParams);
		
		pairedDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);
		newDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);
		ListView pairedListView = (ListView)findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesAdapter);
		pairedListView.setOnItemClickListener(deviceClickListener);
		ListView newListView = (ListView)findViewById(R.id.new_devices);
		newListView.setAdapter(newDevicesAdapter);
		newListView.setOnItemClickListener(deviceClickListener);
		IntentFilter deviceFoundFilter = new IntentFilter("android.bluetooth.device.action.FOUND");
		deviceFoundFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		registerReceiver(discoveryReceiver, deviceFoundFilter);
		IntentFilter discoveryFinishedFilter = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
		// The same receiver is registered twice with two filters; the single unregisterReceiver in
		// onDestroy removes both registrations.
		registerReceiver(discoveryReceiver, discoveryFinishedFilter);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// bluetoothAdapter must already be assigned here, because loadPairedDevices reads it.
		loadPairedDevices();
		scanButton = (Button)findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new ScanButtonListener(this, newListView, pairedListView));
		discoverableButton = (Button)findViewById(R.id.button_make_discoverable);
		discoverableButton.setOnClickListener(new DiscoverableButtonListener(this));
		if (PhoneSettings.isBluetoothRequired(this) && PhoneSettings.isAutoConnectEnabled(this) && !bluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 0);
		}
			
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(discoveryReceiver);
	}
	
	protected void onPause() {
		super.onPause();
		if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
	}
	
}
