package com.melvario.btcom.service;

import com.google.android.gms.analytics.HitBuilders;
import com.melvario.btcom.BlueFiPhoneApplication;
import com.melvario.btcom.phone.MessageHandler;
import com.melvario.btcom.phone.PhoneController;

import java.sql.Time;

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

			// Elapsed millis are read as a Time. Example: 65000 ms is 01:05 only when the default
			// time zone has a whole-hour offset; minutes wrap after 59 and hours are dropped.
			Time t = new Time(currentTime - startTime);
			StringBuilder ind = new StringBuilder();
			int min = t.getMinutes();
			int sec = t.getSeconds();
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
	    // Integer division drops partial seconds, e.g. 65900 ms reports 65.
	    BlueFiPhoneApplication.sendEvent(new HitBuilders.TimingBuilder()
	        .setCategory("Call Time")
	        .setValue(time / 1000) // Elapsed seconds
	        .setVariable("seconds")
	        .build());
	}
}
