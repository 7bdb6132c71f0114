/*
 * Handles a short tap on a contact row. A real contact is called with no interface given, which
 * makes placeCall try WiFi, WiFi Direct and then Bluetooth; the placeholder empty row opens the
 * drawer.
 */
package com.melvario.btcom.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.contactstuff.EmptyContactItem;

class ContactItemClickListener implements AdapterView.OnItemClickListener {
    final ContactListFragment fragment;

    ContactItemClickListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View v, int index, long id) {
        Contact item = fragment.contactList.getContactAt(index);
        if (item instanceof ContactItem)
            fragment.placeCall(item, null, false);
        else if (item instanceof EmptyContactItem)
            ((BFActivity) fragment.getActivity()).openDrawer();
    }
}
