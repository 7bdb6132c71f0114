/*
 * Dialog click handler that removes one contact, fixed at construction, from the fragment's
 * contact list.
 */
package com.melvario.btcom.fragments;

import android.content.DialogInterface;

import com.melvario.btcom.contactstuff.Contact;

class ContactConfirmListener implements DialogInterface.OnClickListener {
    final ContactListFragment fragment;
    final Contact contact;

    ContactConfirmListener(ContactListFragment fragment, Contact contact) {
        this.fragment = fragment;
        this.contact = contact;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The button index is ignored, so any dialog button wired to this listener removes the
        // contact.
        fragment.contactList.removeContact(contact);
    }
}
