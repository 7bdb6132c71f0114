/*
 * Asks the P2P manager to connect to a discovered device, with a 45 second timeout (1000 * 45 ms)
 * that ends the request with a notice. The listener submits the timeout only once the connect
 * request succeeds, and cancel stops it when the state is discarded.
 */
package com.melvario.btcom.phone.action;

import android.net.wifi.p2p.WifiP2pDevice;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.call.CancelableRunnable;
import com.melvario.btcom.phone.call.TimeoutListener;
import com.melvario.btcom.phone.call.TimeoutTask;
import com.melvario.btcom.phone.connect.ConnectAction;

public class WifiDirectConnectAction extends BaseAction implements TimeoutListener {

    final WifiP2pDevice device;
    final TimeoutTask timeout;

    protected WifiDirectConnectAction(PhoneController service, ConnectAction request, WifiP2pDevice device) {
        super(service, request);
        this.device = device;
        this.timeout = new TimeoutTask(1000 * 45, this);
    }

    @Override
	public void execute() {
        // There is no null check here, so a P2P manager must still be set when this state runs.
        service.getP2pManager().connect(device.deviceAddress, new WifiDirectConnectListener(this));
    }

    @Override
	public void onTimeout(CancelableRunnable task) {
        service.setState(new NotifyAction(service, request, String.format("WiFi direct connection timed out. [%s]", device.deviceAddress)));
    }

    @Override
	public void onCancelled(CancelableRunnable task) {

    }

    @Override
	public void cancel() {
        timeout.cancel();
    }

}
