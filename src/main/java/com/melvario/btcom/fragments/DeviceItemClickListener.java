/*
 * Handles taps on the Wi-Fi device list: the placeholder row turns Wi-Fi on, and any other row
 * opens the manage-contact dialog for that peer.
 */
package com.melvario.btcom.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.dialog.contact.ManageContactDialog;
import com.melvario.btcom.service.WFIdentityObject;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    final WifiDevicesFragment fragment;

    DeviceItemClickListener(WifiDevicesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int pos, long id) {
        Object contactIdentity = adapterView.getItemAtPosition(pos);
        BFActivity bfActivity = (BFActivity) fragment.getActivity();
        // Reference equality works because the fragment builds one placeholder instance in
        // onCreateView and adds that same object to the adapter.
        if (contactIdentity == fragment.wifiOffEntry) {
            bfActivity.getWifiManager().setWifiEnabled(true);
            return;
        }
        // Other rows must be WFIdentityObject values, as loadDevices adds them; another type would
        // throw ClassCastException.
        WFIdentityObject identity = (WFIdentityObject) contactIdentity;
        bfActivity.showDialog(ManageContactDialog.newInstanceForWifi(identity.mName, identity
                .mWifiMacAddress));
    }
}
