/*
 * Placeholder list row; ArrayAdapter renders rows with toString, so it displays the given message.
 */
package com.melvario.btcom.fragments;

import com.melvario.btcom.service.Named;

class WifiOffIdentity implements Named {
    final WifiDevicesFragment fragment;
    private final String wifiOffMessage;

    WifiOffIdentity(WifiDevicesFragment fragment, String wifiOffMessage) {
        this.fragment = fragment;
        this.wifiOffMessage = wifiOffMessage;
    }

    @Override
    public String getName() {
        // A null name makes IdentityComparator sort it first.
        return null;
    }

    @Override
    public String toString() {
        return wifiOffMessage;
    }
}
