package com.melvario.btcom.phone.action;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.rxtx.BitrateThread;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;
import com.melvario.btcom.phone.rxtx.audio.AudioPlayThread;
import com.melvario.btcom.phone.rxtx.audio.AudioRecordThread;
import com.melvario.btcom.service.InCallTimerThread;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * During the full duplex call mode for a bluetooth socket
 * connection.  Manages the threads that move the audio
 * through the connection.
 */
public class BluetoothLink extends BaseAction {

	/** Moves the channel's data into the speaker pipe */
	private final BitrateThread sender;

	/** Used to receive the other client's data and spit it through the speaker */
	private final AudioPlayThread receiver;

	/**
	 * Records our microphone data and writes it out through the channel.
	 */
	private final AudioRecordThread monitor;

	/**
	 * Used on a timer to broadcast to anything that happens to be listening in on the current timer values.
	 */
	private final InCallTimerThread callTimer;
	
	private final CommunicationChannel connection;

	/** Constructs the streams for this call. */
	public BluetoothLink(PhoneController service, CommunicationChannel channel, ConnectAction request)
			throws IOException {
		super(service, request);
		this.connection = channel;
		
		// Session sender/receiver
		final AtomicInteger sendingAmp = new AtomicInteger();
		// Audio from the channel flows through this pipe to the player; both ends share
		// sendingAmp.
		final PipedOutputStream speakerOut = new PipedOutputStream();
		final PipedInputStream  speakerIn = new PipedInputStream(speakerOut);
		sender = new BitrateThread(service, channel, speakerOut, sendingAmp);
		receiver = new AudioPlayThread(service, speakerIn, sendingAmp);
		
		// Microphone recording
		final AtomicInteger recordingAmp = new AtomicInteger();
		// These pipes are not used; the recorder writes straight to the channel's output stream.
		final PipedOutputStream monitorOut = new PipedOutputStream();
		final PipedInputStream monitorIn = new PipedInputStream(monitorOut);
		monitor = new AudioRecordThread(service, channel.getOutputStream(), recordingAmp);
		callTimer = new InCallTimerThread(service);
	}

	@Override
	public void execute() {
		// The player starts before the reader so the pipe has a consumer.
		this.receiver.start();
		this.sender.start();
		this.monitor.start();
		this.callTimer.start();
	}

	@Override
	public void cancel() {
		// Closing the channel first unblocks threads waiting on I/O before they are interrupted.
		connection.close();
		this.sender.interrupt();
		// The sender also needs shutdown, since an interrupt alone may not stop it.
		this.sender.shutdown();
		this.receiver.interrupt();
		this.monitor.interrupt();
		this.callTimer.stopTimer();
	}
}
