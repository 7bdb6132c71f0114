/*
 * Message handler for the Wi-Fi devices fragment: what 25 reloads the device list through
 * loadDevices, and other codes are ignored.
 */
package com.melvario.btcom.fragments;

import android.os.Handler;
import android.os.Message;

class WifiFragmentHandler extends Handler {
    final WifiDevicesFragment fragment;

    WifiFragmentHandler(WifiDevicesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 25:
                fragment.loadDevices();
                return;
            default:
        }
    }
}
