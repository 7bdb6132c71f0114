/*
 * Opens the system Bluetooth settings screen from the fragment when the pair-new-device button is
 * tapped.
 */
package com.melvario.btcom.fragments;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.melvario.btcom.BFActivity;

class BluetoothSettingsClickListener implements View.OnClickListener {
    final BluetoothDevicesFragment fragment;
    final BFActivity activity;

    BluetoothSettingsClickListener(BluetoothDevicesFragment fragment, BFActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Any exception from starting the settings activity, such as no screen handling the
        // action, becomes a long toast asking the user to pair manually.
        try {
            final String action = Settings.ACTION_BLUETOOTH_SETTINGS;
            Intent intent = new Intent(action);
            fragment.startActivity(intent);
        } catch (Exception e) {
            String msg = "Failed to start the Bluetooth Settings Activity.  " +
                    "Please pair manually via your device's bluetooth settings";
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }
}
