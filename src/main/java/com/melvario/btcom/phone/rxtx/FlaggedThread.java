package com.melvario.btcom.phone.rxtx;

import com.melvario.btcom.phone.PhoneController;

import java.util.concurrent.atomic.AtomicBoolean;

/** 
 * Base class for threads which maintain a 'run' flag.
 */
public abstract class FlaggedThread extends LoggingThread implements Stoppable {
	
	protected final AtomicBoolean flag = new AtomicBoolean();

	public FlaggedThread(PhoneController controller) {
		super(controller);
	}

	/**
	 * @return the current value of the running flag.
	 */
	public boolean getFlag() {
		return flag.get();
	}
	
}
