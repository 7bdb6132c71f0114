/*
 * Holds a peer device's identity: display name, IP address, WiFi MAC and a multicast-response
 * flag, all in final fields, serializable as a whole. Equality and hashing use name, IP and MAC,
 * so instances can key sets and maps. isValid checks the fields before use, and shortMacId and
 * toString give a short display form.
 */
package com.melvario.btcom.service;

import com.melvario.btcom.phone.net.WifiConnectivityManager;

import java.io.Serializable;

public final class WFIdentityObject implements Named, Serializable {

    private static final long serialVersionUID = -9195847718752054773L;

    public final String mName;
    public final String mWifiMacAddress;
    public final String mIpAddress;
    public final boolean mIsMulticastResponse;

    public WFIdentityObject(String name, String addr, String mac, 
    		boolean isMulticastResponse) {
    	// Names longer than 20 characters are cut to their first 20; null stays null.
    	if (name != null && name.length() > 20)
    		name = name.substring(0, 20);
        mName = name;
        mIpAddress = addr;
        mWifiMacAddress = mac;
        mIsMulticastResponse = isMulticastResponse;
    }

    /**
     * Last five characters of a 17-character MAC in upper case, e.g. "aa:bb:cc:dd:ee:ff" gives
     * "EE:FF"; any other length gives "INVALID", and a null argument throws.
     */
    public static String shortMacId(String macAddr) {
        int length = macAddr.length();
        String result = "INVALID";
        if (length == 17)
        	result = macAddr.substring(length - 5, length);
        return result.toUpperCase();
    }

    /**
     * Requires a non-null object, an IP accepted by WifiConnectivityManager, a 17-character MAC
     * and a non-null name.
     */
    public static boolean isValid(WFIdentityObject ido) {
        return ido != null
        		&& WifiConnectivityManager.isValidIpAddress(ido.mIpAddress)
        		&& ido.mWifiMacAddress != null 
        		&& ido.mWifiMacAddress.length() == 17
        		&& ido.mName != null;
    }

    @Override
    public String getName() {
        return mName;
    }

    public String getShortMacId() {
        return shortMacId(mWifiMacAddress);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof WFIdentityObject) {
            WFIdentityObject that = (WFIdentityObject) obj;
            // All three fields must be non-null on the other object and equal to this object's;
            // the multicast flag is not compared.
            result = that.mWifiMacAddress != null
            		&& that.mWifiMacAddress.equals(this.mWifiMacAddress)
            		&& that.mIpAddress != null 
            		&& that.mIpAddress.equals(this.mIpAddress)
            		&& that.mName != null 
            		&& that.mName.equals(this.mName);
        } else if (!result) {
        	result = super.equals(obj);
        }
        return result;
    }

    /**
     * From the three fields that equals compares, so equal identities hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mWifiMacAddress == null) ? 0 : mWifiMacAddress.hashCode());
        result = prime * result + ((mIpAddress == null) ? 0 : mIpAddress.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder bld = new StringBuilder(40);
        bld.append(mName);
        bld.append("\n");
        bld.append(mIpAddress);
        // Two lines: the name, then the IP followed by " - xx:" and the short MAC ID.
        bld.append(" - xx:" + getShortMacId());
        return bld.toString();
    }
}
