/*
 * Save operation run by ManageContactDialog: execute returns success or failure, and getContact
 * exposes the contact being edited.
 */
package com.melvario.btcom.dialog.contact;

import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.storage.ContactDatabase;

public interface ContactAction {

    public boolean execute(ContactDatabase db);

    public Contact getContact();

    public String getSuccessMessage();
}
