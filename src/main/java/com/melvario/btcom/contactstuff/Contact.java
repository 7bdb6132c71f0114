/*
 * Common view of a list entry: its name, system contact id, and an address plus a connected flag
 * for each of Bluetooth and Wi-Fi, along with withName and withWifiAddress, which return a
 * Contact.
 */
package com.melvario.btcom.contactstuff;

public interface Contact {

    String getName();

    Contact withName(String name);

    void setBluetoothConnected(boolean isConnected);

    boolean isBluetoothConnected();

    void setContactId(long contactId);

    long getId();

    long getContactId();

    String getBluetoothAddress();

    Contact withWifiAddress(String key);

    void setBluetoothAddress(String address);

    void setWifiConnected(boolean isConnected);

    String getWifiAddress();

    boolean isWifiConnected();
}
