/*
 * Orders contacts with Bluetooth-connected ones first and then by name.
 */
package com.melvario.btcom.contactstuff;

import java.util.Comparator;

final class ContactComparator
// ============================
    implements Comparator
{
    /**
     * For example, a connected Bob sorts before an unconnected Alice. When both have the same
     * connection state it falls back to String.compareTo, which is case-sensitive, so names in
     * uppercase come before lowercase ones.
     */
    public int compareContacts(Contact c1, Contact c2)
    // -------------------------------------------------------------
    {
        if (c1.isBluetoothConnected() && !c2.isBluetoothConnected())
        {
            return -1;
        }
        else if (!c1.isBluetoothConnected() && c2.isBluetoothConnected())
        {
            return 1;
        }

        return c1.getName().compareTo(c2.getName());
    }

    @Override
    public int compare(Object o1, Object o2)
    // --------------------------------------
    {
        return compareContacts ((Contact)o1, (Contact)o2);
    }
}
