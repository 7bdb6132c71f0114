/*
 * Starts a named thread running an Android message loop and blocks the constructor until that
 * thread has created its Looper, so getLooper() returns it once construction ends.
 */
package com.melvario.btcom.phone.call;

import android.os.Looper;

class LooperThread implements Runnable {
	private Looper looper;
	private final Object lock;
	final VibrationController owner;
	
	LooperThread(final VibrationController owner,String name){
		super();
		this.owner = owner;
		lock = new Object();
		new Thread(null,this,name).start();
		synchronized (lock) {
			// The loop guards against spurious wakeups; interrupts are swallowed and waiting
			// continues.
			while(looper == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	public Looper getLooper() {
		return looper;
	}
	
	@Override
	public void run() {
		synchronized (lock) {
			Looper.prepare();
			looper = Looper.myLooper();
			lock.notifyAll();
		}
		Looper.loop();
	}
}
