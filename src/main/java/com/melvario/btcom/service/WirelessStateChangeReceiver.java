/*
 * Android broadcast receiver that starts or stops the phone service as Bluetooth or Wi-Fi
 * switches, acting only when the license check passes and auto-start is enabled. Its static
 * helpers read radio state and settings, and also tell other callers whether an enabled link is
 * usable. The service is stopped only when the switching radio was its last usable link, and
 * started only if not already running.
 */
package com.melvario.btcom.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.melvario.common.LicenseManager;
import com.melvario.btcom.AbstrPhoneActivity;
import com.melvario.btcom.settings.PhoneSettings;

public class WirelessStateChangeReceiver extends BroadcastReceiver {

	/**
	 * Null on devices without Bluetooth, which isBluetoothOn treats as off.
	 */
	static final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); 
	
	private static boolean isBluetoothOn() {
		return adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
	}

	public static boolean isWifiConnected(Context context) {
		// Checks that a Wi-Fi network is connected, unlike isWifiOn, which only asks whether the
		// radio is enabled.
		return ((ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE)).
				getNetworkInfo(ConnectivityManager.TYPE_WIFI).
				getState() == NetworkInfo.State.CONNECTED;
	}

	
	public static final boolean isAutoModeEnabled(Context context) {
		// Since && binds tighter than ||, this needs auto-start plus at least one link that is
		// both enabled in settings and switched on; for example, a disabled Bluetooth link with
		// Wi-Fi enabled and on gives true.
		return PhoneSettings.isAutoStartEnabled(context) && 
				(PhoneSettings.isBluetoothLinkEnabled(context) && isBluetoothOn() || 
				 PhoneSettings.isWifiLinkEnabled(context) && isWifiOn(context)); 
	}
	
	public static final boolean isLinkAvailable(Context context) {
		return PhoneSettings.isBluetoothLinkEnabled(context) && isBluetoothOn() || 
				PhoneSettings.isWifiLinkEnabled(context) && isWifiOn(context);
	}
	
	private static void startPhoneService(Context context) {
		context.startService(new Intent(context, PhoneService.class));			
	}
	
	private static void stopPhoneService(Context context) {
		context.stopService(new Intent(context, PhoneService.class));
	}
	
	private static boolean isWifiOn(Context context) {
		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled(); 
	}
	

	/**
	 * Starts or stops the phone service when Bluetooth or Wi-Fi is switched,
	 * stopping it only if no other enabled link remains usable.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (LicenseManager.isLicensed(context) && PhoneSettings.isAutoStartEnabled(context)) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
				// Reacts while the adapter is still turning off, before it reaches OFF; the
				// service stays up if the Wi-Fi link is enabled and Wi-Fi is still on.
				if (state == BluetoothAdapter.STATE_TURNING_OFF) {
					if (AbstrPhoneActivity.isServiceRunning(context) && 
							(!PhoneSettings.isWifiLinkEnabled(context) || !isWifiOn(context))) {
							stopPhoneService(context);
					}
				} else if (state == BluetoothAdapter.STATE_ON) {
					if (PhoneSettings.isBluetoothLinkEnabled(context) && 
							!AbstrPhoneActivity.isServiceRunning(context)) {
						startPhoneService(context);
					}
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				int state = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
				if (state == WifiManager.WIFI_STATE_DISABLING) {
					if (AbstrPhoneActivity.isServiceRunning(context) &&
							(!PhoneSettings.isBluetoothLinkEnabled(context) || !isBluetoothOn())) {
						stopPhoneService(context);
					}
				} else if (state == WifiManager.WIFI_STATE_ENABLED) {
					if (!AbstrPhoneActivity.isServiceRunning(context) && 
							PhoneSettings.isWifiLinkEnabled(context)) {
						startPhoneService(context);
					}
				}
			}
		}
	}

}
