/*
 * Sugar ORM record that caches, per Wi-Fi network name, a device UUID together with its IP address
 * and lease expiration. The MultiUnique annotation makes each UUID and SSID pair unique in the
 * table, so there is at most one row per device per network. findAll returns the rows for one
 * SSID; the remaining members are plain accessors and a debug string.
 */
package com.melvario.btcom.db;

import com.orm.SugarRecord;
import com.orm.dsl.MultiUnique;

import java.util.List;

@MultiUnique("wifiUuid, ssid")
public class WifiDevicesCache extends SugarRecord {

    String wifiUuid;
    String ssid;
    String ipAddress;
    int leaseExpiration;

    public static List findAll(String wifiSsid) {
        // Runs a parameterized query on the ssid column and returns a raw List of WifiDevicesCache
        // rows.
        return find(WifiDevicesCache.class, "ssid = ?", wifiSsid);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getLeaseExpiration() {
        return leaseExpiration;
    }

    public String getSsid() {
        return ssid;
    }

    public String getWifiUuid() {
        return wifiUuid;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setLeaseExpiration(int leaseExpiration) {
        this.leaseExpiration = leaseExpiration;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setWifiUuid(String wifiUuid) {
        this.wifiUuid = wifiUuid;
    }

    @Override
    public String toString() {
        return "WifiDevicesCache{" +
                "wifiUuid='" + wifiUuid + '\'' +
                ", ssid='" + ssid + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", leaseExpiration=" + leaseExpiration +
                '}';
    }
}
