/*
 * Builds a TarsosDSP audio event on a 44.1 kHz, 16-bit, mono, signed, big-endian format.
 */
package com.melvario.btcom.phone.audio;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;

public class AudioSourceFactory {
	public static AudioEvent createAudioSource() {
		TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(44100, 16, 1, true, true);
		return new AudioEvent(format);
	}
}
