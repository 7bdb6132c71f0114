package com.melvario.btcom.phone.call;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates in a repeating pattern while a call rings. start() returns at once; the pattern runs
 * on its own VibrateLoop thread until stop().
 */
public class VibrationController {
	/** Read by the VibrateLoop between cycles. */
	volatile boolean running;
	final Vibrator vibrator;

	public VibrationController(final Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Each call starts a new VibrateLoop; all loops share the one running flag, so a single stop()
	 * ends them all.
	 */
	public void start() {
		running = true;
		new VibrateLoop(this).start();
	}

	/**
	 * Ends the loop after its current cycle and cuts the running vibration short.
	 */
	public void stop() {
		running = false;
		vibrator.cancel();
	}
}
