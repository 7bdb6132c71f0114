package com.melvario.btcom.state;

/**
 * The description is the user-facing label used in log messages.
 */
public enum InterfaceType {
    WIFI("WiFi"),
    BLUETOOTH("Bluetooth"),
    WIFI_DIRECT("WiFi Direct"),
    WIFI_AP("WiFi Hotspot"); //the hotspot (network interface) capabilities of the device

    private final String description;

    private InterfaceType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
