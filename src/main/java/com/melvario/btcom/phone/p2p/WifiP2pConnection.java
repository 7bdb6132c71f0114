package com.melvario.btcom.phone.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.rxtx.tcp.TcpAcceptThread;

import java.net.InetAddress;
import java.util.Collection;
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
