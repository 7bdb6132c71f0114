/*
 * Opens the options dialog on a long press of a real contact row. It returns true for every row,
 * so the long press is consumed even on rows that show nothing.
 */
package com.melvario.btcom.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;

class ContactItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final ContactListFragment fragment;

    ContactItemLongClickListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterView, View v, int index, long id) {
        Contact item = fragment.contactList.getContactAt(index);

        if (item instanceof ContactItem) fragment.showContactOptions(item);

        return true;
    }
}
