/*
 * Contact action that inserts a new contact into the database and reports success unless the
 * insert returns -1.
 */
package com.melvario.btcom.dialog.contact;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.storage.ContactDatabase;

public class AddContactAction extends BaseContactAction {

    public AddContactAction(ContactItem contact) {
        this.contact = contact;
    }

    /**
     * The arguments are passed to ContactItem in a different order, with the display name first.
     */
    public AddContactAction(String btAddress, String wfAddress, String displayName) {
        this.contact = new ContactItem(displayName, btAddress, wfAddress);
    }

    @Override
    public String getSuccessMessage() {
        return "Contact added.";
    }

    @Override
    public boolean execute(ContactDatabase storage) {
        return storage.insertContact(contact) == -1 ? false : true;
    }

}
