/*
 * Contact action that writes an existing contact back through updateContact and returns that
 * call's result as success.
 */
package com.melvario.btcom.dialog.contact;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.storage.ContactDatabase;

public class UpdateContactAction extends BaseContactAction {

    public UpdateContactAction(Contact contact) {
        this.contact = contact;
    }

    @Override
    public String getSuccessMessage() {
        return "Contact updated.";
    }

    @Override
    public boolean execute(ContactDatabase db) {
        // The constructor accepts any Contact, but execute needs a ContactItem; any other type
        // fails this cast with ClassCastException.
        return db.updateContact(((ContactItem) contact));
    }


}
