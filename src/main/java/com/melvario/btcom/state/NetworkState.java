/*
 * Decides whether the service and each network interface can be used by combining live system
 * state with the user's switches, which are read through PrefStore. isServiceEnabled needs the
 * master switch plus isAnyInterfaceActive, which checks Bluetooth, Wi-Fi and the hotspot in turn.
 * Each of those checks ANDs its preference flag with isInterfaceEnabled, and Wi-Fi also needs
 * isInterfaceConnected. Wi-Fi Direct can be reported as enabled but never counts as active or
 * connected. Nothing is cached, so every call queries the system again.
 */
package com.melvario.btcom.state;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;

import java.lang.reflect.Method;

public final class NetworkState {

	private NetworkState() {}

    public static boolean isServiceEnabled(Context context) {
        return (boolean)PrefStore.readValue(context, PrefKeys.serviceRunning) && isAnyInterfaceActive(context);
    }

    public static boolean isInterfaceEnabled(Context context, InterfaceType type) {
        switch (type) {
            case WIFI:
                WifiManager wmanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // isWifiEnabled is true only in the enabled state, not while Wi-Fi is still
                // turning on.
                return wmanager.isWifiEnabled();
    
            case WIFI_DIRECT:
                // The P2P state broadcast is sticky, so its last value is read without a receiver.
                Intent p2p = context.registerReceiver(null, new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
                // A null intent means no state has been broadcast yet, and a missing extra reads
                // as 0, which is not WIFI_P2P_STATE_ENABLED, so both cases count as disabled.
                return p2p != null && p2p.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;

            case WIFI_AP:
                WifiManager wam = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // isWifiApEnabled() is hidden, so it is called by reflection
                try {
                    Method method = WifiManager.class.getMethod("isWifiApEnabled");
                    method.setAccessible(true);
                    return (Boolean)method.invoke(wam);
                } catch (Throwable ignored) {
                    // Any failure lands here, including a missing method or a null result that
                    // fails to unbox, and the hotspot is then reported as off.
                    if (PhoneController.DEBUG) Log.d("StaticStateProvider", "Failed to access the isWifiApEnabled() method", ignored);
                }
                return false;

            case BLUETOOTH:
            default:
                // BLUETOOTH and any other type use the adapter; no adapter means no Bluetooth, and
                // only STATE_ON counts, not turning on or off.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                return (adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON);
        }
    }

    public static boolean isAnyInterfaceActive(Context context) {
        // Evaluation short-circuits from left to right, so later checks, including the Wi-Fi
        // connection query, run only when the earlier ones are false.
        return isBluetoothActive(context) || isWifiActive(context) || isWifiApActive(context);
    }

    public static boolean isInterfaceConnected(Context context, InterfaceType type) {
        // Only CONNECTED sets this to true; CONNECTING still yields false.
        boolean connectedOrConnecting = false;

        switch (type) {
        case WIFI_AP:
            throw new IllegalArgumentException("Should not be checking WIFI_AP for connection.");

        case WIFI_DIRECT:
            // Wi-Fi Direct is never reported as connected.
            break;

        case BLUETOOTH:
            throw new IllegalArgumentException("Should not be checking BLUETOOTH for connection.");

        case WIFI:
        default:
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // API 22 and later scan every network and give true if any Wi-Fi network is connected;
            // the loop continues after a match only to log further matches.
            if (Build.VERSION.SDK_INT > 21) {
                for (Network network : cm.getAllNetworks()) {
                    NetworkInfo netInfo = cm.getNetworkInfo(network);
                    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        connectedOrConnecting = true;
                        if (PhoneController.DEBUG) Log.d(NetworkState.class.getSimpleName(), String.format("isInterfaceConnected() TYPE_WIFI: [%s]", netInfo));
                    }
                }
            } else {
                // Older releases ask for the single Wi-Fi NetworkInfo by type.
                final NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (PhoneController.DEBUG) Log.d(NetworkState.class.getSimpleName(), String.format("isInterfaceConnected() TYPE_WIFI: [%s]", netInfo));
                connectedOrConnecting = netInfo.getState() == NetworkInfo.State.CONNECTED;
            }
            break;
        }

        if (PhoneController.DEBUG) Log.d(NetworkState.class.getSimpleName(), String.format("isInterfaceConnected(%s) result: [%s]", type.getDescription(), connectedOrConnecting));

        return connectedOrConnecting;
    }

    public static boolean isBluetoothActive(Context context) {
        return ((boolean)PrefStore.readValue(context, PrefKeys.btServiceRunning)) && isInterfaceEnabled(context, InterfaceType.BLUETOOTH);
    }

    public static boolean isWifiActive(Context context) {
        // Because && short-circuits, the connection query runs only when the switch is on and
        // Wi-Fi is enabled.
        return ((boolean)PrefStore.readValue(context, PrefKeys.wifiServiceRunning)) && isInterfaceEnabled(context, InterfaceType.WIFI) && isInterfaceConnected(context, InterfaceType.WIFI);
    }

    public static boolean isWifiApActive(Context context) {
        return ((boolean)PrefStore.readValue(context, PrefKeys.wifiApRunning)) && isInterfaceEnabled(context, InterfaceType.WIFI_AP);
    }

    /**
     * Returns the first connected Wi-Fi Network on API 22 and later, and null on older releases or
     * when none is connected.
     */
    public static Network findConnectedWifiNetwork(ConnectivityManager cm) {
        if (Build.VERSION.SDK_INT > 21) {
            for (Network network : cm.getAllNetworks()) {
                NetworkInfo netInfo = cm.getNetworkInfo(network);
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return network;
                }
            }
        }
        return null;
    }

}
