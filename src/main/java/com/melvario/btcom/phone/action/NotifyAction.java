/*
 * Final state of a request: it reports the outcome to the message handler according to the request
 * type. Afterwards it either closes the channel and resets the controller or, for a successful
 * ring or receive-response, turns the open channel into a link state. It is built either from a
 * call state and channel or from a text message. The text form has no state, so it always takes
 * the non-TERMINAL branch.
 */
package com.melvario.btcom.phone.action;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.call.state.CallState;
import com.melvario.btcom.phone.call.state.TerminalState;
import com.melvario.btcom.phone.connect.ConnectRing;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.connect.ConnectWithSource;
import com.melvario.btcom.phone.connect.ConnectPing;
import com.melvario.btcom.phone.connect.ConnectPair;
import com.melvario.btcom.phone.connect.ConnectReceiveResponse;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;
import com.melvario.btcom.state.InterfaceType;

import java.io.IOException;

public class NotifyAction extends BaseAction {

    private final CallState state;
    private final CommunicationChannel connection;
    private final String message;

    public NotifyAction(PhoneController service, ConnectAction request, CallState state, CommunicationChannel connection) {
        super(service, request);
        this.state = state;
        this.connection = connection;
        this.message = null;
    }

    /**
     * Example: a pair request built with "WiFi Direct is not running" sends code 70 with that
     * text, then code 11 with the contact's Bluetooth address, and then resets the controller.
     */
    public NotifyAction(PhoneController service, ConnectAction request, String message) {
        super(service, request);
        this.state = null;
        this.connection = null;
        this.message = message;
    }

    /**
     * Shared ending for every branch except a successful link: the channel, when present, is
     * closed before the controller state is reset.
     */
    private void finish() {
        if (connection != null) {
            connection.close();
        }
        service.resetState();
    }

    @Override
	public void execute() {
        if (message != null) {
            service.getMessageHandler().sendObjectMessage(70, message);
        }
        if (request instanceof ConnectPair) {
            if (state == TerminalState.TERMINAL) {
                service.getMessageHandler().sendObjectMessage(10, request.getContact().getBluetoothAddress());
            } else {
                service.getMessageHandler().sendObjectMessage(11, request.getContact().getBluetoothAddress());
            }
            finish();
        } else if (request instanceof ConnectRing || request instanceof ConnectReceiveResponse) {
            if (state == TerminalState.TERMINAL) {
                // The link is built under the controller's state lock, the same lock a queued
                // ActionRunner holds, so the two cannot interleave their state changes.
                synchronized (service.getStateLock()) {
                    try {
                        // The request's interface type picks the link: WiFi Direct gets a WifiLink
                        // and anything else a BluetoothLink, both over the channel that stays open
                        // here.
                        if (request.getInterfaceType() == InterfaceType.WIFI_DIRECT) {
                            service.setState(new WifiLink(service, connection, request));
                        } else {
                            service.setState(new BluetoothLink(service, connection, request));
                        }
                    } catch (IOException e) {
                        logDebug("Failed to change to connected state", e);
                        // If the link cannot be built, the channel is closed and the service reset.
                        finish();
                    }
                }
            } else {
                finish();
            }
        } else if (request instanceof ConnectPing) {
            if (state == TerminalState.TERMINAL) {
                service.getMessageHandler().sendObjectMessage(12, request.getContact().getBluetoothAddress());
            } else {
                service.getMessageHandler().sendObjectMessage(13, request.getContact().getBluetoothAddress());
            }
            finish();
        } else if (request instanceof ConnectWithSource) {
            ConnectWithSource connectMe = (ConnectWithSource)request;
            if (state == TerminalState.TERMINAL) {
                logDebug("Sending BMS sent handler message");
                service.getMessageHandler().sendObjectMessage(14, connectMe.getSource());
            } else {
                logDebug("Sending BMS sending failed handler message");
                service.getMessageHandler().sendObjectMessage(15, connectMe.getSource());
            }
            finish();
        } else {
            finish();
        }
    }

    @Override
	public void cancel() {
    }

}
