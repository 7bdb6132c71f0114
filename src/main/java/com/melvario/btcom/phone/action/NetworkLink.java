/*
 * Brings up the listening side of the phone on every interface that the settings and interface
 * status allow. execute starts a Bluetooth accept thread, and one TCP accept thread bound to
 * either the connected WiFi address or the hotspot interface's IPv4 address. It also starts the
 * shared WiFi connectivity manager and the WiFi Direct manager, records each interface it handles
 * in activeInterfaces, and ends with a settings-update broadcast. The accept threads are kept in
 * atomic references so that cancel can later interrupt and shut them down. cancel also stops the
 * TCP accept thread of every WiFi Direct connection.
 */
package com.melvario.btcom.phone.action;

import android.content.Intent;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.text.format.Formatter;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.net.NetUtils;
import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.phone.p2p.WifiP2pConnection;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;
import com.melvario.btcom.phone.rxtx.bluetooth.BluetoothAcceptThread;
import com.melvario.btcom.phone.rxtx.tcp.TcpAcceptThread;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefProvider;
import com.melvario.btcom.state.InterfaceStatus;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.state.NetworkState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class NetworkLink extends BaseAction {

    /**
     * Bluetooth accept thread set by execute. It stays null when Bluetooth is off or the thread
     * could not be created, and cancel then skips it.
     */
    private final AtomicReference bluetoothThread = new AtomicReference();

    private final AtomicReference wifiThread = new AtomicReference();
    
    /**
     * Interfaces handled by execute, appended in the order Bluetooth, then WiFi or hotspot, then
     * WiFi Direct.
     */
    private final Collection activeInterfaces = Collections.synchronizedList(new ArrayList());

    public NetworkLink(PhoneController r) {
        super(r);
    }

    @Override
    public void execute() {
        logDebug("activate() :: BEGIN");
        final InterfaceStatus status = service.getStateManager();
        final PrefProvider settings = service.getSettings();
        final Collection pendingCalls = service.getPendingCalls();

        // Start the Bluetooth accept thread
        if ((Boolean) settings.read(PrefKeys.btServiceRunning) && status.isEnabled(InterfaceType.BLUETOOTH)) {
            try {
                final BluetoothAcceptThread bt = new BluetoothAcceptThread(service);
                bluetoothThread.set(bt);
                pendingCalls.add(bt);
                bt.start();
            } catch (IOException e) {
                // When opening the Bluetooth listener fails, the error text goes out as handler
                // message 23 and the rest of execute still runs.
                service.getMessageHandler().sendObjectMessage(23, e.getMessage());
            }
            // The interface is recorded whether or not the accept thread started.
            activeInterfaces.add(InterfaceType.BLUETOOTH);
        }

        // WiFi
        InetAddress wifiAddress = null;
        // Only the branch that finds an address fills these: client WiFi sets network, the hotspot
        // branch sets intf, and both are passed to a new WifiConnectivityManager.
        Network network = null;
        NetworkInterface intf = null;
        status.isEnabled(InterfaceType.WIFI_AP);
        final int port = (Integer) service.getSettings().read(PrefKeys.wifiTcpPort);
        // Client WiFi takes priority: the hotspot is tried only when WiFi is not running, enabled
        // and connected.
        if ((Boolean) settings.read(PrefKeys.wifiServiceRunning) && 
                status.isEnabled(InterfaceType.WIFI) &&
                status.isConnected(InterfaceType.WIFI)) {
        	final WifiInfo wifiInfo = service.getWifiManager().getConnectionInfo();
        	network = NetworkState.findConnectedWifiNetwork(service.getConnectivityManager());
        	try {
				// getIpAddress gives the address as an int, which is formatted to dotted text and
				// parsed back. On failure wifiAddress stays null, so no TCP listener starts and
				// any existing connectivity manager is cancelled below.
				wifiAddress = InetAddress.getByName(Formatter.formatIpAddress(wifiInfo.getIpAddress()));
			} catch (UnknownHostException e) {
	            logDebug("Failed to get WiFi Address.", e);
			}
            activeInterfaces.add(InterfaceType.WIFI);
        } else if ((Boolean) settings.read(PrefKeys.wifiApRunning) && status.isEnabled(InterfaceType.WIFI_AP)) {
            final String name = (String) settings.read(PrefKeys.wifiApInterfaceName);
            // A missing interface or a missing IPv4 address is reported as handler message 22 and
            // leaves wifiAddress null.
            intf = NetUtils.getInterfaceByName(name);
            if (intf != null) {
                wifiAddress = NetUtils.getIpv4Address(intf);
                if (wifiAddress == null) {
                    service.getMessageHandler().sendObjectMessage(22,
                            String.format("IP Address not found for %s", name));
                }
            } else {
                service.getMessageHandler().sendObjectMessage(22,
                        String.format("WiFi Hotspot Interface Name not found [%s]", name));
            }
            activeInterfaces.add(InterfaceType.WIFI_AP);
        }
        if (wifiAddress != null) {
            try {
                // The same listener serves both client WiFi and the hotspot, and it is tagged as
                // WIFI in either case.
                final TcpAcceptThread t = new TcpAcceptThread(service, InterfaceType.WIFI, wifiAddress, port, null);
                wifiThread.set(t);
                pendingCalls.add(t);
                t.start();
            } catch (IOException e) {
                service.getMessageHandler().sendObjectMessage(21, e.getMessage());
            }
            /**
             * Start the WiFi connectivity manager if none is running yet.
             */
            final WifiConnectivityManager connection = service.getConnection();
            // An existing manager is kept as it is.
            if (connection == null) {
                final WifiConnectivityManager connectivityManager = new WifiConnectivityManager(service, wifiAddress, intf, network);
                connectivityManager.start();
                service.setConnection(connectivityManager);
            }
        } else {
            /**
             * A bit of a manual cleanup to make sure resources are freed up.
             */
            final WifiConnectivityManager connection = service.getConnection();
            if (connection != null) {
                connection.cancel();
                service.setConnection(null);
            }
        }
        // WiFi Direct (beta): a new manager, or the accept threads of the groups it still holds
        if ((Boolean) settings.read(PrefKeys.wifiDirectBeta) && (Boolean) settings.read(PrefKeys.wifiDirectRunning)
                && status.isEnabled(InterfaceType.WIFI_DIRECT)) {
            // The p2p manager is created once and then reused, and acceptCalls runs on every
            // execute either way.
            if (service.getP2pManager() == null) {
                final WifiP2pConnectivityManager p2p = new WifiP2pConnectivityManager(service);
                service.setP2pManager(p2p);
                p2p.start();
            }
            service.getP2pManager().acceptCalls();
            activeInterfaces.add(InterfaceType.WIFI_DIRECT);
        }
        service.getContext().sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_UPDATE_ONGOING_SETTING"));
        logDebug("activate() :: END");
    }

    @Override
    public void cancel() {
        // Each accept thread is interrupted first, and shutdown is called only if the thread has
        // not already closed.
        final BluetoothAcceptThread bt = (BluetoothAcceptThread) bluetoothThread.get();
        if (bt != null) {
            bt.interrupt();
            if (!bt.isClosed()) {
                bt.shutdown();
            }
        }
        final TcpAcceptThread t = (TcpAcceptThread) wifiThread.get();
        if (t != null) {
            t.interrupt();
            if (!t.isClosed()) {
                t.shutdown();
            }
        }
        /**
         * Stop the p2p alternate interface.
         */
        final WifiP2pConnectivityManager p2p = service.getP2pManager();
        if (p2p != null) {
            // Only the accept threads of existing p2p connections stop here; the p2p manager
            // itself stays running and registered.
            final Collection<WifiP2pConnection> connections = (Collection<WifiP2pConnection>) p2p.getConnections().values();
            for (WifiP2pConnection con : connections) {
                con.stopTcpAcceptThread();
            }
        }
    }
    
    /**
     * Returns the live list itself, so callers see later additions; the state lock is held only
     * while the reference is fetched.
     */
    public Collection getActiveInterfaces() {
        synchronized (service.getStateLock()) {
            return activeInterfaces;
        }
    }
}
