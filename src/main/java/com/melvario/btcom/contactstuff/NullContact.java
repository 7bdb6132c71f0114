/*
 * Stands in for a contact row that carries no data, shared as one lazily created instance;
 * ContactListView adds it as the add-button row. Every setter does nothing, every getter returns
 * null, false or 0, and both with methods return null instead of a Contact, so chaining a further
 * call on their result throws.
 */
package com.melvario.btcom.contactstuff;

public final class NullContact
// ===================================
        implements Contact
{
   private static NullContact instance;

   private NullContact() {}

   /**
    * Creates the instance on the first call and returns that same instance on every later call.
    */
   static final NullContact getInstance()
   // ------------------------------------
   {
      if (instance == null)
      {
          instance = new NullContact();
      }
      return instance;
   }

   @Override
   public Contact withName(String name)
   // -------------------------------------------
   {
      // Returns null rather than this, so the name is never stored.
      return null;
   }

   @Override
   public void setContactId(long contactId)
   // ---------------------------------------
   {
   }

   @Override
   public void setBluetoothConnected(boolean b)
   // ----------------------------------------------
   {
   }

   @Override
   public Contact withWifiAddress(String wifiAddress)
   // --------------------------------------------------
   {
      return null;
   }

   @Override
   public String getName()
   // ---------------------
   {
      return null;
   }

   @Override
   public void setWifiConnected(boolean b)
   // -------------------------------------
   {
   }

   @Override
   public String getBluetoothAddress()
   // -----------------------------------
   {
      return null;
   }

   @Override
   public void setBluetoothAddress(String address)
   // ---------------------------------------------
   {
   }

   @Override
   public boolean isBluetoothConnected()
   // -----------------------------------
   {
      return false;
   }

   @Override
   public long getId()
   // ------------------------
   {
      // Always 0, and ContactListView.findContactById never compares it, because its class check
      // skips this row.
      return 0;
   }

   @Override
   public long getContactId()
   // ------------------------
   {
      return 0;
   }

   @Override
   public String getWifiAddress()
   // ----------------------------
   {
      return null;
   }

   @Override
   public boolean isWifiConnected()
   // ------------------------------
   {
      return false;
   }
}
