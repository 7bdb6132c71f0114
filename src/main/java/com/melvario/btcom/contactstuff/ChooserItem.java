/*
 * Wraps a contact for the chooser list. ArrayAdapter shows each item's toString, so each row shows
 * the contact's name.
 */
package com.melvario.btcom.contactstuff;

final class ChooserItem
//=====================
{
   final BlueFiContactChooseActivity chooserActivity;
   private final ContactItem contact;
//------------------------------------------------------
   
    public ChooserItem(BlueFiContactChooseActivity chooserActivity, ContactItem contact)
   //---------------------------------------------------------------
    { this.chooserActivity = chooserActivity; this.contact = contact; }
    public ContactItem getContact()
   //---------------------------------------------------------------
    { return contact; }

   @Override
    public String toString ()
    // -----------------------
    {
        return contact.getName();
    }
}
