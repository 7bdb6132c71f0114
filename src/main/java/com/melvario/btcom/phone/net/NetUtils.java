/*
 * Static helpers that look up local network interfaces by name and read each interface's first
 * IPv4 address as text.
 */
package com.melvario.btcom.phone.net;

import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class NetUtils {

	public static InetAddress getIpv4Address(NetworkInterface ni){
		InetAddress ipv4Address = null;
		Enumeration<InetAddress> addresses = ni.getInetAddresses();
		while (addresses.hasMoreElements()) {
			InetAddress inetAddress = addresses.nextElement();
			// This compares the exact runtime class, so only an Inet4Address instance counts. The
			// first one wins, and null comes back when the interface has none.
			if (inetAddress.getClass() == Inet4Address.class) {
				ipv4Address = inetAddress;
				break;
			}
		}
		return ipv4Address;
	}
	
	public static NetworkInterface getInterfaceByName(String name) {
		Map<String, NetworkInterface> map = getInterfaces();
		// The full map is rebuilt on every call, and an unknown name gives null.
		return map.get(name);
	}
	
    public static Map<String,NetworkInterface> getInterfaces() {
        // Reverse order sorts the names descending, so "eth0", "lo" and "wlan0" iterate as wlan0,
        // lo, eth0; a repeated name keeps the interface put last.
        Map<String,NetworkInterface> ret = new TreeMap<String,NetworkInterface>(Collections.reverseOrder());
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces != null) {
                while (ifaces.hasMoreElements()) {
                    NetworkInterface iface = ifaces.nextElement();
                    ret.put(iface.getName(), iface);
                }
            }
        } catch (SocketException e) {
            if (PhoneController.DEBUG) {
                Log.d("StaticWifiApHelper","Failed to getNetwrokInterfaces()",e);
            }
        }
        return ret;
    }
    
	
	public static String getHostAddress(NetworkInterface ni){
		String hostAddress = null;
		InetAddress inetAddress = getIpv4Address(ni);
		if (inetAddress != null) {
			hostAddress = inetAddress.getHostAddress();
		}
		return hostAddress;
	}
	
}
