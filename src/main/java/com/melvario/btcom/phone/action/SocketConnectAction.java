/*
 * Starts a TCP connection thread to an address already known from an existing WiFi Direct link.
 * The thread joins the controller's pending calls before it starts, so a DisconnectAction can shut
 * it down.
 */
package com.melvario.btcom.phone.action;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.rxtx.tcp.TcpConnectThread;

import java.net.InetAddress;

public class SocketConnectAction extends BaseAction {

    private final InetAddress address;

    public SocketConnectAction(PhoneController service, ConnectAction request, InetAddress address) {
        super(service, request);
        this.address = address;
    }

    @Override
	public void execute() {
        TcpConnectThread thread = new TcpConnectThread(service, address, request);
        service.getPendingCalls().add(thread);
        thread.start();
    }

    @Override
	public void cancel() {
    }
}
