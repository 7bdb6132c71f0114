/*
 * Runs a blocking receive loop on the manager's multicast socket. Each accepted datagram goes to
 * the manager's handler as message 0, with the packet as its object. Before every receive the loop
 * sets the shared ready flag, which the manager's run() polls before it sends anything. Datagrams
 * from the local IP or without the packet header are dropped.
 */
package com.melvario.btcom.phone.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.concurrent.atomic.AtomicBoolean;

class MulticastReceiverThread extends Thread {

    final MulticastSocket socket;
    final Handler handler;
    private final String localIp;
    private final AtomicBoolean readyFlag;
    /**
     * Volatile so the false written by cancel() on another thread reaches the loop check, which
     * only runs once the current receive has returned.
     */
    private volatile boolean running = true;
    private final String logTag = "CONNECTION";

    MulticastReceiverThread(MulticastSocket socket, Handler handler, String localIp, AtomicBoolean readyFlag) {
        super("WifiMulticastReceiverThread");
        this.socket = socket;
        this.handler = handler;
        this.localIp = localIp;
        this.readyFlag = readyFlag;
    }

    void cancel() {
        if (PhoneController.DEBUG)
            Log.d(this.logTag, "MulticastReceiverThread: cancel() : " + Thread.currentThread().getName());
        this.running = false;
    }

    public void run() {
        while(running) {
            // A fresh buffer per datagram is needed because the packet is handed to the handler
            // thread; reusing one buffer would let the next receive overwrite bytes not yet
            // parsed.
            byte[] receiveBuffer = new byte[256];

            DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            try {
                if (PhoneController.DEBUG) Log.d(this.logTag, "MulticastReceiverThread: mSocket.receive(..)");
                this.readyFlag.set(true);

                socket.receive(packet);

                if (localIp.equals(packet.getAddress().getHostAddress()) ||
                        !WifiConnectivityManager.hasPacketHeader(receiveBuffer)) {
                    if (PhoneController.DEBUG) Log.d(this.logTag, "Rejecting loopback packet");
                    continue;
                }

                if (PhoneController.DEBUG) Log.d(this.logTag,
                        "MulticastReceiverThread: DatagramPacket received from: " +
                                packet.getAddress().getHostAddress());

                Message message = this.handler.obtainMessage(0);
                message.obj = packet;
                this.handler.sendMessage(message);

            } catch (IOException ioe) {
                // Receive errors are logged and the loop re-checks running. This includes the
                // exception thrown once run() closes the socket during cleanup.
                if (PhoneController.DEBUG)
                    Log.d(this.logTag, "MulticastReceiverThread: IOException", ioe);
            }
        }
    }
}
