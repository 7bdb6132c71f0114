/*
 * Runs on the manager's looper thread and handles three message codes; other codes are ignored.
 * Code 0 carries a received datagram to parse, check and store, and non-response identities get a
 * direct reply. Code 2 sends the local identity either to every ARP-table address or to the
 * multicast group. Code 3 clears both device maps and then does the same as 2.
 */
package com.melvario.btcom.phone.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.service.WFIdentityObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Set;

class WifiMessageHandler extends Handler {

	final WifiConnectivityManager manager;

	WifiMessageHandler(WifiConnectivityManager manager) {
		this.manager = manager;
	}

	@Override
  	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 3:
				this.manager.devicesByIp.clear();
				this.manager.devicesByMac.clear();
			// Case 3 has no break, so after clearing the maps execution continues into the sends
			// of case 2.
			case 2:
				try {
					// With an interface set, a batch goes to each address gathered from the ARP
					// table so far; without one, a single batch goes to the multicast group.
					if(this.manager.networkInterface != null) {
						this.manager.scanArpTable();
						for (String addr : (Set<String>) this.manager.discoveredAddresses) {
							this.manager.sendIdentityMulticast(this.manager.multicastSocket,
									InetAddress.getByName(addr));
						}
					} else {
						this.manager.sendIdentityMulticast(this.manager.multicastSocket,
								InetAddress.getByName(this.manager.multicastAddress));
					}
				} catch (IOException ioe) {
					if (PhoneController.DEBUG)
						Log.e("WifiConnectivityManager", "WifiConnectivityManager:HANDLER_SEND_MY_MULTICAST_IDENTITY: IOException sending response");
					ioe.printStackTrace();
				}
				break;
			case 0:
				DatagramPacket packet = (DatagramPacket) msg.obj;
				WFIdentityObject theirIdentity = this.manager.parseIdentity(packet);
				if (theirIdentity == null) break;
				// An identity whose claimed IP differs from the datagram's source address is
				// logged and dropped instead of stored.
				if (packet.getAddress().getHostAddress().equals(
						theirIdentity.mIpAddress)) {
					this.manager.storeDiscoveredDevice(theirIdentity);
					// Replies carry the response flag and responses are not answered, so an
					// exchange between two devices ends after one round.
					if (!theirIdentity.mIsMulticastResponse) {
						if (PhoneController.DEBUG)
							Log.d("WifiConnectivityManager", "HANDLER_MULTICAST_RECEIVED: replying to multicast directly");
						try {
							this.manager.replyIdentity(this.manager.multicastSocket, InetAddress.getByName(theirIdentity.mIpAddress));
						} catch (IOException ioe) {
							if (PhoneController.DEBUG)
								Log.e("WifiConnectivityManager", "WifiConnectivityManager" +
										":HANDLER_MULTICAST_RECEIVED: IOException sending response");
						}
					} else
						if (PhoneController.DEBUG)
							Log.d("WifiConnectivityManager", "WifiConnectivityManager" +
									":HANDLER_MULTICAST_RECEIVED: response only, not doing anything");
				} else {
					if (PhoneController.DEBUG) {
						Log.d("WifiConnectivityManager", "WifiConnectivityManager" +
								":HANDLER_MULTICAST_RECEIVED: sender address doesn't " +
								"match WFIdentityObject's address");
						Log.d("WifiConnectivityManager", "WifiConnectivityManager" +
							":HANDLER_MULTICAST_RECEIVED: sender address: " +
							packet.getAddress().getHostAddress() +
							" WFIdewntityObject's address: " +
							theirIdentity.mIpAddress);
					}
				}
				break;
		}
    }
}
