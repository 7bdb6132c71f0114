/*
 * Click handler for the list's add-Wi-Fi button; it asks the adapter's fragment to open the Wi-Fi
 * device list.
 */
package com.melvario.btcom.contactstuff;

import android.view.View;

class AddWifiClickListener implements View.OnClickListener {

    final ContactListAdapter adapter;

    AddWifiClickListener(ContactListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        adapter.fragment.openWifiDevices();
    }
}
