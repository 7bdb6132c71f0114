/*
 * Listens to system phone, WiFi and Bluetooth broadcasts on behalf of BlueFiPhoneService. A
 * ringing cellular call makes the controller hang up, WiFi connecting or disconnecting and
 * Bluetooth turning fully on or off make it refresh, and WiFi enabled-state changes are only
 * logged. The service builds it in onCreate, registers it with getFilter and unregisters it in
 * onDestroy.
 */
package com.melvario.btcom.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

public class StateChangeReceiver extends BroadcastReceiver {

    private final IntentFilter filter;
    private final BlueFiPhoneService service;

    /**
     * Only builds the filter; nothing is received until the service registers it.
     */
    public StateChangeReceiver(BlueFiPhoneService service) {
        this.service = service;
        this.filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    public IntentFilter getFilter() {
        return filter;
    }

    @Override
    public void onReceive(Context ctx, final Intent intent) {
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();

        if (PhoneController.DEBUG) {
            Log.d(getClass().getSimpleName(),
                    String.format("onReceive() [%s]", intent.getAction()));
        }

        // Handle phone call state changes
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            TelephonyManager phone = (TelephonyManager) service
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Reads the state from TelephonyManager rather than from the intent extras; only
            // RINGING acts, so offhook and idle changes are ignored.
            if (phone.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                // Hang up this baby!
                service.getPhoneManager().hangUp();
            }
        }
        // Check for network change state
        else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // The NetworkInfo extra carries the WiFi network's detailed connection state.
            NetworkInfo networkInfo = (NetworkInfo) extras
                    .getParcelable(WifiManager.EXTRA_NETWORK_INFO);

            if (PhoneController.DEBUG) {
                Log.d(getClass().getSimpleName(), String.format(
                        "WifiManager.EXTRA_NETWORK_INFO: [%s]", networkInfo));
            }

            // Only CONNECTED and DISCONNECTED refresh; transitional states such as CONNECTING pass
            // with no action.
            switch (networkInfo.getState()) {
                case CONNECTED:
                case DISCONNECTED:
                    service.getPhoneManager().refreshAsync();
                    break;
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Logged only; no state change follows from this action.
            int state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
            if (PhoneController.DEBUG) {
                Log.d(getClass().getSimpleName(), String.format(
                        "WifiManager.EXTRA_WIFI_STATE: [%s]", state));
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && extras != null) {
            // Only the settled OFF and ON states refresh, skipping TURNING_ON and TURNING_OFF, so
            // each toggle refreshes once.
            int btMode = extras.getInt(BluetoothAdapter.EXTRA_STATE);
            switch (btMode) {
                case (BluetoothAdapter.STATE_OFF):
                case (BluetoothAdapter.STATE_ON):
                    service.getPhoneManager().refreshAsync();
                    break;
            }
        }
    }
}
