package com.melvario.btcom.phone.rxtx;

import android.os.Process;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.util.Stopwatch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads fixed-size frames from a communication channel and forwards them into a pipe,
 * dropping frames while too many are pending.
 */
public class BitrateThread extends LoggingThread  implements Stoppable {

	private final DataInputStream input;

	private final PipedOutputStream pipe;
	
	/** 
	 * Count of frames written to the pipe; new frames are dropped while it is
	 * at MAX_BACKPRESSURE or above.
	 */
	private final AtomicInteger pendingCount;
	
	public BitrateThread(PhoneController phoneController, CommunicationChannel com, PipedOutputStream pipe, AtomicInteger pendingCount) {
		super(phoneController);
		this.input = com.getDataInput();
		this.pipe = pipe;
		this.pendingCount = pendingCount;
	}

	/**
	 * Closes the input and the pipe, discarding all data remaining in the pipe.
	 */
	public synchronized void shutdown() {
		try {
			input.close(); 
		} catch(IOException e) {
		}
		try {
			pipe.close();
		} catch(IOException e) {
		}
	}

	/**
	 * The number of pending frames at which new frames are dropped.
	 */
	private static final int MAX_BACKPRESSURE = 30;

	/**
	 * Each frame is exactly 33 bytes; readFully blocks until all arrive, or throws EOFException.
	 */
	private static final int RX_BUFFER_SIZE = 33;

	public void run() {

		Thread currentThread = Thread.currentThread();
		currentThread.setName("RxThread");
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		byte[] rxBuffer = new byte[RX_BUFFER_SIZE];

		try {
			Stopwatch sw = new Stopwatch();
			while (true) {
				if (currentThread.isInterrupted()) break;
				
				sw.start(); 
				
				input.readFully(rxBuffer);
	
				sw.stop();
				
				// Logs every 50 samples. 13200 is 33 bytes × 8 bits × 50; with a 20 ms average
				// that gives 660 bps.
				if (sw.isTotalDivisibleBy(50)){
					float averageTime = sw.getAverage();
					log("Average time [%.3f] [%.3f bps]", averageTime, 13200.0F / averageTime);
				}
				
				// Frames are dropped once 30 are pending; the consumer must decrement pendingCount
				// for writing to resume.
				if (pendingCount.get() < MAX_BACKPRESSURE) {
					pipe.write(rxBuffer);
					pipe.flush();
					pendingCount.getAndIncrement();
				}
			}
		} catch(IOException e) {
			logError("IOException", e);
			// Any read or pipe error ends the thread and resets the controller state.
			controller.resetState();
		} finally {
			shutdown();
		}
	}

}
