/*
 * Singleton placeholder Contact that holds no data: every getter returns null, false or 0, every
 * setter does nothing, and both with-methods return null. The adapter gives it its own empty row
 * layout and does not index it by address, since it is not a ContactItem.
 */
package com.melvario.btcom.contactstuff;

public final class EmptyContactItem implements Contact {

    public static final EmptyContactItem EMPTY = new EmptyContactItem();

    /**
     * Private, so EMPTY is the only instance and can be compared by identity.
     */
    private EmptyContactItem() {
    }


    @Override
    public String getName() {
        return null;
    }

    @Override
    public Contact withName(String name) {
        return null;
    }

    @Override
    public void setBluetoothConnected(boolean isConnected) {

    }

    @Override
    public boolean isBluetoothConnected() {
        return false;
    }

    @Override
    public void setContactId(long contactId) {

    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public long getContactId() {
        return 0;
    }

    @Override
    public String getBluetoothAddress() {
        return null;
    }

    @Override
    public Contact withWifiAddress(String wifiAddress) {
        return null;
    }

    @Override
    public void setBluetoothAddress(String address) {

    }

    @Override
    public void setWifiConnected(boolean isConnected) {

    }

    @Override
    public String getWifiAddress() {
        return null;
    }

    @Override
    public boolean isWifiConnected() {
        return false;
    }


}
