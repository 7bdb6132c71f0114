/*
 * Holds the contact shared by the add and update actions; each subclass sets it in its
 * constructors.
 */
package com.melvario.btcom.dialog.contact;

import com.melvario.btcom.contactstuff.Contact;

public abstract class BaseContactAction implements ContactAction {

    protected Contact contact;

    @Override
    public Contact getContact() {
        return contact;
    }
}
