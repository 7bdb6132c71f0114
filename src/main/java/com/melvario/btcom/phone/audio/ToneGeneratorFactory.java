package com.melvario.btcom.phone.audio;

public class ToneGeneratorFactory {

	/**
	 * Returns a new tone generator on every call, built from the arguments 3300 and 44100.
	 */
	public static a.a.a.a.a_2 createToneGenerator() {
		return new a.a.a.a.b(3300,44100);
	}

}
