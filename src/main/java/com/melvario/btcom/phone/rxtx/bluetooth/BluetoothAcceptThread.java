/*
 * Waits for one incoming RFCOMM connection on a server socket registered under a fixed service
 * record UUID and hands it to the controller as an incoming call. After accept returns, the
 * controller state is checked under its state lock. If the state class is NetworkLink, the flag is
 * set, the socket streams are wrapped in a CommunicationChannel, the contact is looked up by the
 * remote device address, and a CallThread with an incoming connect action is submitted; otherwise
 * both sockets are closed. shutdown closes the listener, which also makes a blocked accept throw,
 * ending run through the catch block.
 */
package com.melvario.btcom.phone.rxtx.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.IncomingBluetoothConnectAction;
import com.melvario.btcom.phone.action.CallThread;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;
import com.melvario.btcom.phone.rxtx.FlaggedThread;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.state.NetworkState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothAcceptThread extends FlaggedThread
{
    // Service record UUID shared by the accepting and the connecting side.
    public static final UUID SPP_UUID = UUID.fromString("cb598ac0-cafb-11e0-9572-0800200c9a66");
    
    private final BluetoothAdapter adapter;
    private final BluetoothServerSocket serverSocket;
    /**
     * Volatile so that isClosed, when called from other threads, sees the value written by
     * shutdown.
     */
    private volatile boolean closed;

    public BluetoothAcceptThread(PhoneController phoneController) throws IOException
    {
        super(phoneController);
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null) {
            throw new IllegalStateException("Unable to run if no bluetooth is available!");
        }
        BluetoothServerSocket socket = null;
        try {
            // Use a temporary object that is later assigned to serverSocket, because serverSocket is final
            socket = this.adapter.listenUsingRfcommWithServiceRecord("BTPhone", SPP_UUID);
        } catch (Throwable e) {
            // Any throwable from the adapter, including runtime errors, is wrapped so callers
            // handle only IOException.
            throw new IOException("Severe throwable caught", e);
        }
        serverSocket = socket;
    }

    @Override
    public synchronized void shutdown()
    {
        closed = true;
        try {
            this.serverSocket.close();
        } catch (IOException e) { }
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void run()
    {
        this.setName("BTAcceptThread");
        
        BluetoothSocket socket = null;
        try {
            // An interrupt that arrives before the blocking accept ends the thread without waiting
            // for a connection.
            if (Thread.interrupted()) {
                return;
            }
            // This is a blocking call and will only return on a success or an exception
            socket = serverSocket.accept();
            synchronized (controller.getStateLock()) {
                if (this.controller.getStateClass() == NetworkLink.class) {
                    flag.set(true);
                    InputStream is = socket.getInputStream();
                    OutputStream os = socket.getOutputStream();
                    // The channel takes the output stream first and the input stream second.
                    CommunicationChannel channel = new CommunicationChannel(os, is);
                    BluetoothDevice remoteDevice = socket.getRemoteDevice();
                    ContactItem cItem = this.controller.getContact(InterfaceType.BLUETOOTH, remoteDevice.getAddress());
                    CallThread callThread = new CallThread(this.controller, channel, new IncomingBluetoothConnectAction(InterfaceType.BLUETOOTH, cItem));
                    this.controller.submitRequest(callThread);
                } else {
                    // When the phone is not idle, the listener and the accepted socket are closed.
                    shutdown();
                    socket.close();
                }
            }
        } catch (Throwable e) {
            this.logError("Exception", e);
            // Thread.interrupted also clears the flag. The error message reaches the handler only
            // when the thread was not interrupted and Bluetooth is still active; otherwise the
            // error is only logged.
            if (!Thread.interrupted() && NetworkState.isBluetoothActive(this.controller.getContext())) {
                this.controller.getMessageHandler().sendObjectMessage(23, e.getMessage());
            }
            // The listener and any accepted socket are closed on every failure, so no further
            // connection can be accepted on this listener.
            shutdown();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ce) { }
            }
        }
    }
}
