package com.melvario.btcom.dialog.contact;

import com.melvario.btcom.contactstuff.ContactItem2;

/**
 * Holds the contact that a concrete action works on. Subclasses set it in their constructors.
 */
public abstract class BaseContactAction implements ContactAction {

    protected ContactItem2 contact;

    @Override
    public ContactItem2 getContact() {
        return contact;
    }
}
