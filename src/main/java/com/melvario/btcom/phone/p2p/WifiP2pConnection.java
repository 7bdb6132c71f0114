package com.melvario.btcom.phone.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.net.NetUtils;
import com.melvario.btcom.phone.rxtx.tcp.TcpAcceptThread;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.state.InterfaceType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Value object which holds information about a particular point to point connection.
 */
public class WifiP2pConnection {

	private Collection clientList;
	private boolean isGroupOwner;
	private InetAddress groupOwnerAddress;
	private InetAddress bindAddress;
	private AtomicBoolean keepRunning;
	private Map deviceVsIpAddress;
	private String interfaceName;

	private WifiP2pDevice remoteDevice;

	/** The state of the connection. */
	private AtomicInteger state;
	
	/**
	 * Fills the connection of a formed group. The peer is the group owner, whose address is then
	 * the peer's IP (state 2); for a group owner the peer is its first client, whose IP no broadcast
	 * tells (state 1). This side listens on the owner's address or on its own interface's.
	 */
	public WifiP2pConnection(WifiP2pInfo info, WifiP2pGroup group) {
		clientList = group.getClientList();
		isGroupOwner = info.isGroupOwner;
		groupOwnerAddress = info.groupOwnerAddress;
		interfaceName = group.getInterface();
		remoteDevice = isGroupOwner ? (WifiP2pDevice) clientList.iterator().next() : group.getOwner();
		NetworkInterface intf = NetUtils.getInterfaceByName(interfaceName);
		bindAddress = isGroupOwner ? groupOwnerAddress : intf != null ? NetUtils.getIpv4Address(intf) : null;
		deviceVsIpAddress = new HashMap();
		if (!isGroupOwner) {
			deviceVsIpAddress.put(remoteDevice.deviceAddress, groupOwnerAddress);
		}
		state = new AtomicInteger(deviceVsIpAddress.isEmpty() ? 1 : 2);
		tcpAcceptThread = new AtomicReference();
	}

	public int getState(){
		return state.get();
	}

	public void log(String msg, Object... args) {
		if (PhoneController.DEBUG){
			Log.d(this.getClass().getSimpleName() + " - " + getLogTag(), String.format(msg, args));
		}
	}

	public WifiP2pDevice getRemoteDevice() {
		return remoteDevice;
	}

	/**
	 * Looks up the remote device's MAC address in the address map; returns null when that device
	 * has no entry yet.
	 */
	public InetAddress getIpAddress() {
		return (InetAddress) deviceVsIpAddress.get(remoteDevice.deviceAddress);
	}

	private AtomicReference tcpAcceptThread;

	/**
	 * Starts the group's accept thread on the TCP port setting, unless one is open already.
	 */
	public void startTcpAcceptThread(PhoneController controller) throws IOException {
		synchronized (tcpAcceptThread) {
			if (tcpAcceptThread.get() == null) {
				TcpAcceptThread currentThread = new TcpAcceptThread(controller, InterfaceType.WIFI_DIRECT, bindAddress,
					(Integer) controller.getSettings().read(PrefKeys.wifiTcpPort), remoteDevice);
				tcpAcceptThread.set(currentThread);
				currentThread.start();
			}
		}
	}

	/**
	 * Interrupts and shuts down the accept thread under a lock on its holder, so two concurrent
	 * stops cannot both act on the same thread; calling again once cleared does nothing.
	 */
	public void stopTcpAcceptThread() {
		log("stopTcpAcceptThread [%s]", this);
		synchronized (tcpAcceptThread) {
			TcpAcceptThread currentThread = (TcpAcceptThread) tcpAcceptThread.get();
			if (currentThread != null) {
				currentThread.interrupt();
				currentThread.shutdown();
				tcpAcceptThread.set(null);
			}
		}
	}
	/**
	 * Throws NullPointerException if remoteDevice is unset; log() calls this only when
	 * PhoneController.DEBUG is true.
	 */
	public String getLogTag() {
		return String.format("%s:%s", remoteDevice.deviceName, interfaceName);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WifiP2pConnection{");
		builder.append("clientList=").append(clientList);
		builder.append(", isGroupOwner=").append(isGroupOwner);
		builder.append(", groupOwnerAddress=").append(groupOwnerAddress);
		builder.append(", bindAddress=").append(bindAddress);
		builder.append(", keepRunning=").append(keepRunning);
		builder.append(", deviceVsIpAddress=").append(deviceVsIpAddress);
		builder.append(", interfaceName='").append(interfaceName).append('\'');
		builder.append(", remoteDevice=").append(remoteDevice);
		builder.append(", state=").append(state);
		builder.append('}');
		return builder.toString();
	}

}
