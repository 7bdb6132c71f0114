/*
 * Starts a one-second vibration, then sleeps two seconds, repeating while owner.running stays
 * true.
 */
package com.melvario.btcom.phone.call;

import android.os.SystemClock;

class VibrateLoop extends Thread {
	final VibrationController owner;
	
	VibrateLoop(final VibrationController owner){
		this.owner = owner;
		
	}
	
	@Override
	public void run() {
		while(owner.running) {
			owner.vibrator.vibrate(1000);
			SystemClock.sleep(2000);
		}
	}
}
