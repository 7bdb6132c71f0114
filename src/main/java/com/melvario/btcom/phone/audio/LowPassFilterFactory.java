package com.melvario.btcom.phone.audio;

/**
 * Each call gives a filter of its own, as an IIR filter keeps state between buffers.
 */
public class LowPassFilterFactory {

	/**
	 * Returns a new low-pass filter on every call, built from the arguments 3300 and 44100.
	 */
	public static be.tarsos.dsp.filters.IIRFilter createLowPassFilter() {
		return new be.tarsos.dsp.filters.LowPassFS(3300,44100);
	}

}
