/*
 * Opens the system Wi-Fi network picker with an ACTION_PICK_WIFI_NETWORK intent, started from the
 * fragment when the connect button is clicked.
 */
package com.melvario.btcom.fragments;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;

class PickNetworkClickListener implements View.OnClickListener {
    final WifiDevicesFragment fragment;

    PickNetworkClickListener(WifiDevicesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        fragment.startActivity(intent);
    }
}
