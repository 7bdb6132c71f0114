/*
 * Holds one contact's name, Bluetooth and Wi-Fi addresses, two ids, connection flags and message
 * flags, as a mutable Contact. The with methods change this object and return it, so calls can be
 * chained. Equality uses only the name and the two addresses, so ids, connection state and message
 * flags never affect it.
 */
package com.melvario.btcom.contactstuff;

import java.util.Comparator;

public class ContactItem
// ======================
    implements Contact
{
    /**
     * Raw Comparator. Elements must be Contact, or compare throws.
     */
    public static final Comparator comparator = new ContactComparator();
    private int priority;
    private String name;
    /**
     * Separate from id; it is Long.MIN_VALUE when a constructor does not supply it.
     */
    private long contactId;
    /**
     * Kept apart from wfMac: equals ignores it, but toString prints it.
     */
    private String wifiDirectAddress;
    private String btMac;
    private String wfMac;
    /**
     * Both connection flags start false; ContactListView changes them as links come and go.
     */
    private boolean bluetoothConnected = false;
    private boolean wifiConnected = false;
    /**
     * It is -1 when not supplied. ContactListView.findContactById matches on this value, and the
     * chooser returns it.
     */
    private long id;
    private boolean hasUnreadMessages;
    private boolean hasMessages;
    private boolean hasFailedMessages;

    public ContactItem(String name)
    // -------------------------------
    {
        // Both addresses are null, id is -1 and contactId is Long.MIN_VALUE.
        this (name, null, null, -1, Long.MIN_VALUE);
    }

    public ContactItem(String name, String btMac, String wfMac)
    // -----------------------------------------------------------
    {
        // Takes the same id defaults as the name-only constructor.
        this (name, btMac, wfMac, -1, Long.MIN_VALUE);
    }

    public ContactItem(String name, String btMac, String wfMac, long id, long contactId)
    // ---------------------------------------------------------------------------------
    {
        this.name = name;
        this.btMac = btMac;
        this.wfMac = wfMac;
        this.id = id;
        this.contactId = contactId;
    }

    /**
     * Renames this same object. Because equals compares names, renaming changes which items it
     * equals.
     */
    @Override
    public Contact withName(String name)
    // ----------------------------------------
    {
        this.name = name;
        return this;
    }

    public void setPriority(int priority)
    // -----------------------------------
    {
        this.priority = priority;
    }

    @Override
    public void setContactId(long contactId)
    // -------------------------------------
    {
        this.contactId = contactId;
    }

    @Override
    public void setBluetoothConnected(boolean bluetoothConnected)
    // ------------------------------------------------
    {
        this.bluetoothConnected = bluetoothConnected;
    }

    public boolean hasUnreadMessages()
    // -------------------------
    {
        return hasUnreadMessages;
    }

    /**
     * Changes this object's Wi-Fi address and returns it; equals takes the new value into account.
     */
    @Override
    public Contact withWifiAddress(String wfMac)
    // ----------------------------------------------
    {
        this.wfMac = wfMac;
        return this;
    }

    @Override
    public String getName()
    // ---------------------
    {
        return name;
    }

    @Override
    public void setWifiConnected(boolean wifiConnected)
    // -------------------------------------------
    {
        this.wifiConnected = wifiConnected;
    }

    @Override
    public String getBluetoothAddress()
    // ---------------------------------
    {
        return btMac;
    }

    @Override
    public void setBluetoothAddress(String btMac)
    {
        this.btMac = btMac;
    }

    public void setHasMessages(boolean value)
    // ----------------------------------
    {
        this.hasMessages = value;
    }

    public boolean hasMessages()
    // --------------------------
    {
        return hasMessages;
    }

    public void setWifiDirectAddress(String wifiDirectAddress)
    // --------------------------------------
    {
        this.wifiDirectAddress = wifiDirectAddress;
    }

    public void setHasUnreadMessages(boolean value)
    // ------------------------------------
    {
        this.hasUnreadMessages = value;
    }

    @Override
    public boolean isBluetoothConnected()
    // -----------------------------------
    {
        return bluetoothConnected;
    }

    @Override
    public long getId()
    // ------------------------
    {
        return id;
    }

    public void setHasFailedMessages(boolean hasFailedMessages)
    // -----------------------------------
    {
        this.hasFailedMessages = hasFailedMessages;
    }

    /**
     * Two items match when their names are equal and each address is equal or null on both.
     * Example: same name and Bluetooth address, but one Wi-Fi address null and the other set,
     * gives false. name.equals is called on this object's name, so it must not be null here.
     */
    @Override
    public boolean equals(Object obj)
    // -------------------------------
    {
        boolean equal = false;
        if (obj instanceof ContactItem)
        {
            ContactItem item = (ContactItem) obj;
            if (((btMac == null) ? item.btMac == null : btMac.equals(item.btMac))
                && name.equals(item.name)
                && ((wfMac == null) ? item.wfMac == null : wfMac.equals(item.wfMac)))
                equal = true;
        }
        return equal;
    }

    @Override
    public long getContactId()
    // ------------------------
    {
        return contactId;
    }

    @Override
    public String getWifiAddress()
    // ----------------------------
    {
        return wfMac;
    }

    @Override
    public boolean isWifiConnected()
    // ------------------------------
    {
        return wifiConnected;
    }

    public boolean hasFailedMessages()
    // -----------------------
    {
        return hasFailedMessages;
    }

    public int getPriority()
    // ----------------------
    {
        return priority;
    }

    public String getWifiDirectAddress()
    // -------------------------
    {
        return wifiDirectAddress;
    }

    /**
     * Text for debugging; it leaves out contactId, priority and the connection and message flags.
     */
    @Override
    public String toString()
    // ----------------------
    {
        return "ContactItem{" +
                "mName='" + name + '\'' +
                ", mBtMAC='" + btMac + '\'' +
                ", mWfMac='" + wfMac + '\'' +
                ", wifiP2pMac='" + wifiDirectAddress + '\'' +
                ", mID=" + id +
                '}';
    }
}
