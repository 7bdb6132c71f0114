package com.melvario.btcom.dialog;

/**
 * One row of ExistingChooserDialog's device list. The address is null only for the "No devices
 * available" placeholder row.
 */
class DeviceEntry {

    final String name;
    /**
     * Code that tells the placeholder row apart tests this for null, not the name.
     */
    final String address;

    DeviceEntry(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * The row text: the name, then the address on a second line as in the Bluetooth device list;
     * the placeholder row shows its name only.
     */
    @Override
    public String toString() {
        // A row named "Headset" shows "Headset" on the first line and the address on the second.
        return address == null ? name : String.format("%s\n%s", name, address);
    }
}
