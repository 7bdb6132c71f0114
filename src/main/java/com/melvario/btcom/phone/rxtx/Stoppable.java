package com.melvario.btcom.phone.rxtx;

/** 
 * Implemented by objects which can be shutdown.
 */
public interface Stoppable {
	
	/** 
	 * Informs an object that it should shutdown as soon as possible. 
	 */
	public void shutdown();
	
}
