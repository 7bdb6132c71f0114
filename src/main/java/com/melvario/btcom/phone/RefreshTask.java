package com.melvario.btcom.phone;

import com.melvario.btcom.phone.action.Action;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.state.NetworkState;

import java.util.Collection;

class RefreshTask implements Runnable {

    final PhoneController controller;

    RefreshTask(PhoneController controller) {
        this.controller = controller;
    }

    /**
     * If NetworkLink's active interfaces differ from the live radio state in any of Bluetooth,
     * Wi-Fi or hotspot, the link is rebuilt. XOR is true exactly on that mismatch, for example
     * when Wi-Fi is on but not in the active set. The hotspot is expected only without client
     * Wi-Fi, as NetworkLink records it. The cast throws if serviceRunning is unset.
     */
    public void run() {
        synchronized (controller.getStateLock()) {
            Action current = controller.getState();

            if (current.getClass() == NetworkLink.class) {
                NetworkLink link = (NetworkLink) current;
                Collection<InterfaceType> active = link.getActiveInterfaces();
                if ((Boolean) PrefStore.readValue(controller.context, PrefKeys.serviceRunning)) {
                    if (NetworkState.isBluetoothActive(controller.context) ^ active.contains(InterfaceType.BLUETOOTH) ||
                        NetworkState.isWifiActive(controller.context) ^ active.contains(InterfaceType.WIFI) ||
                        (NetworkState.isWifiApActive(controller.context) && !NetworkState.isWifiActive(controller.context)) ^ active.contains(InterfaceType.WIFI_AP)) {
                        controller.initialize();
                        if (PhoneController.DEBUG) {
                            controller.messageHandler.sendObjectMessage(1, "shouldInterface & enabledInterface mismatch, restarting phone");
                        }
                        controller.logDebug("shouldInterface & enabledInterface mismatch, restarting phone");
                    }
                }
            }

            // This runs on every refresh, whatever the state, and re-registers the P2P local
            // service.
            WifiP2pConnectivityManager manager = controller.getP2pManager();
            if (manager != null) {
                manager.registerLocalService(null);
            }
        }
    }

}
