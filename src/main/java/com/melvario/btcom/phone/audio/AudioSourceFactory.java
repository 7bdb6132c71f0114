package com.melvario.btcom.phone.audio;

import a.a.a.a_2;
import a.a.a.b.z;

public class AudioSourceFactory {
	/**
	 * Builds a fresh audio source on every call, using 44100, 16, 1, true, true as the format
	 * arguments.
	 */
	public static a_2 createAudioSource() {
		z format = new z(44100, 16, 1, true, true);
		return new a_2(format);
	}
}
