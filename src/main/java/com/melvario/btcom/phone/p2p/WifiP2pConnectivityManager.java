/*
 * Runs Wi-Fi Direct on its own looper thread. run() prepares a looper and opens the channel with
 * this object as channel and DNS-SD listener. It then registers the broadcast receiver, turns
 * listening on and advertises the local service. It loops until stopLooper() quits the looper,
 * then undoes those steps in turn. Other threads call connect, discoverPeers and
 * stopPeerDiscovery, which read the channel that run() sets. Shared state sits in atomic
 * references and synchronized maps: connections, rebuilt on each connection change, and
 * availablePeers, filled from matching TXT records.
 */
package com.melvario.btcom.phone.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.Action;
import com.melvario.btcom.phone.action.ConnectAction;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.action.WifiDirectConnectAction;
import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.phone.rxtx.LoggingThread;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class is responsible for managing the ongoing p2p connections, discovery of peers and
 * keeping available p2p session information up to date for the rest of the application.
 */
public class WifiP2pConnectivityManager extends LoggingThread implements WifiP2pManager.ChannelListener,
	WifiP2pManager.PeerListListener,
	WifiP2pManager.DnsSdTxtRecordListener,
	WifiP2pManager.DnsSdServiceResponseListener {

	private IntentFilter intentFilter;
	private BroadcastReceiver peerReceiver;
	/**
	 * Holds the Channel once run() has initialized it; callers that come earlier read null.
	 */
	AtomicReference channel;
	WifiP2pManager wifiP2pManager;
	/**
	 * Set on the manager thread in run(); stopLooper() reads it to end Looper.loop().
	 */
	private AtomicReference looperRef;
	private AtomicReference handlerRef;
	/**
	 * Remote device address to connection; onConnectionChanged is the only writer here, and it
	 * clears the map before adding at most one entry.
	 */
	private Map connections;
	/**
	 * Device address to device, filled by TXT records and cleared on each service registration;
	 * getAvailablePeers returns this live map.
	 */
	private Map availablePeers;
	AtomicReference selfDevice;
	/**
	 * The single listener waiting for a peer; a later discoverPeers or setPeerListener call
	 * replaces it.
	 */
	private AtomicReference peerListener;

	private ScheduledExecutorService executor;

	/**
	 * Switches listening on or off through the hidden WifiP2pManager.listen method.
	 */
	private void setListening(boolean enabled) {
		try{
			WifiP2pManager.class.getMethods();
			// The method is looked up by name and exact signature; a missing method or a failed
			// call is logged and otherwise ignored.
			Method m = WifiP2pManager.class.getMethod("listen", 
				WifiP2pManager.Channel.class, boolean.class, WifiP2pManager.ActionListener.class);
			m.setAccessible(true);
			m.invoke(wifiP2pManager, channel.get(), enabled, new NamedActionListener("listen"));
		} catch(Exception e) {
			logError("Failed to invoke method", e);
		}
	}

	private void initializeChannel() {
		log("initialize");
		// Looper.myLooper() is the looper run() has just prepared, so channel callbacks arrive on
		// this thread.
		WifiP2pManager.Channel channelObject = wifiP2pManager.initialize(controller.getContext(), Looper.myLooper(), this);
		log("channel created [%s]", channelObject);

		log("setDnsSdResponseListeners");
		wifiP2pManager.setDnsSdResponseListeners(channelObject, this, this);
		// The channel is published only after its response listeners are set.
		this.channel.set(channelObject);
	}

	public WifiP2pConnection findConnection(String address) {

		// The map lock is held so a concurrent onConnectionChanged cannot clear it during the
		// loop; a null result means no connection matches.
		synchronized (connections) {
			for (Iterator i = connections.values().iterator(); i.hasNext();) {
				WifiP2pConnection c = (WifiP2pConnection) i.next();
				if (address.equals(c.getRemoteDevice().deviceAddress)){
					return c;
				}
			}
		}
		return null;
	}

	public Map getAvailablePeers(){
		return availablePeers;
	}
	
	public void registerLocalService(final PeerAvailableListener peerAvailableListener) {
        // Known peers are forgotten first, so only TXT records that arrive later refill the map.
        availablePeers.clear();

		final WifiP2pManager.Channel channelObject = (WifiP2pManager.Channel) channel.get();
		WifiConnectivityManager conn = controller.getConnection();
		// The TXT record carries the connectivity manager's local info, or is empty when there is
		// no such manager.
		final WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("blue_fi_phone", "_presence._tcp",
			conn != null ? conn.buildLocalInfo() : Collections.emptyMap());

		// Each step of clear, add service, add request and discover runs only if the step before
		// it succeeded.
		wifiP2pManager.clearLocalServices(channelObject, new ClearLocalServicesListener(this,
				"clearLocalServices", channelObject, serviceInfo));
	}

	public void discoverPeers(final PeerAvailableListener peerAvailableListener, WifiP2pManager.ActionListener listener) {

		log("discoverPeers [%s]", peerAvailableListener != null ? peerAvailableListener.getPeerAddress() :"null peerAvailableListener");
		// The map lock keeps a concurrent TXT record put from landing between the check and the
		// call. For example, if address AA came in an earlier TXT record, the listener gets that
		// device at once and no discovery starts.
		synchronized (availablePeers) {
			if (availablePeers.containsKey(peerAvailableListener.getPeerAddress())){
				// The peer was already discovered before.
				log("peerAvailableListener, peer found in availablePeers map");
				peerAvailableListener.onPeerAvailable((WifiP2pDevice) availablePeers.get(peerAvailableListener.getPeerAddress()));
			} else {
				log("peerAvailableListener, peer not setting listener.");
				// Otherwise the listener waits, and onPeersAvailable hands it the device once a
				// peer list contains its address.
				peerListener.set(peerAvailableListener);
				wifiP2pManager.discoverPeers((WifiP2pManager.Channel) channel.get(), listener);
			}
		}
	}

	/**
	 * @param deviceAddress the address to connect to
	 */
	public void connect(String deviceAddress, WifiP2pManager.ActionListener actionListener) {
		// An existing connection to another device is removed first

		if (!connections.isEmpty() 
			&& ! ((WifiP2pConnection) ((Map.Entry) connections.entrySet().iterator().next()).getValue())
				.getRemoteDevice().deviceAddress.equals(deviceAddress)){
			// Only the first entry is compared, which is enough because connections holds at most
			// one; a different address means that group goes before the new connect.
			log("Removing existing p2p connection");
			wifiP2pManager.removeGroup((WifiP2pManager.Channel) channel.get(), new RemoveGroupThenConnectListener(
					this, deviceAddress, actionListener));
		} else {
			log("Connecting to %s", deviceAddress);
			// Same config as RemoveGroupThenConnectListener builds: the target address and
			// push-button WPS.
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = deviceAddress;
			config.wps.setup = WpsInfo.PBC;
			wifiP2pManager.connect((WifiP2pManager.Channel) channel.get(), config, actionListener);
		}
	}

	public void stopPeerDiscovery() {
		log("stopPeerDiscovery");
		wifiP2pManager.stopPeerDiscovery((WifiP2pManager.Channel) channel.get(), new NamedActionListener("stopPeerDiscovery"));
	}

	/**
	 * Replaces any waiting listener; passing null stops onPeersAvailable from reporting.
	 */
	public void setPeerListener(PeerAvailableListener listener) {
		peerListener.set(listener);
	}

	/**
	 * Synchronized on this, like the looper setup in run(), so a call during setup waits until
	 * looperRef is set; a call before run() starts finds null and does nothing.
	 */
	public synchronized void stopLooper() {
		Looper looper = (Looper) looperRef.get();
		if (looper != null) {
			looper.quit();
		}
	}

    /**
     * Returns the map of active p2p connections.
     */
    public Map getConnections() {
        // The live synchronized map; iterating it needs its lock, as findConnection does.
        return connections;
    }

 	public WifiP2pDevice getSelfDevice(){
 			return (WifiP2pDevice) selfDevice.get();
 	}

	public void onChannelDisconnected() {
		// Only logged; the channel is not created again.
		log("onChannelDisconnected");
	}

	public void onDnsSdServiceAvailable(String instance, String registrationType, WifiP2pDevice srcDevice) {

		// Matches the instance and type that registerLocalService advertises; other services are
		// ignored.
		if ("blue_fi_phone".equals(instance) && "_presence._tcp".equals(registrationType)) {
			log("onDnsSdServiceAvailable : %s : %s", srcDevice.deviceName, srcDevice.deviceAddress);
		}
	}

	public void onDnsSdTxtRecordAvailable(String fullDomainName, Map txtRecordMap, WifiP2pDevice device) {

		log("onDnsSdTxtRecordAvailable : %s : %s ", fullDomainName, device);
		// Prefix match on the advertised service; each newer record overwrites that device's
		// entry.
		if (fullDomainName.startsWith("blue_fi_phone._presence._tcp")){
			availablePeers.put(device.deviceAddress, device);
			WifiConnectivityManager conn = controller.getConnection();
			if (conn != null) {
				// The TXT map goes on only when a connectivity manager exists.
				conn.onServiceDiscovered(txtRecordMap);
			}
		}
	}

	/**
	 * Called with the list of a peers broadcast; the waiting listener hears of its peer only.
	 */
	public void onPeersAvailable(WifiP2pDeviceList list) {
		// Only the peer at the waiting listener's address is reported, and the listener stays set,
		// so it hears again on each later list that holds that peer.
		PeerAvailableListener listener = (PeerAvailableListener) peerListener.get();
		WifiP2pDevice peer = listener == null ? null : list.get(listener.getPeerAddress());
		if (peer != null) {
			listener.onPeerAvailable(peer);
		}
	}

	/**
	 * Rebuilds the connection of the group from a connection broadcast. Under the state lock, so
	 * NetworkLink cannot come or go meanwhile: in NetworkLink the group's accept thread opens, and a
	 * waiting WifiDirectConnectAction goes on through ConnectAction.
	 */
	void onConnectionChanged(NetworkInfo networkInfo, WifiP2pInfo info, WifiP2pGroup group) {
		// Locks are taken as state lock, then connections; acceptCalls takes only connections, so
		// calling it here keeps that order.
		synchronized (controller.getStateLock()) {
			synchronized (connections) {
				// Each old accept thread is stopped before the map is cleared, so none outlives
				// its connection.
				for (Iterator i = connections.values().iterator(); i.hasNext();) {
					((WifiP2pConnection) i.next()).stopTcpAcceptThread();
				}
				connections.clear();
				// A group owner has a peer only once a client joined.
				if (networkInfo.isConnected() && (!info.isGroupOwner || !group.getClientList().isEmpty())) {
					WifiP2pConnection c = new WifiP2pConnection(info, group);
					log("Connected [%s]", c);
					connections.put(c.getRemoteDevice().deviceAddress, c);
				}
			}
			// Decided after the rebuild, so acceptCalls opens threads for the new connection; a
			// disconnect during WifiDirectConnectAction leaves the state as it is.
			Action current = controller.getState();
			if (current instanceof NetworkLink) {
				acceptCalls();
			} else if (current instanceof WifiDirectConnectAction && networkInfo.isConnected()) {
				controller.setState(new ConnectAction(controller, ((WifiDirectConnectAction) current).getRequest()));
			}
		}
	}

	/**
	 * Opens the accept thread of each connection that has none; NetworkLink.cancel() stops them.
	 */
	public void acceptCalls() {
		// An IOException on one connection is sent as message 21 with its text, and the loop goes
		// on to the others.
		synchronized (connections) {
			for (Iterator i = connections.values().iterator(); i.hasNext();) {
				try {
					((WifiP2pConnection) i.next()).startTcpAcceptThread(controller);
				} catch (IOException e) {
					controller.getMessageHandler().sendObjectMessage(21, e.getMessage());
				}
			}
		}
	}

	public void run() {
		Thread.currentThread().setName("WifiP2pConnectivityManager");

		// Looper setup and channel creation run under this object's lock, the lock stopLooper()
		// also takes.
		synchronized (WifiP2pConnectivityManager.this) {
			Looper.prepare();
			looperRef.set(Looper.myLooper());
			handlerRef.set(new Handler());

			initializeChannel();
		}
		// The receiver is registered only after the channel exists.
		controller.getContext().registerReceiver(peerReceiver, intentFilter);

		setListening(true);
		registerLocalService(null);

		// Blocks until stopLooper() quits the looper; channel callbacks run here in the meantime.
		Looper.loop();

		// Teardown follows setup in turn: listening off, local services and service requests
		// cleared, receiver unregistered, executor stopped.
		setListening(false);
		// Remove local services and service requests
		wifiP2pManager.clearLocalServices((WifiP2pManager.Channel) channel.get(),
				new NamedActionListener("removeLocalService"));

		wifiP2pManager.clearServiceRequests((WifiP2pManager.Channel) channel.get(),
				new NamedActionListener("clearServiceRequests"));

		controller.getContext().unregisterReceiver(peerReceiver);

		executor.shutdownNow();
	}

    /**
     * Only builds state; the looper and channel exist only once the thread runs.
     */
    public WifiP2pConnectivityManager(PhoneController controller) {
        super(controller);
        wifiP2pManager = (WifiP2pManager) controller.getContext().getSystemService(Context.WIFI_P2P_SERVICE);
        channel = new AtomicReference();
        looperRef = new AtomicReference();
        handlerRef = new AtomicReference();
        // Single calls on these maps are atomic, but loops over them still take the map's lock.
        connections = Collections.synchronizedMap(new HashMap());
        availablePeers = Collections.synchronizedMap(new HashMap());
        selfDevice = new AtomicReference();
        peerListener = new AtomicReference();
        executor = Executors.newSingleThreadScheduledExecutor();
        intentFilter = new IntentFilter();
        // The four broadcasts that PeerReceiver receives once run() registers it.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        peerReceiver = new PeerReceiver(this);
    }

}
