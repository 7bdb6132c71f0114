package com.melvario.btcom.phone.rxtx;

import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

/**
 * Base class for basic thread logging capabilities.
 */
public abstract class LoggingThread extends Thread {

	protected final PhoneController controller;
	
	public LoggingThread(PhoneController controller) {
		this.controller = controller;
	}
	
	/**
	 * Logs a message.
	 * @param msg message format string.
	 * @param args arguments to the format string.
	 */
	public void log(String msg, Object... args) {
		if (PhoneController.DEBUG){
			Log.d(this.toString(), String.format(msg, args));
		}
	}
	
	/**
	 * Errors are also logged at debug level, so they are dropped when DEBUG is false.
	 */
	public void logError(String msg, Throwable e) {
		if (PhoneController.DEBUG){
			Log.d(this.toString(), msg, e);
		}
	}
	
	public String toString() {
		return this.getClass().getSimpleName();
	}

}
