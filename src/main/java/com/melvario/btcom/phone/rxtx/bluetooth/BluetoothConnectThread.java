/*
 * Opens an outgoing RFCOMM connection to the device with the given address, using the service
 * record UUID of the accepting side. run cancels discovery and blocks in connect. On success, it
 * wraps the socket streams in a CommunicationChannel and, under the controller's state lock,
 * submits a CallThread for the given connect action. On any exception it submits a NotifyAction
 * with the exception message for the same action and closes the socket.
 */
package com.melvario.btcom.phone.rxtx.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.action.CallThread;
import com.melvario.btcom.phone.action.NotifyAction;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;
import com.melvario.btcom.phone.rxtx.LoggingThread;
import com.melvario.btcom.phone.rxtx.Stoppable;

import java.io.IOException;

public class BluetoothConnectThread extends LoggingThread implements Stoppable
{
    private final BluetoothAdapter adapter;
    private final BluetoothSocket socket;
    private final BluetoothDevice device;
    private final ConnectAction target;
    
    public BluetoothConnectThread(PhoneController phoneController, String deviceAddress, ConnectAction target) throws IOException
    {
        super(phoneController);
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null) {
            throw new IllegalArgumentException("Unable to run if no bluetooth is available!");
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
        // exception leaves the constructor unwrapped.
        this.device = this.adapter.getRemoteDevice(deviceAddress);
        this.target = target;
        BluetoothSocket tmp = null;
        try {
            // We use a "Serial Port Profile" for connection (RFCOMM)
            tmp = this.device.createRfcommSocketToServiceRecord(BluetoothAcceptThread.SPP_UUID);
        } catch (Throwable e) {
            throw new IOException("Severe throwable caught", e);
        }
        this.socket = tmp;
    }

    @Override
    public synchronized void shutdown()
    {
        try {
            // Closing the socket from another thread makes a blocked connect throw, which sends
            // run into the NotifyAction path.
            this.socket.close();
        } catch (IOException e) { }
    }

    @Override
    public void run() {
        this.setName("BTConnectThread");
        // always cancel discovery
        this.adapter.cancelDiscovery();
        
        try {
            // This is a blocking call and will only return on a successful connection or an exception
            this.socket.connect();
            synchronized (this.controller.getStateLock()) {
                // The output stream goes first and the input stream second, the same order the
                // accepting side uses.
                CommunicationChannel channel = new CommunicationChannel(this.socket.getOutputStream(), this.socket.getInputStream());
                this.controller.submitRequest(new CallThread(this.controller, channel, this.target));
            }
        } catch (Exception e) {
            //connect error
            //break connection 
            this.controller.submitRequest(new NotifyAction(this.controller, this.target, e.getMessage()));
            shutdown();
        }
    }
}
