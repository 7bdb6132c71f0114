/*
 * Callback that receives either the timeout or the cancellation of a TimeoutTask.
 */
package com.melvario.btcom.phone.call;

public interface TimeoutListener {
	
	void onTimeout(CancelableRunnable timedOutRunnable);
	
	void onCancelled(CancelableRunnable cancelledRunable);
}
