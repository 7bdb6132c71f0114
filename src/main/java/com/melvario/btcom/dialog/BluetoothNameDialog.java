/*
 * Builds a device name from a random UUID and shows a dialog with a fixed title and message;
 * generateName is static and needs no dialog instance.
 */
package com.melvario.btcom.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.UUID;

public class BluetoothNameDialog extends DialogFragment {

    public static final String generateName() {
        String hash = UUID.randomUUID().toString();
        // Keeps the UUID's last four hex characters, uppercased, so a UUID ending in "9f3c" yields
        // "BlueFi 9F3C".
        return String.format("BlueFi %s", hash.substring(hash.length() - 4, hash.length()).toUpperCase());
    }

    public BluetoothNameDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Bluetooth Name").setMessage("In order to use ");

        return builder.create();
    }

}
