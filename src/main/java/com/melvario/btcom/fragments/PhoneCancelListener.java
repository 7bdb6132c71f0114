package com.melvario.btcom.fragments;

import android.content.DialogInterface;

import com.melvario.btcom.phone.PhoneController;

/**
 * Runs when the dialog is dismissed by back or outside touch, and resets the phone connection
 * through reset().
 */
class PhoneCancelListener implements DialogInterface.OnCancelListener {
    final ContactListFragment fragment;
    final PhoneController connection;

    PhoneCancelListener(ContactListFragment fragment, PhoneController connection) {
        this.fragment = fragment;
        this.connection = connection;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        connection.reset();
    }
}
