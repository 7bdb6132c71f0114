/*
 * Opens the IP address dialog from the add-device button, prefilled with the fragment's current
 * Wi-Fi address.
 */
package com.melvario.btcom.fragments;

import android.view.View;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.dialog.IpAddressDialog;

class AddDeviceClickListener implements View.OnClickListener {
    final WifiDevicesFragment fragment;

    AddDeviceClickListener(WifiDevicesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        BFActivity bfActivity = (BFActivity) fragment.getActivity();
        // getIpAddress() yields "n/a" when Wi-Fi isn't connected, so the dialog then starts with
        // that text.
        bfActivity.showDialog(IpAddressDialog.newInstance(fragment.getIpAddress()));
    }
}
