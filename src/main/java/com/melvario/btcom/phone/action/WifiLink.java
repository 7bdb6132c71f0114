package com.melvario.btcom.phone.action;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;
import com.melvario.btcom.phone.rxtx.PacketReceiveThread;
import com.melvario.btcom.phone.rxtx.PacketSendThread;
import com.melvario.btcom.phone.rxtx.audio.AudioPlayThread;
import com.melvario.btcom.phone.rxtx.audio.AudioRecordThread;
import com.melvario.btcom.service.InCallTimerThread;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WiFi call: audio goes over UDP on a fixed port both sides must use, while the call channel is
 * only closed on cancel.
 */
public class WifiLink extends BaseAction {

    private final PacketReceiveThread udpReceiver;

    private final AudioPlayThread receiver;

    /**
     * Records our microphone data into the pipe that is sent to the other client.
     */
    private final AudioRecordThread monitor;

    // Sends our bytes through an unconnected datagram socket
    private final PacketSendThread udpSender;

    private final DatagramSocket socket;

    private final CommunicationChannel connection;

    /**
     * Used on a timer to broadcast to anything that happens to be listening in on the current timer
     * values.
     */
    private final InCallTimerThread callTimer;

    /** Constructs the streams for this call. */
    public WifiLink(PhoneController service, CommunicationChannel channel, ConnectAction request) throws IOException {
        super(service, request);
        connection = channel;
        // Both peers bind and send to 9999, so a second call or another app on that port makes the
        // constructor throw.
        final int port = 9999;
        socket = new DatagramSocket(port, channel.getLocalAddress());
        final InetSocketAddress otherAddress = new InetSocketAddress(channel.getRemoteAddress(), port);

        // Session sender/receiver
        final AtomicInteger sendingAmp = new AtomicInteger();
        final PipedOutputStream speakerOut = new PipedOutputStream();
        final PipedInputStream speakerIn = new PipedInputStream(speakerOut);
        // Received packets are written into the speaker pipe read by the player.
        udpReceiver = new PacketReceiveThread(service, socket, speakerOut);
        receiver = new AudioPlayThread(service, speakerIn, sendingAmp);

        // Microphone recording, sent to the other client
        final AtomicInteger recordingAmp = new AtomicInteger();
        final PipedOutputStream monitorOut = new PipedOutputStream();
        final PipedInputStream monitorIn = new PipedInputStream(monitorOut);
        // The recorder fills this pipe and PacketSendThread drains it into datagrams to the peer.
        monitor = new AudioRecordThread(service, monitorOut, recordingAmp);
        udpSender = new PacketSendThread(service, socket, otherAddress, monitorIn);
        callTimer = new InCallTimerThread(service);
    }

    @Override
    public void execute() {
        // Consumers start before producers so neither pipe fills with no reader.
        this.receiver.start();
        this.udpReceiver.start();
        this.udpSender.start();
        this.monitor.start();
        this.callTimer.start();
    }

    @Override
    public void cancel() {
        connection.close();
        this.udpReceiver.interrupt();
        this.udpSender.interrupt();

        // Graceful death to our DatagramSocket...
        socket.close();

        this.receiver.interrupt();
        this.monitor.interrupt();
        this.callTimer.stopTimer();
    }
}
