/*
 * Blocks the calling thread up to timeoutMillis, polling every 100 ms, then calls its listener
 * once: onTimeout if still running, otherwise onCancelled.
 */
package com.melvario.btcom.phone.call;

import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

import java.util.concurrent.atomic.AtomicBoolean;

public class TimeoutTask implements CancelableRunnable {
	private final long timeoutMillis;
	private final AtomicBoolean running = new AtomicBoolean(true);
	private final TimeoutListener listener;
	
	public TimeoutTask(final long timeoutMillis,TimeoutListener listener) {
		super();
		this.timeoutMillis = timeoutMillis;
		this.listener = listener;
		
	}

	@Override
	public synchronized void cancel() {
		running.set(false);
	}

	@Override
	public void run() {
		long currentTime = System.currentTimeMillis();
		
		// Cancellation is noticed within about 100 ms; with timeoutMillis 250 the loop ends after
		// three sleeps, near 300 ms.
		while(running.get() && ((System.currentTimeMillis() - currentTime) < timeoutMillis)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
		
		// Sharing the monitor with cancel() makes a late cancel wait until the callback has
		// returned.
		synchronized (this) {
			if(running.get()) {
				if(PhoneController.DEBUG) Log.d(getClass().getSimpleName(),String.format("%s TimedOut",Thread.currentThread().getName()));
				listener.onTimeout(this);
			} else {
				if(PhoneController.DEBUG) Log.d(getClass().getSimpleName(),String.format("%s cancelled",Thread.currentThread().getName()));
				listener.onCancelled(this);
			}
		}
	}
}
