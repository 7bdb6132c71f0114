/*
 * Tears down outgoing work by shutting down each pending call and emptying the list. When closeP2p
 * is set, it also drops the WiFi connection and the P2P manager.
 */
package com.melvario.btcom.phone.action;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;
import com.melvario.btcom.phone.rxtx.Stoppable;

import java.util.Collection;

public class DisconnectAction extends BaseAction {

    private final boolean closeP2p;

    public DisconnectAction(PhoneController service, boolean closeP2p) {
        super(service);
        this.closeP2p = closeP2p;
    }

    @Override
	public void execute() {
	    Collection pendingCalls = service.getPendingCalls();
	    for (Stoppable s : (Collection<Stoppable>) pendingCalls) {
	        s.shutdown();
	    }
	    // The list is cleared only after the loop, so every entry gets its shutdown call first;
	    // each element must be a Stoppable or the cast fails.
	    pendingCalls.clear();
	    if (closeP2p) {
    	    WifiConnectivityManager conn = service.getConnection();
    	    if (conn != null) {
    	        conn.cancel();
    	        // Nulling these references means later states find no manager, and ConnectAction
    	        // then reports that WiFi Direct is not running.
    	        service.setConnection(null);
    	    }
    	    WifiP2pConnectivityManager p2pConn = service.getP2pManager();
    	    if (p2pConn != null) {
    	        p2pConn.stopLooper();
    	        service.setP2pManager(null);
    	    }
	    }
	    service.getMessageHandler().sendMessage(100);
    }

    @Override
	public void cancel() {
    }

}
