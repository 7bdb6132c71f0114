/*
 * Cancelable job wrapping a VibrationController: run() calls its start() and cancel() calls its
 * stop().
 */
package com.melvario.btcom.phone.call;

import android.content.Context;

public class VibrateTask implements CancelableJob {
	private final VibrationController owner;
	
	public VibrateTask(final Context context) {
		super();
		owner = new VibrationController(context);
	}
	
	@Override
	public void run() {
		owner.start();
	}


	@Override
	public void cancel() {
		owner.stop();
	}
}
