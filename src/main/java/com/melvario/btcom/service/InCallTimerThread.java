package com.melvario.btcom.service;

import com.google.android.gms.analytics.HitBuilders;
import com.melvario.btcom.BlueFiPhoneApplication;
import com.melvario.btcom.phone.MessageHandler;
import com.melvario.btcom.phone.PhoneController;

/**
 * Sends the elapsed call time as "mm:ss" about every 300 ms until stopTimer is called, then
 * reports the total duration.
 */
public class InCallTimerThread extends Thread {

    /**
     * Volatile so the stop request made by another thread is seen by the loop.
     */
    private volatile boolean running = true;
    private final MessageHandler listener;

    private long currentTime, startTime;

    public InCallTimerThread(PhoneController c) {
        super("InCallTimerThread");
        this.listener = c.getMessageHandler();
    }

	public void stopTimer() {
		this.running = false;
	}

	@Override
	public void run() {
		while (running) {
			// The first pass records the start time, so the first report is "00:00".
			if (startTime == 0)
				currentTime = startTime = System.currentTimeMillis();
			else
				currentTime = System.currentTimeMillis();

			// Whole seconds since the start; minutes go on past 59 in a call over an hour.
			long elapsed = (currentTime - startTime) / 1000;
			StringBuilder ind = new StringBuilder();
			long min = elapsed / 60;
			long sec = elapsed % 60;
			ind.append(min < 10 ? "0" + min : min)
			   .append(":");
			ind.append(sec < 10 ? "0" + sec : sec);
			listener.sendObjectMessage(30, ind.toString());
			try {
				// An interrupt only shortens the sleep; only stopTimer ends the loop.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}

		// Report the call duration to analytics
		long time = currentTime - startTime;
	    BlueFiPhoneApplication.sendEvent(new HitBuilders.TimingBuilder()
	        .setCategory("Call Time")
	        .setValue(time) // Elapsed milliseconds, the unit of a timing hit
	        .setVariable("seconds")
	        .build());
	}
}
