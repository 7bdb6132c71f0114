/*
 * Carries out the choice made in the contact options dialog built by
 * ContactListFragment.showContactOptions. The tapped index is looked up in the same label array
 * the dialog shows, so the labels compared here must match those strings exactly. Example: a
 * contact with only a Bluetooth address gets Chat, Call via bluetooth, Ping via bluetooth, Manage
 * contact and Delete, and index 2 reaches pingDevice.
 */
package com.melvario.btcom.fragments;

import android.content.DialogInterface;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.dialog.contact.ManageContactDialog;
import com.melvario.btcom.state.InterfaceType;

class ContactActionDialogListener implements DialogInterface.OnClickListener {
    final ContactListFragment fragment;
    final String[] actionNames;
    final Contact contact;

    ContactActionDialogListener(ContactListFragment fragment, String[] actionNames, Contact contact) {
        this.fragment = fragment;
        this.actionNames = actionNames;
        this.contact = contact;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An index outside the labels does nothing.
        if (which < actionNames.length) {
            String action = actionNames[which];
            BFActivity activity = (BFActivity) fragment.getActivity();

            if ("Chat".equals(action)) {
                activity.showContactDetail(contact);
            } else if ("Call via WiFi".equals(action)) {
                // Explicit call choices pass showError true, so a failure on that one interface is
                // reported.
                fragment.placeCall(contact, InterfaceType.WIFI, true);
            } else if ("Call via bluetooth".equals(action)) {
                fragment.placeCall(contact, InterfaceType.BLUETOOTH, true);
            } else if("Ping via bluetooth".equals(action)) {
                fragment.pingDevice(contact);
            } else if("Manage contact".equals(action)) {
                activity.showDialog(ManageContactDialog.newInstanceForContact(contact.getId()));
            } else if("Delete".equals(action)) {
                fragment.openDeleteConfirmation(contact);
            }
        }
    }
}
