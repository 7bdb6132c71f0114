/*
 * A Runnable whose ongoing work can be asked to stop through cancel().
 */
package com.melvario.btcom.phone.call;

public interface CancelableRunnable extends Runnable {
	void cancel();
}
