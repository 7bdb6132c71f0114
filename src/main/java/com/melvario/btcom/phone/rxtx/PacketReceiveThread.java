package com.melvario.btcom.phone.rxtx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.util.Arrays;

import com.melvario.btcom.phone.PhoneController;

/**
 * Reads numbered datagrams from the socket and writes their frame bytes to the pipe in sequence
 * order, holding early arrivals in a sliding window of 15 packets.
 */
public class PacketReceiveThread extends LoggingThread
{
    private final DatagramSocket socket;
    private final PipedOutputStream output;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public PacketReceiveThread(PhoneController phoneController, DatagramSocket datagramSocket, PipedOutputStream pipedOutputStream)
    {
        super(phoneController);
        this.socket = datagramSocket;
        this.output = pipedOutputStream;
    }

    @Override
    public void run() {
        // 8-byte sequence number followed by a 33-byte encoded frame
        byte[] data = new byte[41];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        // Queue of out-of-order frames keyed by sequence number; the TreeMap keeps keys sorted so
        // that a flush writes them in ascending order.
        Map<Long, byte[]> queue = new TreeMap<>();
        // Highest sequence number written so far; the sender starts counting at 0.
        long boundary = -1;
        while (!Thread.interrupted()) {
            try {
                this.socket.receive(packet);
                final long num = ByteBuffer.wrap(data, 0, 8).getLong(); // long being the first 8 bytes.
                // A packet that is exactly next is written straight away.
                if (num == boundary + 1) {
                    output.write(Arrays.copyOfRange(data, 8, data.length));
                    boundary++;
                } else if (num >= boundary && num <= boundary + 15) {
                    // Putting out of order packets to map: let them wait.
                    queue.put(num, Arrays.copyOfRange(data, 8, data.length));
                }
                // Example: with boundary 10, packet 30 moves the boundary to 25, writes queued
                // packets up to 25, and then queues 30 because it lies within 26..40.
                if (num > boundary + 15) {
                    // The boundary moves by only 15 per packet, so a much larger jump may leave
                    // the current packet outside the new window, and it is dropped.
                    boundary = boundary + 15;
                    // Too far ahead: advance the boundary and flush the queued packets up to it.
                    Iterator<Map.Entry<Long, byte[]>> queueIterator = queue.entrySet().iterator();
                    while (queueIterator.hasNext()) {
                        Map.Entry<Long, byte[]> entry = queueIterator.next();
                        if (entry.getKey() <= boundary) {
                            output.write(entry.getValue());
                            queueIterator.remove();
                        }
                    }
                    // The current packet is written if it is next in sequence, otherwise queued if it is within the window.
                    if (num == boundary + 1) {
                        output.write(Arrays.copyOfRange(data, 8, data.length));
                        boundary++;
                    } else if (num <= boundary + 15) {
                        queue.put(num, Arrays.copyOfRange(data, 8, data.length));
                    }
                }
                // Queued packets that are now next in sequence follow.
                for (byte[] next; (next = queue.remove(boundary + 1)) != null; boundary++) {
                    output.write(next);
                }
            } catch (IOException e) {
                // A receive error is logged and the loop keeps running; only an interrupt ends it.
                this.logError("datagramSocket.receive() error", e);
            }
        }
    }
}
