package com.melvario.btcom.service;

/**
 * Gives a device identity a readable name for display.
 */
public interface Named {

	/**
	 * @return Human readable version of a device's identity.
	 */
	String getName();
}
