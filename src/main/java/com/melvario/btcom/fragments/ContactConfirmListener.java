package com.melvario.btcom.fragments;

import android.content.DialogInterface;

import com.melvario.btcom.contactstuff.ContactItem2;

/**
 * Confirm-button handler for a contact dialog; clicking removes the bound contact from the
 * fragment's contact list, whichever button was pressed.
 */
class ContactConfirmListener implements DialogInterface.OnClickListener {
    final ContactListFragment fragment;
    final ContactItem2 contact;

    ContactConfirmListener(ContactListFragment fragment, ContactItem2 contact) {
        this.fragment = fragment;
        this.contact = contact;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.contactList.removeContact(contact);
    }
}
