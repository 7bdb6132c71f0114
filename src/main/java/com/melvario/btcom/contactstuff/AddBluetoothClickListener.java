/*
 * Click handler for the list's add-Bluetooth button; it asks the adapter's fragment to open the
 * Bluetooth device list.
 */
package com.melvario.btcom.contactstuff;

import android.view.View;

class AddBluetoothClickListener implements View.OnClickListener {

    final ContactListAdapter adapter;

    AddBluetoothClickListener(ContactListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        adapter.fragment.openBluetoothDevices();
    }
}
