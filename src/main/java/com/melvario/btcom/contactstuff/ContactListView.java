/*
 * A ListView that shows the stored contacts through a ContactListAdapter and lets callers find,
 * update and remove them. setContactSource must run before any other method here, since each one
 * uses the adapter it creates. reload rebuilds the rows from the database, adds an add-button row
 * when the setting asks for it, and adds an empty marker when no rows remain. The connection
 * setters change flags on the adapter's items in place and then ask the adapter to redraw.
 */
package com.melvario.btcom.contactstuff;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.Toast;

import com.melvario.btcom.fragments.ContactListFragment;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.storage.ContactDatabase;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactListView
// =================
        extends ListView
{
   /**
    * Null until setContactSource runs.
    */
   public ContactListAdapter adapter;
   /**
    * Each constructor opens one per view; reload and removeContact use it.
    */
   private final ContactDatabase contactDatabase;

   public ContactListView(Context context)
   // -----------------------------------------
   {
      super (context);
      contactDatabase = new ContactDatabase (context);
   }

   public ContactListView(Context context, AttributeSet attrs)
   // ---------------------------------------------------------
   {
      super (context, attrs);
      contactDatabase = new ContactDatabase (context);
   }

   public ContactListView(Context context, AttributeSet attrs, int defStyle)
   // ------------------------------------------------------------------------
   {
      super (context, attrs, defStyle);
      contactDatabase = new ContactDatabase (context);
   }

   /**
    * Returns the first ContactItem row whose id matches, or null when there is none.
    */
   public ContactItem findContactById(long id)
   // -----------------------------------------
   {
      int count = adapter.getCount();
      for (int i=0; i < count; i++)
      {
         Contact item = (Contact) adapter.getItem (i);
         // The exact class check skips the NullContact and empty marker rows, and it would also
         // skip any subclass of ContactItem.
         if (item.getClass() == ContactItem.class)
         {
            ContactItem contact = (ContactItem) item;
            if (contact.getId() == id)
               return contact;
         }
      }
      return null;
   }

   public Contact getContactAt(int index)
   // -----------------------------------------
   {
      // The index is an adapter position, so the result may be the add-button row or the empty
      // marker.
      return (Contact) adapter.getItem(index);
   }

   public void reload()
   // ------------------
   {
      // The list is cleared first so that repeated reloads do not duplicate rows.
      adapter.clear();
      List<ContactItem> contacts = contactDatabase.getAllContacts();
      for (ContactItem contact : contacts)
         adapter.addItem (contact);
      // The add row is the shared NullContact, placed after the real contacts. The cast requires
      // the stored preference to be a Boolean.
      if ((Boolean) PrefStore.readValue(getContext(), PrefKeys.showAddButtonRow))
            adapter.addItem (NullContact.getInstance());
      // The empty marker appears only when there are no contacts and no add row. Example: zero
      // contacts with the setting off gives one EMPTY row; with the setting on, only the add row.
      if (adapter.isEmpty())
            adapter.addItem (EmptyContactItem.EMPTY);
      adapter.notifyDataSetChanged();
   }

   public void setContactSource (ContactListFragment fragment)
   // -----------------------------------------------------------
   {
      // Replaces any earlier adapter on this view.
      adapter = new ContactListAdapter (fragment);
      setAdapter (adapter);
   }

   public void removeContact (Contact contact)
   // ----------------------------------------------
   {
      // The row is removed and redrawn before the database delete, so it stays gone even if the
      // delete fails; a failure only shows a toast.
      adapter.removeItem (contact);
      if (adapter.isEmpty()) // after removal
         adapter.addItem (EmptyContactItem.EMPTY);
      adapter.notifyDataSetChanged();
      // Any Contact that is not a ContactItem makes this cast throw ClassCastException.
      boolean deleted = contactDatabase.deleteContact ((ContactItem)contact);
      if (!deleted)
         Toast.makeText (getContext(),"Failed to remove contact", Toast.LENGTH_SHORT).show();
   }

   /**
    * Stops at the first row with that address, so only one row is updated. With no match nothing
    * changes and no redraw is asked for.
    */
   public void setBluetoothConnectedByMac(String mac, boolean connected)
   // -----------------------------------------------------------
   {
      int count = adapter.getCount();
      for (int i=0; i < count; i++)
      {
         Contact item = (Contact) adapter.getItem (i);
         if (item.getBluetoothAddress() != null && item.getBluetoothAddress().equals (mac))
         {
            item.setBluetoothConnected (connected);
            adapter.notifyDataSetChanged();
            return;
         }
      }
   }

    /**
     * Sets the flag on every row, not only on matches: a row is connected only when its Wi-Fi
     * address is a key in the map, and a null map marks every row disconnected. Example: with map
     * keys {A}, rows with addresses A, B and null become true, false and false.
     */
    public void updateWifiConnectedFromMap(Map wifiP2pActivePeerMap)
    // --------------------------------------------------------------------------
    {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++)
        {
            Contact item = (Contact) adapter.getItem(i);
            if (item.getWifiAddress() != null && wifiP2pActivePeerMap != null && wifiP2pActivePeerMap.containsKey(item.getWifiAddress()))
                item.setWifiConnected (true);
            else
                item.setWifiConnected (false);
        }
        adapter.notifyDataSetChanged();
    }

   /**
    * @param mac the mac address to look for
    * @return true if mac exists
    */
   public boolean containsBtMac(String mac)
   // -------------------------------------
   {
      boolean found = false;
      int count = adapter.getCount();
      for (int i=0; i < count; i++)
      {
         Contact item = (Contact) adapter.getItem (i);
         // equals is called on the argument, so a null mac throws NullPointerException, while a
         // row with a null address simply does not match.
         if (mac.equals (item.getBluetoothAddress()))
         {
            found = true;
            break;
         }
      }
      return found;
   }

   /**
    * Resets both flags on every row, marker rows included; NullContact's setters do nothing.
    */
   public void clearConnected()
   // ------------------------
   {
      int count = adapter.getCount();
      for (int i=0; i < count; i++)
      {
         Contact item = (Contact) adapter.getItem (i);
         item.setWifiConnected (false);
         item.setBluetoothConnected (false);
      }
      adapter.notifyDataSetChanged();
   }

   /**
    * Works like setBluetoothConnectedByMac but for Wi-Fi, and only the first matching row changes.
    */
   public void setWifiConnectedByMac(String wfMac, boolean connected)
   // -----------------------------------------------------------
   {
      int count = adapter.getCount();
      for (int i=0; i < count; i++)
      {
         Contact item = (Contact) adapter.getItem (i);
         if (item.getWifiAddress() != null && item.getWifiAddress().equals (wfMac))
         {
            item.setWifiConnected (connected);
            adapter.notifyDataSetChanged();
            break;
         }
      }
   }

   /**
    * Gives one entry per row in row order, so rows without an address, such as NullContact, add
    * null entries.
    */
   public Collection getBluetoothAddresses()
   // -----------------------------------------------------
   {
      List<String> macs = new LinkedList<>();
      int count = adapter.getCount();
      for (int i=0; i < count; i++)
      {
         Contact item = (Contact) adapter.getItem (i);
         macs.add (item.getBluetoothAddress());
      }
      return macs;
   }
}
