package com.melvario.btcom.phone.rxtx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import com.melvario.btcom.phone.PhoneController;

/**
 * Reads 33-byte frames from the pipe and sends each one in a datagram behind an 8-byte big-endian
 * sequence number.
 */
public class PacketSendThread extends LoggingThread
{
    private final DatagramSocket socket;
    private final InetSocketAddress remoteAddress;
    private final DataInputStream input;

    public PacketSendThread(PhoneController phoneController, DatagramSocket udpSocket, InetSocketAddress inetSocketAddress, PipedInputStream pipedInputStream)
    {
        super(phoneController);
        this.socket = udpSocket;
        this.remoteAddress = inetSocketAddress;
        this.input = new DataInputStream(pipedInputStream);
    }

    public void run() {
        // 8-byte sequence number followed by a 33-byte encoded frame
        byte[] data = new byte[41];
        // The view shares the array, so writing index 0 fills the sequence bytes of the packet.
        LongBuffer longBuffer = ByteBuffer.wrap(data, 0, 8).asLongBuffer(); // Wrap a 8 byte length buffer
        DatagramPacket packet = new DatagramPacket(data, data.length);
        // The packet object is reused and points at the array, so each send carries whatever the
        // array holds at that moment.
        packet.setSocketAddress(this.remoteAddress);
        long counter = 0;
        while (!Thread.interrupted()) {
            try {
                // The counter also advances when the read or send fails, which leaves a gap that
                // the receiver skips over.
                final long packetNumber = counter++;
                longBuffer.put(0, packetNumber);
                // Blocks until a whole frame has arrived; a closed pipe throws, which resets the
                // controller state and ends this thread (the interrupt that stops it may be spent
                // inside the read).
                input.readFully(data, 8, data.length - 8);
                this.socket.send(packet);
            } catch (InterruptedIOException ex) {
                // The pipe answers the link's interrupt with this and clears the flag, so the loop
                // ends here.
                break;
            } catch (IOException ex) {
                this.logError("Failed to read", ex);
                controller.resetState();
                break;
            }
        }
    }
}
