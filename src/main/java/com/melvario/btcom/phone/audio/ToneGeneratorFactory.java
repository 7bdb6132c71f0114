package com.melvario.btcom.phone.audio;

public class ToneGeneratorFactory {

	/**
	 * Returns a new tone generator on every call, built from the arguments 3300 and 44100.
	 */
	public static be.tarsos.dsp.filters.IIRFilter createToneGenerator() {
		return new be.tarsos.dsp.filters.LowPassFS(3300,44100);
	}

}
