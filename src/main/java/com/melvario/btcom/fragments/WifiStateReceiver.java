package com.melvario.btcom.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the fragment while it is resumed, for network state changes; each one refreshes
 * the SSID and IP address shown. The device list follows the controller's messages instead.
 */
class WifiStateReceiver extends BroadcastReceiver {
    final WifiDevicesFragment fragment;

    WifiStateReceiver(WifiDevicesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast refreshes, whatever its action; the intent is not read.
        fragment.updateStatus();
    }
}
